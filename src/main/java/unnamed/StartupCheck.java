package unnamed;

import android.content.Context;

public class StartupCheck {

    public static void runStartupChecks(Context ctx) {

        PreferencesManager pf = PreferencesManager.getInstance(ctx);
        // Incremented before it is read, so the first run counts as 1.
        pf.incrementInteractionsCount();
        if (pf.shouldShowRateUs()) {
            int interactions = pf.getInteractionsCount();
            // Only these counts show the reminder; from 22 onward it is never shown here.
            if (interactions == 1 || interactions == 2 || interactions == 4 || interactions == 5 || interactions == 9 || interactions == 14 || interactions == 21) {
                AnalyticsHelper.getInstance().trackRateUpReminder(interactions);
                NotificationHelper.showRateUsNotification(ctx);
            }
        }
    }
}
