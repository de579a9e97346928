package me.everything.mole.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import unnamed.AnalyticsHelper;

/**
 * Forwards the incoming intent, with its extras, action and type, to {@link MainActivity}.
 */
public class SendToMoleActivity extends BaseMoleActivity {

    /**
     * The platform calls this overload only for persistable activities, so the forwarding is done
     * in onStart instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Report to analytics that we have arrived to the activity:
        AnalyticsHelper.getInstance().trackShareWithMole();

        Intent extrasIntent = getIntent();

        Intent startIntent = new Intent(SendToMoleActivity.this,MainActivity.class);
        startIntent.putExtras(extrasIntent);
        startIntent.setAction(extrasIntent.getAction());
        startIntent.setType(extrasIntent.getType());
        // Activities above an existing MainActivity in the task are cleared, rather than another
        // copy being stacked.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(startIntent);
        // Finishing right away leaves no entry for this activity on the back stack.
        finish();
    }
}
