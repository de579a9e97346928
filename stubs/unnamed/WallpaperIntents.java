/*
 * Stand-in for an app-invite service's intent builder, which no public repository serves. The
 * invite becomes a plain share intent carrying the texts, and the picked targets are read back from
 * the result.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

public class WallpaperIntents {

    /**
     * Result extra holding the String[] of picked targets.
     */
    public static final String EXTRA_PICKED_TARGETS = "unnamed.extra.PICKED_TARGETS";

    /**
     * @return the picked targets, or null when the invite was not sent or picked none
     */
    public static String[] getPickedTargets(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        String[] targets = data.getStringArrayExtra(EXTRA_PICKED_TARGETS);
        return (targets == null || targets.length == 0) ? null : targets;
    }

    public static class Builder {

        private final String title;
        private String message;
        private String callToAction;

        public Builder(String title) {
            this.title = title;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setCallToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        /**
         * The option only concerns the invite service, so the share intent ignores it.
         */
        public Builder setOption(int option) {
            return this;
        }

        /**
         * A text share with the title as subject and the title, message and call to action as its
         * lines.
         */
        public Intent build() {
            StringBuilder text = new StringBuilder(title);
            if (message != null) {
                text.append("\n").append(message);
            }
            if (callToAction != null) {
                text.append("\n").append(callToAction);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, text.toString());
            return intent;
        }
    }
}
