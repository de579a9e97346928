/*
 * Adds a contact for a person the user tapped in a notification, taking the phone and name from
 * the launch intent's extras. It then records the action in analytics, clears that notification
 * and closes the screen.
 */
package me.everything.mole.ui.activities;

import android.os.Bundle;

import unnamed.AnalyticsHelper;
import unnamed.IntentUtils;
import unnamed.NotificationHelper;
import unnamed.StringUtils;

/**
 * Activity used to add a non-mole contact that the user clicked on from the notification.
 */
public class AddToContactsActivity extends BaseMoleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        // When the extras are null or empty, none of the steps below run.
        if (extras != null && !extras.isEmpty()) {
            String phone = extras.getString("me.everything.mole.non_moler_phone");
            String name = extras.getString("me.everything.mole.non_moler_name");

            // A blank phone skips only the contact insert; the analytics, the notification cancel
            // and finish() still run, and a null name is passed through unchanged.
            if (!StringUtils.isEmpty(phone)) {
                IntentUtils.insertContact(this, name, phone);
            }

            AnalyticsHelper.getInstance().trackAddToContacts("notification");
            NotificationHelper.cancelNonMolerNotification(this);
            finish();
        }
    }
}
