package me.everything.mole.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.ui.wallpaper.BackgroundViewerActivity;
import me.everything.mole.ui.wallpaper.FindBackgroundActivity;

/**
 * The background search, started by intent: results from the photo-search stand-in, a tapped
 * result in the viewer, and the chosen image handed back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class FindBackgroundTest {

    @After
    public void tearDown() throws Exception {
        // Resets the shared Host so the next test starts clean.
        Host.reset();
    }

    @Test
    public void searchShowsResultsAndReturnsTheChosenImage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindBackgroundActivity.class).putExtra("query", "backgrounds");
        FindBackgroundActivity find = Host.launch(FindBackgroundActivity.class, intent);
        ListView list = (ListView) find.findViewById(R.id.list_view);
        // The result arrives asynchronously; the list counts one row and becomes visible only
        // then.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE, 20000));
        // The screen's first text is the query, stripped of the surrounding brackets.
        assertEquals("backgrounds", Host.screen(find).get(0).replaceAll("[\\[\\]]", ""));

        list.getAdapter().getView(0, null, list).findViewById(R.id.thumb1).performClick();
        BackgroundViewerActivity viewer = (BackgroundViewerActivity) Host.follow();
        View select = viewer.findViewById(R.id.set_wallpaper_btn);
        // The select button is tapped only after the image is visible, when it shows at full
        // alpha.
        assertTrue(Host.waitFor(() -> viewer.findViewById(R.id.wallpaper_image).getVisibility() == View.VISIBLE, 20000));
        assertEquals(1f, select.getAlpha(), 0f);
        select.performClick();
        // Choosing finishes the viewer; Host.returnResult then delivers its result to the search
        // screen.
        assertTrue(viewer.isFinishing());

        Host.returnResult(find, viewer);
        assertTrue(find.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
        // The search screen passes on the chosen image's address as its result data.
        assertEquals("http://127.0.0.1:8089/images/flower.png", shadowOf(find).getResultIntent().getDataString());
    }
}
