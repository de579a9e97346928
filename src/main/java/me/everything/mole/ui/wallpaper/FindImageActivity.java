/*
 * Shows a scrolling, paged grid of photo search results and hands a tapped photo to a viewer that
 * the subclass chooses. onCreate loads page 0 of the current query. That query is "wallpapers" by
 * default, or the URL-encoded query extra. Scrolling near the end then requests further pages
 * through loadNextPage. Submitting a search or clearing the box restarts at page 0 through search.
 * The fields page and loadedPage work together so that scrolling asks for the next page only after
 * the current page's results have arrived. Subclasses supply the search hint and openViewer, and
 * can pass the thumbnail's screen bounds with putThumbnailExtras.
 */
package me.everything.mole.ui.wallpaper;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import me.everything.mole.R;
import me.everything.mole.ui.activities.BaseMoleActivity;

import unnamed.ImageData;
import unnamed.PhotoApi;
import unnamed.ThumbnailGridAdapter;

public abstract class FindImageActivity extends BaseMoleActivity {

    private ThumbnailGridAdapter adapter;
    private ListView listView;
    private LoadingView loadingView;

    /**
     * Number of images asked for per page. Half of it, 30, is also the distance from the end at
     * which onScroll asks for more.
     */
    private static int SCROLL_PAGE_SIZE = 60;
    /**
     * page is the index last requested. loadedPage is the highest page whose results were added,
     * or -1 before any arrive.
     */
    private int page = 0;
    private int loadedPage = -1;
    /**
     * The URL-encoded search term sent to PhotoApi. Results whose query differs from this field
     * are dropped.
     */
    private String query = "wallpapers";

    /**
     * Set true at the end of onCreate and false in onDestroy. Search callbacks return early while
     * it is false.
     */
    private boolean active = false;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PhotoApi.getInstance();

        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.camera_shader)));
        setContentView(R.layout.activity_find_wallpaper);
        handler = new Handler();

        loadingView = (LoadingView) findViewById(R.id.loading_view);
        adapter = new ThumbnailGridAdapter(getApplicationContext(), R.layout.preview_item, getScreenWidth());
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        EditText searchTxt = (EditText) findViewById(R.id.search_txt);

        applySearchHint(searchTxt);

        Bundle bundle = getIntent().getExtras();
        // A query extra replaces the default search and becomes the hint. If encoding fails, both
        // the default query and the subclass hint stay as they were.
        if (bundle != null && bundle.containsKey("query")) {
            String keyword = bundle.getString("query");

            try {
                String encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
                searchTxt.setHint(keyword);
                query = encodedKeyword;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The first load starts before the search box is bound. loadPage(0) hides the list and
        // shows the loading view until results arrive.
        loadPage(page);

        View clearBtn = findViewById(R.id.clear_btn);
        View searchIcon = findViewById(R.id.search_icon);
        clearBtn.setVisibility(View.GONE);

        bindSearchBox(searchTxt, clearBtn, searchIcon);

        active = true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Width in pixels of the default display. It is given to the adapter here and again on each
     * configuration change.
     */
    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    private void bindSearchBox(final EditText searchBox, final View clearButton, final View searchIcon) {

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // Any change in scroll state hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // This asks for more once the items shown reach past totalItemCount - 30. For
                // example, with 100 items, first 65 plus 6 visible gives 71, which is more than
                // 70, so it triggers. totalItemCount > 1 stops an empty or one-item list from
                // triggering. Repeated calls do nothing until the pending page has loaded.
                if (firstVisibleItem + visibleItemCount > totalItemCount - SCROLL_PAGE_SIZE / 2
                        && totalItemCount > 1) {
                    loadNextPage();
                }
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // An empty box shows the search icon. Any text swaps it for the clear button.
                if (searchBox.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchIcon.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Searches on the keyboard's search action, or on Enter (IME_NULL) at key down
                // only, so the matching key up does not search a second time.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    search(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBox.setText("");
                // Clearing the box goes back to the default "wallpapers" query, not to an empty
                // search.
                search("wallpapers");
            }
        });

        adapter.setListener(new ThumbnailGridAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(final ImageData imageData, View v) {
                // The full-size source URL is given to the viewer, and the thumbnail URL goes
                // along with it.
                openViewer(imageData.sourceUrl, imageData.thumbUrl, v);
            }
        });

    }

    private void loadPage(int page) {

        // Only page 0 of a query hides the grid and runs the loading animation. Later pages are
        // added without a visible change.
        if (page == 0) {
            listView.setVisibility(View.GONE);
            loadingView.start();
        }

        PhotoApi.getInstance().searchPhotos(query, page, SCROLL_PAGE_SIZE, page == 0, new PhotoApi.SearchListener() {

            @Override
            public void onSearchResults(List<ImageData> list, String query, int page, int pageSize) {

                // Drops results that arrive after onDestroy or while finishing, when the views are
                // no longer in use, and those of an earlier search, another query or a later page
                // than the new search has asked for.
                if (!active || isFinishing() || !query.equals(FindImageActivity.this.query)
                        || page > FindImageActivity.this.page)
                    return;

                addResults(list);

                // The grid fades in over 300 ms the first time results arrive after loadPage(0)
                // has hidden it.
                if (listView.getVisibility() != View.VISIBLE) {
                    listView.setVisibility(View.VISIBLE);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(
                            ObjectAnimator.ofFloat(listView, "alpha", 0f, 1f));
                    animatorSet.setDuration(300).start();
                }

                // Stops the animation only if it is running, so later pages do not call stop
                // again.
                if (loadingView.isRunning())
                    loadingView.stop();

                // Raising loadedPage to the arrived page is what lets loadNextPage move on. A
                // lower page that arrives late cannot lower it.
                if (page > loadedPage)
                    loadedPage = page;
            }
        });
    }

    /**
     * Starts a new search. It encodes the keyword, clears the grid and resets both page counters,
     * hides the keyboard, then posts loadPage(0) to the handler. If encoding fails, the raw
     * keyword is used as the query.
     */
    private void search(String keyword) {

        try {
            keyword = URLEncoder.encode(keyword,
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        query = keyword;

        adapter.clear();
        page = 0;
        // With page 0 and loadedPage -1, loadNextPage does nothing until page 0's results arrive.
        loadedPage = -1;

        EditText searchTxt = (EditText) findViewById(R.id.search_txt);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchTxt.getWindowToken(), 0);

        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPage(0);
            }
        });
    }

    private void loadNextPage() {
        // For example, once page 0 has loaded, page 0 equals loadedPage 0, so page becomes 1 and
        // is requested. Later scroll events do nothing until page 1's results set loadedPage to 1.
        if (page == loadedPage) {
            page++;
            loadPage(page);
        }
    }

    /**
     * Groups images into rows of 3 and 2 alternately, starting with 3 on every call. For example,
     * 10 images become rows of 3, 2, 3 and 2, and 4 become rows of 3 and 1. Lists of one or two
     * images become a single row.
     */
    private void addResults(List<ImageData> list) {

        int size = list.size();
        if (size == 0)
            return;

        ArrayList<ImageData> arrayList = null;

        if (size < 3) {
            // The adapter row is a new list holding the same items, not the caller's list.
            arrayList = new ArrayList<ImageData>(size);
            arrayList.addAll(list);
            adapter.add(arrayList);
        } else {
            int patternSize = 3;
            int position = 0;
            for (ImageData image : list) {
                if (position == 0) {
                    arrayList = new ArrayList<ImageData>();
                }
                arrayList.add(image);
                position++;
                if (arrayList.size() == patternSize) {
                    patternSize = (patternSize == 3) ? 2 : 3;
                    adapter.add(arrayList);
                    position = 0;
                }
            }
            // Images left over once the list ends, fewer than the current row size, become a final
            // shorter row.
            if (position > 0)
                adapter.add(arrayList);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_wallpaper, menu);
        return true;
    }

    protected abstract void applySearchHint(EditText searchTxt);

    protected abstract void openViewer(final String src, final String thumbUrl, final View v);

    /**
     * Adds the current orientation and the tapped view's on-screen left, top, width and height to
     * the intent. It also turns off the pending transition animation. Subclasses call it before
     * startActivityForResult.
     */
    void putThumbnailExtras(Intent intent, View v) {
        int thumbOriginLocation[] = new int[2];
        v.getLocationOnScreen(thumbOriginLocation);
        intent.putExtra("orientation", getResources().getConfiguration().orientation)
                .putExtra("left", thumbOriginLocation[0])
                .putExtra("top", thumbOriginLocation[1])
                .putExtra("width", v.getWidth())
                .putExtra("height", v.getHeight());
        overridePendingTransition(0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new screen width, for example after rotation, is passed to the adapter. This method
        // runs only for changes the activity is declared to handle itself.
        adapter.setAvailableWidth(getScreenWidth());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Makes search callbacks that arrive after destruction return without touching the views.
        active = false;
    }
}
