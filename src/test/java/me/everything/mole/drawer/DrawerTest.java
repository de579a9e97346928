/*
 * Tests the main screen's side menu and the rate-us reminder, starting from a registered launch.
 * Menu items are invoked directly on the navigation menu, then the test checks the dialogs shown
 * and the activities started. Started activities are consumed from the application shadow in
 * order, so each assertion reads the next one. Ratings and the interaction count live in prefs,
 * which carry over between dialogs within a test.
 */
package me.everything.mole.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.everything.mole.Host;
import me.everything.mole.R;
import me.everything.mole.application.MoleApplication;
import me.everything.mole.ui.activities.MainActivity;
import me.everything.mole.ui.activities.rateus.RateUsActivity;
import unnamed.ParseModels;
import unnamed.PreferencesManager;
import unnamed.StartupCheck;

/**
 * The main screen's side menu (share, email support, feedback, rate us) and the rate-us reminder
 * the app's start shows, from the app's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * The application singleton and its preferences; ratings and the interaction count are checked
     * through prefs.
     */
    private final MoleApplication app = MoleApplication.getInstance();
    private final PreferencesManager prefs = app.getManager();

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void shareEditsTheInviteTextSharesItAndRemembersIt() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.share);
        // The share dialog's field starts with the default invite text.
        EditText text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_field);
        assertEquals(app.getString(R.string.share_intent_text), text.getText().toString());
        text.setText("Mole with me");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling post the share intent.
        Host.idle(100);

        Intent share = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The sent text is the edited text, a newline, then the share link.
        assertEquals("Mole with me\n" + app.getString(R.string.share_link), share.getStringExtra(Intent.EXTRA_TEXT));
        menu(main, R.id.share);
        text = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_field);
        // Reopening share shows the edited text, not the default, so it was remembered.
        assertEquals("Mole with me", text.getText().toString());
    }

    @Test
    public void emailSupportAndSendFeedbackOpenMailChoosers() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.email_support);
        // Both items open a chooser around a SENDTO intent whose data is each item's own mailto
        // string.
        assertMailChooser(app.getString(R.string.email_support_mailto));
        menu(main, R.id.send_feedback);
        assertMailChooser(app.getString(R.string.send_feedback_mailto));
    }

    @Test
    public void rateUsFromTheDrawerSendsALowRatingToFeedbackAndRemembersIt() throws Exception {
        MainActivity main = startMain();
        menu(main, R.id.rate_us);
        RateUsActivity rateUs = (RateUsActivity) Host.follow();
        // The dialog opens at 0 with nothing stored. A rating of 2 opens the feedback mail
        // chooser, finishes the screen and stores 2.
        rate(0, 2);
        assertMailChooser(app.getString(R.string.send_feedback_mailto));
        assertTrue(rateUs.isFinishing());
        assertEquals(2, prefs.getRateUsRating());

        menu(main, R.id.rate_us);
        Host.follow();
        // The second time the dialog starts at the stored 2. A rating of 4 leads to the store page
        // instead and is stored.
        rate(2, 4);
        assertStorePage();
        assertEquals(4, prefs.getRateUsRating());
    }

    @Test
    public void rateUsReminderComesAtTheListedStartsUntilItsRating() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> reminded = new ArrayList<>();
        // This run's start was the first; each later start runs the same checks.
        for (int start = 1; start <= 25; start++) {
            if (start > 1) {
                // Cancelling before each check means a reminder found below was posted by this
                // start.
                notifications.cancelAll();
                StartupCheck.runStartupChecks(app);
            }
            // Each startup check raises the interaction count by one, so it matches the start
            // number.
            assertEquals(start, prefs.getInteractionsCount());
            // The reminder is posted under id 333; null means this start posted none.
            Notification reminder = shadowOf(notifications).getNotification(333);
            if (reminder != null) {
                reminded.add(start);
            }
            // At start 14 the reminder opens rate-us, and a rating of 5 goes to the store page.
            if (start == 14) {
                assertEquals(app.getString(R.string.rate_us_dialog_title), shadowOf(reminder).getContentTitle());
                Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
                Host.launch(RateUsActivity.class, open);
                rate(0, 5);
                assertStorePage();
            }
        }
        // The reminder comes at starts 1, 2, 4, 5, 9 and 14, and never after the rating at 14
        // through start 25.
        assertEquals("[1, 2, 4, 5, 9, 14]", reminded.toString());
    }

    /** Picks a rating in the open rate-us dialog, which starts at the stored one. */
    private static void rate(int shown, int rating) {
        // Gives the dialog time to show before its rating bar is read.
        Host.idle(100);
        RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.rating);
        assertEquals(shown, (int) bar.getRating());
        bar.setRating(rating);
        Host.idle(100);
        // Setting a rating both acts on it and dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertStorePage() {
        // Consumes the next started activity, which must view the app's store page.
        Intent store = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=me.everything.mole", store.getDataString());
    }

    private void assertMailChooser(String mailto) {
        // Consumes the next started activity, which must be a chooser wrapping the mail intent.
        Intent chooser = shadowOf((Application) app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(mailto, mail.getDataString());
    }

    /** Taps a side-menu item: the drawer never finishes opening here, so its menu is invoked as a tap does. */
    private static void menu(MainActivity main, int item) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.navigation);
        // Returns true only if the item had a handler; idle then lets its dialog or activity
        // start.
        assertTrue(navigation.getMenu().performIdentifierAction(item, 0));
        Host.idle(100);
    }

    /**
     * Starts the app from its launcher screen as a registered user the server knows, through the
     * permissions screen (all granted), to the main screen.
     */
    private MainActivity startMain() throws Exception {
        // A phone "1201" plus seven digits from 2000000 to 4999998, e.g. "12012000000", makes a
        // new server user for every run.
        ParseModels.UserObject me = new ParseModels.UserObject("1201" + (2000000 + new Random().nextInt(2999999)), "Me", "female");
        me.save();
        prefs.setUser(me);
        prefs.setShowIntro(false);
        Host.launchRegistered();
        // Follows the entry screen's request to open the main screen.
        return (MainActivity) Host.follow();
    }
}
