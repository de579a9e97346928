/*
 * Tests wallpaper search, sending a found wallpaper and setting one's own, using helpers from
 * MainCameraTest. The toolbar search starts a search screen with request code 103, and after a
 * wallpaper-changed notification another path starts it with code 104. searchAndAccept fills the
 * grid, opens the first image in the viewer, accepts it and returns the finished search screen.
 * Its result is passed back into MainActivity with comeBack. For 103 that leads to the friend
 * picker and a send request; for 104 it sets the system wallpaper. A third test checks the
 * thumbnail adapter's aspect ratio and its cache directly.
 */
package me.everything.mole.ui;

import static me.everything.mole.ui.MainCameraTest.comeBack;
import static me.everything.mole.ui.MainCameraTest.leave;
import static me.everything.mole.ui.MainCameraTest.registeredUser;
import static me.everything.mole.ui.MainCameraTest.savedMolers;
import static me.everything.mole.ui.MainCameraTest.sendRequest;
import static me.everything.mole.ui.MainCameraTest.shown;
import static me.everything.mole.ui.MainCameraTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.database.Moler;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.fragments.FriendsPickerFragment;
import me.everything.mole.ui.wallpaper.FindWallpaperActivity;
import me.everything.mole.ui.wallpaper.WallpaperViewerActivity;
import unnamed.ImageData;
import unnamed.IntentUtils;
import unnamed.MolerDataStore;
import unnamed.ThumbnailGridAdapter;

/** Wallpapers searched on the photo-search stand-in, sent to friends or set as one's own. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperSearchTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * On the search screen the main screen started, the grid fills from the stand-in and a tap
     * opens the viewer, accepted with the caption (null: none asked). Returns the finished search.
     */
    private static Activity searchAndAccept(String caption) throws Exception {
        FindWallpaperActivity find = (FindWallpaperActivity) Host.follow();
        ListView grid = find.findViewById(R.id.list_view);
        // Waits until the grid is on screen and its adapter has at least one row.
        assertTrue("grid filled", Host.waitFor(() -> shown(find, R.id.list_view) && grid.getAdapter().getCount() > 0, 10000));
        // Every image the stand-in answers for the default query "wallpapers", the unfilled last row too.
        int images = 0;
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            // Each adapter item is a whole row, given as a list of images, so adding up the list
            // sizes counts images rather than rows.
            images += ((List<?>) grid.getAdapter().getItem(row)).size();
        }
        assertEquals(4, images);
        // A row view is built fresh from the adapter, and clicking its first thumbnail runs the
        // click handler bound to the first image.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.thumb1).performClick();

        WallpaperViewerActivity viewer = (WallpaperViewerActivity) Host.follow();
        assertTrue("image shown", Host.waitFor(() -> shown(viewer, R.id.acceptPictureButton), 10000));
        // The caption field must be shown exactly when a caption is expected. A null caption
        // stands for the flow that does not ask for one.
        assertEquals(caption != null, shown(viewer, R.id.caption_field));
        if (caption != null) {
            ((EditText) viewer.findViewById(R.id.caption_field)).setText(caption);
        }
        viewer.findViewById(R.id.acceptPictureButton).performClick();
        // The viewer's accept result is handed back to the search screen, which must then finish
        // with its own result.
        Host.returnResult(find, viewer);
        assertTrue(find.isFinishing());
        // The finished search screen is returned so the caller can pass its result code and intent
        // on to MainActivity.
        return find;
    }

    @Test
    public void searchedWallpaperGoesWithItsCaptionToThePickedFriend() throws Exception {
        registeredUser("male");
        String[] molers = savedMolers("Avi", "Bea");
        ActivityController<MainActivity> controller = startMain(null);
        MainActivity main = controller.get();

        main.findViewById(R.id.toolbar).findViewById(R.id.action_search).performClick();
        // Request code 103 is the toolbar search. The wallpaper-change path below uses 104
        // instead.
        assertEquals(103, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        leave(controller);
        // nanoTime makes the caption unique, so the assertion cannot match a caption left over
        // from an earlier run.
        String caption = "beach day " + System.nanoTime();
        Activity find = searchAndAccept(caption);
        comeBack(controller, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());

        assertTrue("picker shown", Host.waitFor(() -> main.getFragmentManager().findFragmentByTag("friends_picker") instanceof FriendsPickerFragment, 10000));
        ListView list = main.findViewById(R.id.friendsListView);
        // There are three rows for the two saved friends. Position 2 is the second friend, as the
        // last assertion checks against molers[1].
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 5000));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        main.findViewById(R.id.doneButton).performClick();
        Intent send = sendRequest();
        // An image found online is sent as its address, not uploaded.
        assertTrue(send.getStringExtra("image_url").startsWith("http://127.0.0.1:8089/images/"));
        assertEquals(caption, send.getStringExtra("image_caption"));
        // Only the friend picked at position 2 is sent.
        assertEquals(molers[1], send.<Moler>getParcelableArrayListExtra("molers").get(0).getObjectId());
    }

    /** A landscape photo keeps its shape in the grid, and a loaded thumbnail shows from the cache when bound again. */
    @Test
    public void thumbnailsKeepTheirShapeAndStayCached() {
        Host.start();
        // A single image of 400x300 is used, so its thumbnail should have a 4:3 shape.
        ThumbnailGridAdapter adapter = new ThumbnailGridAdapter(RuntimeEnvironment.getApplication(), R.layout.preview_item, 1080);
        ImageData photo = new ImageData();
        photo.thumbUrl = "http://127.0.0.1:8089/images/sea.png";
        photo.width = 400;
        photo.height = 300;
        photo.index = 1;
        adapter.add(new ArrayList<>(List.of(photo)));
        ListView grid = new ListView(RuntimeEnvironment.getApplication());
        ImageView thumb = adapter.getView(0, null, grid).findViewById(R.id.thumb1);
        // The thumbnail's layout width divided by its height must come to about 1.333, within
        // 0.01.
        assertEquals(4 / 3f, thumb.getLayoutParams().width / (float) thumb.getLayoutParams().height, 0.01f);
        assertTrue("loaded", Host.waitFor(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null, 10000));
        // A second getView with no convertView builds a new ImageView, yet its bitmap is already
        // set without any wait, so it must come from the cache.
        assertNotNull(((BitmapDrawable) ((ImageView) adapter.getView(0, null, grid).findViewById(R.id.thumb1)).getDrawable()).getBitmap());
    }

    @Test
    public void changingOwnWallpaperSetsTheSearchedImage() throws Exception {
        registeredUser("female");
        // The single saved friend is the one named as the sender of the changed wallpaper.
        String sender = savedMolers("Avi")[0];
        // A friend's wallpaper was set and its notification tapped; EntryActivity forwards it.
        ActivityController<MainActivity> controller = startMain(IntentUtils.getWallpaperChangedIntent(RuntimeEnvironment.getApplication(),
                MolerDataStore.getInstance().getMolerByObjectId(sender), null, "http://127.0.0.1:8089/images/forest.png", "hi"));
        MainActivity main = controller.get();
        leave(controller);
        // The screen that MainActivity started for the forwarded notification.
        Activity changed = Host.follow();
        ((ListView) changed.findViewById(R.id.buttons_list)).performItemClick(null, 2, 0);
        comeBack(controller, shadowOf(changed).getResultCode(), null);

        assertEquals(104, shadowOf(main).peekNextStartedActivityForResult().requestCode);
        leave(controller);
        // Setting one's own wallpaper does not ask for a caption.
        Activity find = searchAndAccept(null);
        comeBack(controller, shadowOf(find).getResultCode(), shadowOf(find).getResultIntent());

        WallpaperManager wallpapers = WallpaperManager.getInstance(main);
        // Waits for a bitmap to be set as the system wallpaper, not the lock-screen one.
        assertTrue("wallpaper set", Host.waitFor(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null, 10000));
        assertEquals(main.getString(R.string.wallpaper_replaced), ShadowToast.getTextOfLatestToast());
        // Setting one's own wallpaper never opens the friend picker.
        assertNull(main.getFragmentManager().findFragmentByTag("friends_picker"));
    }
}
