/*
 * Runs the app's main screen: a live camera whose capture is reviewed with a caption, then sent to
 * friends picked in a fragment, plus a side drawer and a toolbar with search and gallery actions.
 * The screen moves between Overlay states, and back-press handling and the fragment back stack
 * decide which state comes next. Flow data such as the current bitmap and chosen moler is kept by
 * the MainController in flowController, which the activity forwards lifecycle calls and user
 * choices to. onResume either lets IntentHandler act on the launching intent or resets to the
 * camera and starts a contacts sync or a moler fetch. Results of started activities and event
 * objects arrive in onActivityResult and the onEvent methods, which update the controller and the
 * overlay.
 */
package me.everything.mole.ui.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.splunk.mint.Mint;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.database.Moler;
import me.everything.mole.services.ContactsSyncService;
import me.everything.mole.services.HeartbeatService;
import me.everything.mole.ui.component.CameraSurface;
import me.everything.mole.ui.dialogs.InviteTextEditorDialog;
import me.everything.mole.ui.fragments.FriendsPickerFragment;
import me.everything.mole.ui.fragments.LonelyMoleFragment;
import me.everything.mole.ui.views.OutlineTextView;

import unnamed.EmptyResponse;
import unnamed.MolersResponse;
import unnamed.PreferencesManager;
import unnamed.AnalyticsHelper;
import unnamed.MolerFetcher;
import unnamed.PickerCallback;
import unnamed.IntentHandler;
import unnamed.MainController;
import unnamed.RatingListener;
import unnamed.CollectionUtils;
import unnamed.NetworkUtils;
import unnamed.IntentUtils;
import unnamed.KeyboardUtils;
import unnamed.StringUtils;
import unnamed.AppUtils;
import unnamed.WallpaperIntents;
import unnamed.WeightedItem;
import unnamed.MolerDataStore;
import unnamed.BitmapEvent;
import unnamed.FrontCameraEvent;
import unnamed.ConnectivityEvent;

/**
 * Implements four callback interfaces, whose handlers are the overridden methods below, such as
 * onMolesLoaded, showFriendsPicker and onRatingChanged. The activity owns only the views, the
 * overlay state and the fragments.
 */
public class MainActivity extends BaseMoleActivity implements MolerFetcher.MolersLoadedListener, PickerCallback,
        IntentHandler.IntentListener, RatingListener {

    private static final String logTag = MainActivity.class.getSimpleName();

    protected EditText captionField;
    public ImageButton acceptPictureButton;
    public ImageView previewImageView;
    /**
     * Written only by setOverlay and read by onBackPressed to choose what back does. It is null
     * until the first setOverlay, and in that case back takes the regular branch.
     */
    private Overlay currentOverlay;
    private ImageButton takePhotoButton;
    private View takenPictureLayout;
    private View cameraOverlayLayout;
    private ImageButton declinePictureButton;
    private ImageButton switchCameraButton;
    private ImageButton flashCameraButton;
    private View previewShader;
    private CameraSurface cameraSurface;
    /**
     * Mirrors the last value passed to setFlash. The flash button toggles against it, and a
     * FrontCameraEvent resets it to false.
     */
    private boolean flashOn = false;
    private SurfaceView surfaceView;
    private MainController flowController;
    private View noConnectionView;
    /**
     * Static, and written by initSentView from a dimension resource. playSentAnimation starts the
     * sent label at this Y offset and slides it to 0.
     */
    private static float wallpaperSentTranslation;
    private View loaderView;
    private IntentHandler intentChecker;
    /**
     * Kept so that onDestroy can cancel a fetch started by onResume.
     */
    private MolerFetcher syncTask;
    private DrawerLayout drawerLayout;
    /**
     * Kept in step by the extra drawer listener in setupDrawer. When it is true, onBackPressed
     * only closes the drawer.
     */
    private boolean drawerOpen;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private OutlineTextView wallpaperSentView;
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load in initSoundPool and played by playSentSound.
     */
    private Integer sentSoundId;

    /**
     * Set by onPickPhoto and by a searched wallpaper's result (103), and cleared by the next
     * onResume that takes the default branch. It lets that one resume skip showMainScreen so the
     * picked photo's flow, and its caption, is not reset to the idle camera.
     */
    boolean pickedPhoto = false;
    /**
     * Asks MolerDataStore, off the UI thread, whether it is empty and passes the answer to
     * showFriendsPicker. The callback is held through a WeakReference so a pending task does not
     * keep the activity reachable. If the activity has been collected, deliverResult drops the
     * answer.
     */
    static class CheckTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<PickerCallback> callbackRef;

        CheckTask(PickerCallback callback) {
            callbackRef = new WeakReference<>(callback);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return MolerDataStore.getInstance().isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean empty) {
            deliverResult(empty);
        }

        protected void deliverResult(Boolean empty) {
            PickerCallback cb = callbackRef.get();
            if (cb != null) {
                cb.showFriendsPicker(empty);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        // The controller is created and given the activity before any view exists. onResume,
        // onPause and onStop forward to it later.
        flowController = new MainController();
        flowController.onCreate(this);
        intentChecker = new IntentHandler(this);
        initSoundPool();

        // findViews must follow setContentView because it looks up ids in this layout.
        // setupButtons, setupDrawer and initSentView then depend on the fields it filled or on the
        // same layout.
        setContentView(R.layout.activity_main_with_drawer);
        findViews();
        setupButtons();
        setupDrawer();
        initSentView();

        // The intro is started on top of this activity when the preferences ask for it. Setup here
        // continues either way.
        if (PreferencesManager.getInstance(getApplicationContext()).shouldShowIntro()) {
            IntentUtils.startIntroductionActivity(this);
        }

        HeartbeatService.schedule(this);
    }

    private void initSentView() {
        wallpaperSentView = (OutlineTextView) findViewById(R.id.wallpaper_sent_view);

        Resources res = getResources();
        wallpaperSentView.setStrokeColor(res.getColor(R.color.mole_contour));
        wallpaperSentView.setTextColor(res.getColor(R.color.mole_body));
        wallpaperSentView.setStrokeWidth(res.getDimensionPixelSize(R.dimen.stroke_width));
        wallpaperSentTranslation = res.getDimension(R.dimen.wallpaper_sent_init_translation);
    }

    /**
     * Showing makes the toolbar visible and animates it back to translationY 0. Hiding slides it
     * up by its own height, so a 168 px toolbar goes to -168. Before layout the height is 0, so
     * the toolbar is made INVISIBLE instead, and a later show restores it.
     */
    void showToolbar(boolean show) {
        Log.d(logTag, "showToolbar " + show);
        if (toolbar == null) {
            Log.d(logTag, "toolbar null");
        } else {
            if (show) {
                toolbar.setVisibility(View.VISIBLE);
                toolbar.animate().translationY(0).start();
            } else {
                int toolbarHeight = toolbar.getHeight();
                if (toolbarHeight > 0) {
                    toolbar.animate().translationY(-toolbarHeight).start();
                } else {
                    toolbar.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void setupDrawer() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.navigation);
        // Each handled item logs a menu tap and then reaches the drawer close after the switch.
        // Unknown ids return false and leave the drawer open.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.invite:
                        AnalyticsHelper.getInstance().trackMenuTap("menu_item_invite");
                        AnalyticsHelper.getInstance().trackAppInviteStarted("Side Menu");
                        // The number passed here is the one onActivityResult matches in its 12345
                        // case to record how the invite ended.
                        IntentUtils.startComposeForResult(MainActivity.this,
                                getString(R.string.share_intent_text),
                                getString(R.string.change_my_wallpaper),
                                getString(R.string.get_now),
                                12345
                                );
                        break;

                    case R.id.share:
                        AnalyticsHelper.getInstance().trackMenuTap("menu_item_share");
                        InviteTextEditorDialog.newInstance().show(getFragmentManager(), null);
                        break;

                    case R.id.email_support:
                        AnalyticsHelper.getInstance().trackMenuTap("menu_item_email_support");
                        IntentUtils.emailSupport(MainActivity.this);
                        break;

                    case R.id.send_feedback:
                        AnalyticsHelper.getInstance().trackMenuTap("menu_item_send_feedback");
                        IntentUtils.sendFeedbackEmail(MainActivity.this);
                        break;

                    case R.id.rate_us:
                        AnalyticsHelper.getInstance().trackMenuTap("menu_item_rate_us");
                        IntentUtils.openRateUs(MainActivity.this);
                        break;

                    default:
                        return false;
                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // The toggle supplies the toolbar's drawer icon and is registered as the drawer listener.
        // A second listener only tracks drawerOpen, and syncState makes the icon match the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_drawer, R.string.close_drawer);
        drawerLayout.setDrawerListener(toggle);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                drawerOpen = true;
            }

            @Override
            public void onDrawerClosed(View view) {
                drawerOpen = false;
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
        toggle.syncState();

        // prepare toolbar
        toolbar.inflateMenu(R.menu.menu_main);
        // The menu listener handles nothing. The search and gallery items get their own click
        // listeners below, set on the inflated views found by id.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return false;
            }
        });
        toolbar.findViewById(R.id.action_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().trackWallpaperPickerOpened();
                flowController.sharePrimary();
            }
        });
        toolbar.findViewById(R.id.action_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().trackGalleryOpened();
                flowController.shareSecondary();
            }
        });

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.drawer_copyright, AppUtils.getVersionName(this)));
        }
    }

    private void findViews() {
        cameraOverlayLayout = findViewById(R.id.rootCameraOverlayLayout);
        takenPictureLayout = findViewById(R.id.rootTakenPictureLayout);
        takePhotoButton = (ImageButton) findViewById(R.id.takePhotoButton);
        acceptPictureButton = (ImageButton) findViewById(R.id.acceptPictureButton);
        declinePictureButton = (ImageButton) findViewById(R.id.declinePictureButton);
        switchCameraButton = (ImageButton) findViewById(R.id.switchCameraButton);
        flashCameraButton = (ImageButton) findViewById(R.id.flashCameraButton);
        previewImageView = (ImageView) findViewById(R.id.previewImageView);
        previewShader = findViewById(R.id.previewShader);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        captionField = (EditText) findViewById(R.id.caption_field);
        noConnectionView = findViewById(R.id.no_connection);
        loaderView = findViewById(R.id.loader);
        // Hidden at start. showFriendsPicker, onStop, onPause when finishing and playSentAnimation
        // also hide it.
        setLoaderVisible(false);
    }

    void setupButtons() {
        // cameraSurface is created in showMainScreen, so this button relies on that having run, as
        // the default onResume path does. The camera kind is logged before the capture. An
        // IOException from the capture is reported through Mint and leaves the overlay unchanged.
        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AnalyticsHelper.getInstance().trackCaptureImage(cameraSurface.getWhichCamera());
                    cameraSurface.captureImage();
                } catch (IOException e) {
                    Mint.logException(e);
                }
            }
        });

        // Accept hides the keyboard, shows the captured image full screen and runs CheckTask on
        // the shared thread pool. Its answer arrives in showFriendsPicker.
        acceptPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().trackImageReviewed(true);
                KeyboardUtils.hideKeyboard(v.getContext(), captionField);
                setOverlay(Overlay.IMAGE_PREVIEW);
                new CheckTask(MainActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Decline returns to the camera and drops both the controller's bitmap and the typed
        // caption, so the next capture starts empty.
        declinePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().trackImageReviewed(false);
                setOverlay(Overlay.IDLE_CAMERA);
                KeyboardUtils.hideKeyboard(v.getContext(), captionField);
                flowController.setBitmap(null);
                clearCaption();
            }
        });

        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchCamera runs first, and the icon then follows whichever camera is now
                // active: back art for WORLD_FACING, front art for SELF_FACING.
                cameraSurface.switchCamera();

                switch (cameraSurface.getWhichCamera()) {
                    case WORLD_FACING:
                        switchCameraButton.setImageResource(R.drawable.cam_back_button);
                        break;
                    case SELF_FACING:
                        switchCameraButton.setImageResource(R.drawable.cam_front_button);
                        break;
                }
            }
        });

        flashCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flash is refused for the self-facing camera with a toast. Otherwise each tap
                // flips flashOn and sets the matching icon.
                if (cameraSurface.getWhichCamera() == CameraSurface.WhichCamera.SELF_FACING) {
                    Toast.makeText(MainActivity.this, getString(R.string.flash_support), Toast.LENGTH_SHORT).show();
                } else {
                    if (flashOn) {
                        setFlash(false);
                        flashCameraButton.setImageResource(R.drawable.flash_off_button);
                    } else {
                        setFlash(true);
                        flashCameraButton.setImageResource(R.drawable.flash_on_button);
                    }
                }
            }
        });
    }

    public void setLoaderVisible(boolean visible) {
        loaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by CheckTask with whether the store is empty. An empty store shows the lonely mole
     * screen, but under the friends_picker tag, so popFriendsPicker and back from FRIENDS_PICKER
     * remove it too. Otherwise the picker is built with the controller's moler when isMoleReady is
     * true, and without one when it is false. The entry goes on the back stack, so showMainScreen
     * stops resetting to the camera while it stays.
     */
    @Override
    public void showFriendsPicker(boolean empty) {
        setLoaderVisible(false);
        FragmentManager fm = getFragmentManager();
        boolean ready = flowController.isMoleReady();
        Fragment f;
        if (empty) {
            AnalyticsHelper.getInstance().trackLonelyMole();
            f = LonelyMoleFragment.newInstance();
        } else {
            f = ready ? FriendsPickerFragment.newInstance(flowController.getMoler()) :
                    FriendsPickerFragment.newInstance();
        }
        fm.beginTransaction()
                .replace(R.id.fragmentHolder, f, "friends_picker")
                .addToBackStack("friends_picker")
                .commit();
        setOverlay(Overlay.FRIENDS_PICKER);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // A rating of 4 or more, such as 4.0 or 5.0, opens the app in the store. Anything lower,
        // such as 3.5, opens a feedback email.
        if (rating >= 4) {
            IntentUtils.openAppInStore(this);
        } else {
            IntentUtils.sendFeedbackEmail(this);
        }
    }

    @Override
    public void onFriendJoined(String phone) {
        Log.d(logTag, "onFriendJoinedFlow()");

        // The controller records the joined friend's phone before the screen is reset.
        flowController.onFriendJoined(phone);
        showMainScreen();
    }

    @Override
    public void onWallpaperChanged(String imagePath, String imageUrl, Moler moler, String caption) {
        // Needs a moler and at least one of image URL or image path; otherwise the main screen is
        // shown instead.
        if ((StringUtils.isBlank(imageUrl) && StringUtils.isBlank(imagePath)) || moler == null) {
            Log.e(logTag, "onWallpaperChangedFlow() - bad params - fallback to regular flow");
            showMainScreen();
        } else {
            // The moler is stored in the controller before the activity is launched. The 801
            // result branch in onActivityResult reads it back with consumeMoler to name the friend
            // in a toast.
            flowController.setMoler(moler);
            IntentUtils.startOnWallpaperChangedActivity(this, imagePath, imageUrl,
                    moler.getContact().getPhone(), caption);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed, and nothing else happens on this press.
        if (drawerOpen) {
            drawerLayout.closeDrawers();
        } else {
            // handle as special cases where we just revert to camera
            if (currentOverlay == Overlay.ACCEPT_DECLINE ||
                    currentOverlay == Overlay.ACCEPT_DECLINE_DELAYED_IMAGE){
                setOverlay(Overlay.IDLE_CAMERA);

            // vs. completely cancel process
            } else if (currentOverlay == Overlay.IMAGE_PREVIEW ||
                    currentOverlay == Overlay.FRIENDS_PICKER) {
                // Leaving the picker or the preview cancels the whole send: the picker fragment is
                // popped, the controller's flow is reset and the camera returns.
                popFriendsPicker();
                flowController.reset();
                setOverlay(Overlay.IDLE_CAMERA);

            // vs. regular back
            } else {
                // From the camera, back first removes a lonely mole screen. Only when none is
                // showing does the activity set result 800 and finish.
                if (!popLonelyMoleFragment()) {
                    setResult(800);
                    super.onBackPressed();
                    finish();
                }
            }

            // Runs for every non-drawer branch, including after finish, so a half-typed caption
            // never outlives a back press.
            clearCaption();
        }
    }

    /**
     * Looks up the fragment by its lonely_mole tag. If it is found, the top back-stack entry is
     * popped at once and the toolbar hidden by showLonelyMoleFragment is shown again. The returned
     * flag tells onBackPressed whether to finish.
     */
    private boolean popLonelyMoleFragment() {
        boolean popped = false;
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("lonely_mole");
        if (f != null) {
            fm.popBackStackImmediate();
            popped = true;
            showToolbar(true);
        }
        return popped;
    }

    /**
     * Resets to the main screen first, then hands the URI to onPickPhoto. That sets pickedPhoto,
     * so the following onResume does not reset the screen again.
     */
    @Override
    public void onImageShared(Uri uri) {
        showMainScreen();
        onPickPhoto(uri, "onImageShared()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(logTag, "onNewIntent()");
        super.onNewIntent(intent);
        // Lets the getIntent call in the onResume that follows see this intent instead of the one
        // that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        Log.d(logTag, "onResume()");

        super.onResume();
        flowController.onResume(this);

        // Removes the window's background drawable, so only the layout draws behind the views.
        getWindow().setBackgroundDrawable(null);

        // handle intent
        Intent intent = getIntent();
        // When the intent is handled, its extras are removed so that later resumes do not see them
        // again on the same stored intent.
        if (intentChecker.handleIntent(intent)) { // in case external intent is expected (e.g change wallpaper, etc)
            clearIntentExtras();
        } else {       // or default behavior
            // pickedPhoto acts once: it skips showMainScreen for this resume only and is cleared
            // whether or not it was set.
            if (!pickedPhoto) {
                showMainScreen();
            }
            pickedPhoto = false;

            // A contacts sync starts when it is due. When startSyncIfDue returns false, a
            // MolerFetcher runs on the thread pool with this activity as listener, and
            // onMolesLoaded shows the lonely mole screen if the result is empty.
            if (!ContactsSyncService.startSyncIfDue(getApplicationContext(), 300000L)) {
                syncTask = new MolerFetcher(this);
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    @Override
    protected void onPause() {
        Log.d(logTag, "onPause()");
        super.onPause();
        flowController.onPause();

        // Only a finishing activity detaches its listeners, resets the flow and releases the sound
        // pool. A pause that will be followed by a resume keeps them all.
        if (isFinishing()) {
            setLoaderVisible(false);
            if (navigationView != null) {
                navigationView.setNavigationItemSelectedListener(null);
            }
            if (drawerLayout != null) {
                drawerLayout.setDrawerListener(null);
            }
            if (flowController != null) {
                flowController.reset();
            }

            if (soundPool != null) {
                soundPool.release();
                soundPool = null;
            }
        }
    }

    @Override
    protected void onStop() {
        Log.d(logTag, "onStop()");
        super.onStop();
        // Hidden on each stop so a loader is not left visible when the activity comes back.
        setLoaderVisible(false);
        flowController.onStop();
    }

    /**
     * Writes nothing to outState and does not call super, so neither view state nor fragments are
     * saved for a recreated activity, which rebuilds through onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onDestroy() {
        Log.d(logTag, "onDestroy()");
        super.onDestroy();

        // syncTask is set only on the default onResume path. cancel(true) also allows interrupting
        // a running fetch.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        // A pool that onPause has not released, as when the activity is recreated, goes here.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult() [requestCode=" + requestCode + " resultCode=" + resultCode + " intent=" + data + "]");
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "onActivityResult");
        switch (requestCode) {
            case 101:
                Log.d(logTag, "REQUEST_CODE_WALLPAPER_CHANGED");
                // For 801 the consumed moler's name is shown in a toast, and for 802 the wallpaper
                // search opens. The fall-through then does nothing for either code, because
                // neither equals RESULT_OK (-1). Only a RESULT_OK result with data on 101 goes on
                // to onPickPhoto.
                switch (resultCode) {

                    case 802:
                        IntentUtils.startFindWallpaperActivity(this, false, true);
                        break;

                    case 801:
                        Log.d(logTag, "onMoleBack()");
                        Moler moler = flowController.consumeMoler();
                        if (moler != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.friend_joined_flow_msg, moler.getContact().getName()),
                                    Toast.LENGTH_SHORT
                            ).show();
                        } else {
                            Log.w(logTag, ">>> mole back without a moler. why?");
                        }
                        break;
                }
                // falls through to the gallery result check

            case 102:
                // Both a RESULT_OK result and a non-null URI are needed. A cancel or an empty pick
                // leaves the flow untouched.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d(logTag, "REQUEST_CODE_WALLPAPER_FROM_GALLERY result RESULT_OK with data");
                    Uri uri = data.getData();
                    if (uri != null) {
                        onPickPhoto(uri, "onActivityResult() REQUEST_CODE_WALLPAPER_FROM_GALLERY");
                    }
                }
                break;

            case 103:
                // resultCode == 0 means cancelled
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d(logTag, "REQUEST_CODE_SEARCH_PHOTO result RESULT_OK with data");
                    String imageUrl = data.getStringExtra("me.everything.mole.result_image_url");
                    String caption = data.getStringExtra("me.everything.mole.result_image_caption");

                    // The returned caption fills the field before the image loads from its URL, so
                    // the review screen shows them together.
                    captionField.setText(caption);
                    flowController.loadImageFromUrl(imageUrl);
                    // Like a picked photo: the resume that follows must not clear this caption.
                    pickedPhoto = true;
                }
                break;

            case 104:
                // resultCode == 0 means cancelled
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Log.d(logTag, "REQUEST_CODE_SEARCH_PHOTO_TO_CHANGE_WALLPAPER result RESULT_OK with data");
                    String imageUrl = data.getStringExtra("me.everything.mole.result_image_url");
                    // Unlike case 103, this does not set pickedPhoto or touch the caption. The
                    // controller alone changes the user's own wallpaper from the URL.
                    flowController.onChangeSelfWallpaper(imageUrl);
                }
                break;

            case 12345:
                if (resultCode == Activity.RESULT_OK) {
                    int count = 0;
                    // The picked targets are counted: three targets give a count of 3, and a null
                    // or empty array gives 0. A non-OK result is tracked as 0 and not completed.
                    String[] targets = WallpaperIntents.getPickedTargets(resultCode, data);
                    if (targets != null && targets.length > 0) {
                        count = targets.length;
                    }

                    AnalyticsHelper.getInstance().trackAppInviteCompleted(count, true);
                } else {
                    AnalyticsHelper.getInstance().trackAppInviteCompleted(0, false);
                }

                // Whatever the invite result, a lonely mole screen still showing is popped.
                popLonelyMoleFragment();
                break;

            default:
                Log.d(logTag, "request code unidentified");
                break;
        }
    }

    /**
     * Hands the URI to the controller and raises pickedPhoto for the next onResume. It is reached
     * from onImageShared and from gallery results.
     */
    public void onPickPhoto(Uri uri, String from) {
        Log.d(logTag, "onPickPhoto() from " + from);
        flowController.onPickPhoto(uri);    // delegate to main flow

        // lets the next onResume skip showing the main screen once
        pickedPhoto = true;
    }

    /**
     * Removes every extra key from the stored intent and stores it again. An intent without extras
     * is left as it is.
     */
    void clearIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    intent.removeExtra(key);
                }
                setIntent(intent);
            }
        }
    }

    /**
     * Records the state, then sets the visibility of all six content views and the toolbar in each
     * case, so the result never depends on the previous state. IDLE_CAMERA also clears the preview
     * bitmap, while IMAGE_PREVIEW and FRIENDS_PICKER load it from the controller.
     */
    public void setOverlay(Overlay overlay) {
        Log.d(logTag, "setOverlay()");

        currentOverlay = overlay;
        switch (overlay) {
            case IDLE_CAMERA:
                cameraOverlayLayout.setVisibility(View.VISIBLE);
                takenPictureLayout.setVisibility(View.INVISIBLE);
                captionField.setVisibility(View.INVISIBLE);
                previewImageView.setImageBitmap(null);
                previewImageView.setVisibility(View.GONE);
                previewShader.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.VISIBLE);
                showToolbar(true);
                break;

            case ACCEPT_DECLINE:
                // Leaves the preview bitmap as it is. onEventBackgroundThread sets the captured
                // bitmap just before choosing this state.
                previewImageView.setVisibility(View.VISIBLE);
                previewShader.setVisibility(View.VISIBLE);
                takenPictureLayout.setVisibility(View.VISIBLE);
                captionField.setVisibility(View.VISIBLE);
                cameraOverlayLayout.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.GONE);
                showToolbar(false);
                break;

            case ACCEPT_DECLINE_DELAYED_IMAGE:
                previewImageView.setVisibility(View.VISIBLE);
                previewShader.setVisibility(View.VISIBLE);
                takenPictureLayout.setVisibility(View.VISIBLE);
                captionField.setVisibility(View.VISIBLE);
                cameraOverlayLayout.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.GONE);
                showToolbar(false);
                break;

            // The bitmap is read again from the controller, so a photo loaded from a URL or a
            // picked URI shows here as well as a capture.
            case IMAGE_PREVIEW:
                Bitmap previewImage = flowController.getBitmap();
                previewImageView.setImageBitmap(previewImage);

                previewImageView.setVisibility(View.VISIBLE);
                previewShader.setVisibility(View.VISIBLE);
                takenPictureLayout.setVisibility(View.INVISIBLE);
                captionField.setVisibility(View.INVISIBLE);
                cameraOverlayLayout.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.GONE);
                showToolbar(false);
                break;

            case FRIENDS_PICKER:
                previewImageView.setImageBitmap(flowController.getBitmap());
                previewImageView.setVisibility(View.VISIBLE);
                previewShader.setVisibility(View.GONE);
                takenPictureLayout.setVisibility(View.GONE);
                captionField.setVisibility(View.GONE);
                cameraOverlayLayout.setVisibility(View.GONE);
                surfaceView.setVisibility(View.GONE);
                showToolbar(false);
                break;
        }
    }

    /**
     * Screen states, set only through setOverlay. ACCEPT_DECLINE and ACCEPT_DECLINE_DELAYED_IMAGE
     * lay out the same views and are treated alike by back.
     */
    public enum Overlay {
        IDLE_CAMERA, ACCEPT_DECLINE, ACCEPT_DECLINE_DELAYED_IMAGE, FRIENDS_PICKER, IMAGE_PREVIEW
    }

    /**
     * Keeps flashOn and the camera's flash in step, and is the only writer of flashOn.
     */
    private void setFlash(boolean flashOn) {
        this.flashOn = flashOn;
        cameraSurface.setFlash(flashOn);
    }

    private void clearCaption() {
        captionField.setText("");
    }

    /**
     * Creates the camera surface once and reuses it afterwards. It resets to the idle camera and
     * clears the caption only when the back stack is empty. While a picker or lonely mole fragment
     * is stacked, it only hides the toolbar.
     */
    void showMainScreen() {
        Log.d(logTag, "showMainScreen");

        if (cameraSurface == null) {
            cameraSurface = new CameraSurface(this, surfaceView);
        }
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            setOverlay(Overlay.IDLE_CAMERA);
            showToolbar(true);
            clearCaption();
        } else {
            showToolbar(false);
        }

        // The connection banner is refreshed on every main-screen reset, and ConnectivityEvent
        // updates it in between.
        setNoConnectionVisible(NetworkUtils.isConnected(this));
    }

    /**
     * The parameter is the connected flag, so true hides the banner and false shows it.
     */
    private void setNoConnectionVisible(boolean connected) {
        noConnectionView.setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    private void initSoundPool() {
        Log.d(logTag, "init sound pool");
        // One stream at a time on the ring stream. The load is started here, and its id is kept
        // for playSentSound.
        soundPool = new SoundPool(1, AudioManager.STREAM_RING, 100);
        sentSoundId = soundPool.load(getApplicationContext(), R.raw.sent_sound, 1);
    }

    private void playSentSound() {
        Log.d(logTag, "playSound() mSendSoundId=" + sentSoundId);
        try {
            if (sentSoundId != null) {
                Log.d(logTag, ">>> playing sound");
                // Plays once (loop 0) at full left and right volume and normal rate. The catch
                // also covers a pool already released and nulled by onPause.
                soundPool.play(sentSoundId, 1.0f, 1.0f, 10, 0, 1.0f);
            }
        } catch (Exception e) {
            Log.e(logTag, "failed playing sent sound", e);
        }
    }

    /**
     * Pops the top entry without waiting, unlike popLonelyMoleFragment. It does nothing when no
     * fragment carries the friends_picker tag.
     */
    private void popFriendsPicker() {
        FragmentManager fm = getFragmentManager();
        Fragment f = fm.findFragmentByTag("friends_picker");
        if (f != null) {
            fm.popBackStack();
        }
    }

    public MainController getFlowController() {
        return flowController;
    }

    // EVENTS
    // -------------------------------------------------------------------------------------------------------

    public void onEventMainThread(FrontCameraEvent event) {
        // special case when front camera is on, we disable flash
        if (event.isFront()) {
            flashCameraButton.setImageResource(R.drawable.flash_dis);
        } else {
            flashCameraButton.setImageResource(R.drawable.flash_off_button);
        }
        // Flash is turned off for both cameras, so flashOn matches the disabled or off icon just
        // set.
        setFlash(false);
    }

    // camera
    public void onEventBackgroundThread(BitmapEvent event) {
        // The bitmap is taken here, and all view and controller work is posted through
        // runOnUiThread. A null bitmap sends the screen back to the camera.
        final Bitmap bitmap = event.getBitmap();
        runOnUiThread(new Runnable() {
            public void run() {
                if (bitmap != null) {
                    // The controller stores the capture before the overlay changes, so later
                    // IMAGE_PREVIEW and FRIENDS_PICKER states read the same bitmap.
                    flowController.applyCapturedBitmap(bitmap);
                    previewImageView.setImageBitmap(bitmap);
                    setOverlay(MainActivity.Overlay.ACCEPT_DECLINE);
                } else {
                    Log.e(logTag, "BitmapCapturedEvent with bitmap null");
                    setOverlay(MainActivity.Overlay.IDLE_CAMERA);
                }
            }
        });
    }

    public void onEventMainThread(MolersResponse call) {
        List<Moler> selectedMolers = call.getMolers();
        // The size in this log requires a non-null molers list.
        Log.d(logTag, "onEventMainThread() MolersSelectedEvent" + " thread=" + Thread.currentThread().getName() + " -> " + selectedMolers.size());
        // The caption is read before clearCaption empties it. After submitting, the picker is
        // popped, the camera returns and the sent animation plays.
        flowController.submitMolers(selectedMolers, StringUtils.getText(captionField));
        clearCaption();

        popFriendsPicker();
        setOverlay(MainActivity.Overlay.IDLE_CAMERA);
        playSentAnimation();
    }

    public void onEventMainThread(ConnectivityEvent event) {
        Log.d(logTag, "received ConnectivityChangedEvent");
        setNoConnectionVisible(event.isConnected());
    }

    public void onEventMainThread(EmptyResponse call) {
        Log.d(logTag, "received NoMolersEvent");
        // An empty response shows the lonely mole screen directly, without CheckTask.
        showLonelyMoleFragment();
    }

    /**
     * The label starts transparent, at a tenth of its size and offset down. Its fade-in runs
     * together with an overshooting slide to 0 and a scale to 0.8. After the fade-in, the fade-out
     * waits 1000 ms before starting, then visibility is set to GONE. The sound plays as the set
     * starts.
     */
    private void playSentAnimation() {
        Log.d(logTag, "sentAnimation()");
        setLoaderVisible(false);

        AnimatorSet set = new AnimatorSet();

        wallpaperSentView.setAlpha(0f);
        wallpaperSentView.setTranslationY(wallpaperSentTranslation);
        wallpaperSentView.setScaleX(0.1f);
        wallpaperSentView.setScaleY(0.1f);
        wallpaperSentView.setVisibility(View.VISIBLE);

        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(wallpaperSentView, "alpha", 1f);
        ObjectAnimator slideUpAnimation = ObjectAnimator.ofFloat(wallpaperSentView, "translationY", 0f);
        slideUpAnimation.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleXAnimation = ObjectAnimator.ofFloat(wallpaperSentView, "scaleX", 0.8f);
        ObjectAnimator scaleYAnimation = ObjectAnimator.ofFloat(wallpaperSentView, "scaleY", 0.8f);
        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(wallpaperSentView, "alpha", 0f);
        ObjectAnimator hideAnimation = ObjectAnimator.ofInt(wallpaperSentView, "visibility", View.GONE);
        fadeOutAnimation.setStartDelay(1000);

        // The sequence fade-in, fade-out, hide and the group of fade-in, slide and scale both
        // pivot on fadeInAnimation, so the two orders combine.
        set.playSequentially(fadeInAnimation, fadeOutAnimation, hideAnimation);
        set.playTogether(fadeInAnimation, slideUpAnimation, scaleXAnimation, scaleYAnimation);

        set.start();
        playSentSound();
    }

    @Override
    public void onMolesLoaded(List<WeightedItem> molers) {
        // A non-empty list needs no action here. Only an empty or null list changes the screen.
        if (CollectionUtils.isEmpty(molers)) {
            showLonelyMoleFragment();
        }
    }

    /**
     * The fragment is tagged lonely_mole and added to the back stack, which popLonelyMoleFragment
     * relies on. The toolbar stays hidden until that method shows it again.
     */
    private void showLonelyMoleFragment() {
        AnalyticsHelper.getInstance().trackLonelyMole();

        showToolbar(false);

        Fragment f = LonelyMoleFragment.newInstance();
        getFragmentManager().beginTransaction()
                .replace(R.id.fragmentHolder, f, "lonely_mole")
                .addToBackStack("lonely_mole")
                .commit();
    }
}
