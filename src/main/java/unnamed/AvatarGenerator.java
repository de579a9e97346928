/*
 * Builds a round-the-text avatar: extractInitials takes up to three word-start characters from a
 * name and upper-cases them, and drawInitialsAvatar fills the caller's bitmap with a solid colour,
 * draws those initials in white centred on it, and wraps that same bitmap in a drawable.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AvatarGenerator {

    private static final Pattern wordPattern = Pattern.compile("\\b\\w");

    public static String extractInitials(String str) {
        StringBuilder initialsBuilder = new StringBuilder();
        Matcher matcher = wordPattern.matcher(str);
        // find() runs before the length check, so scanning stops once three characters are
        // collected; "ann lee smith jones" gives "ALSJ" cut to "ALS".
        while (matcher.find() && initialsBuilder.length() < 3) {
            initialsBuilder.append(matcher.group());
        }
        return initialsBuilder.toString().toUpperCase();
    }

    public static Drawable drawInitialsAvatar(String name, int bgColor, int width, int height,
                                              float textSize, Bitmap bitmap, Resources res) {
        String initials = extractInitials(name);

        // Draw onto the given bitmap
        Canvas canvas = new Canvas(bitmap);

        // Paint background
        Paint p = new Paint();
        p.setColor(bgColor);
        p.setStyle(Paint.Style.FILL);
        canvas.drawPaint(p);

        // Paint name / initials
        p.setColor(Color.WHITE);
        p.setTextSize(textSize);
        p.setTextAlign(Paint.Align.CENTER);
        p.setAntiAlias(true);
        
        float namePaddingLeft = width / 2;
        // ascent is negative and descent positive, so their half-sum is the baseline's offset from
        // the text's visual middle. With height 100, ascent -30 and descent 10, that is 50 - (-10)
        // = 60, so the glyphs sit centred vertically.
        float namePaddingTop = (height / 2) - (int)((p.descent() + p.ascent()) / 2);
        canvas.drawText(initials, namePaddingLeft, namePaddingTop, p);
        return new BitmapDrawable(res, bitmap);
    }
}
