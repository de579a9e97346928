/*
 * Draws an outline around the text. onDraw strokes the text with a separate paint that copies the
 * view's size, typeface, flags and alpha, then lets TextView draw the normal fill on top. Stroke
 * colour and width come only from the setters and start at 0.
 */
package me.everything.mole.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

    private int strokeColor;
    private int strokeWidth;
    private TextPaint paint;

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context) {
        super(context);
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    @Override
    protected boolean onSetAlpha(int alpha) {
        // The view does not apply alpha itself
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke paint is created once and reused, but refreshed from the view paint on each
        // draw, so changes to text size or typeface are followed.
        if (paint == null) {
            paint = new TextPaint();
        }
        TextPaint viewPaint = getPaint();

        paint.setTextSize(viewPaint.getTextSize());
        paint.setTypeface(viewPaint.getTypeface());
        paint.setFlags(viewPaint.getFlags());

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        // After setColor, which would otherwise replace the copied alpha.
        paint.setAlpha(viewPaint.getAlpha());
        paint.setStrokeWidth(strokeWidth);
        String text = getText().toString();
        // Centred on the full view width and placed on the TextView's baseline; for example, a
        // width of 200 and text 120 wide gives x = 40.
        float x = (getWidth() - paint.measureText(text)) / 2f;
        float y = getBaseline();
        canvas.drawText(text, x, y, paint);
        // Drawing super last puts the fill over the inner half of the stroke.
        super.onDraw(canvas);
    }
}
