/*
 * Draws a circular progress indicator. The constructor reads sizes and colours from XML
 * attributes, with defaults. Each onDraw recomputes the circle from the current size and padding,
 * strokes a full rim, then strokes the bar clockwise from twelve o'clock for progress degrees and
 * centres the text. setProgress and setText request a redraw; the other setters only change
 * fields, so their effect shows at the next draw.
 */
package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.sytabex.breathometerapp.R;

/**
 * A ring with a progress arc (0 to 360 degrees) and a text in its centre.
 */
public class ProgressWheel extends View {

    private int barLength;
    private int barWidth;
    private int rimWidth;
    private int textSize;
    private int barColor;
    private int rimColor;
    private int textColor;
    /**
     * Sweep angle in degrees, kept within 0 to 360 by setProgress; 90 draws a quarter ring.
     */
    private int progress = 0;
    private String text = "";

    /**
     * Allocated once and reconfigured on each draw, so onDraw creates none of these.
     */
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The defaults passed below are raw pixel values, used when an attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
        barLength = a.getDimensionPixelSize(R.styleable.ProgressWheel_barLength, 60);
        barWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_barWidth, 20);
        rimWidth = a.getDimensionPixelSize(R.styleable.ProgressWheel_rimWidth, 20);
        textSize = a.getDimensionPixelSize(R.styleable.ProgressWheel_textSize, 20);
        barColor = a.getColor(R.styleable.ProgressWheel_barColor, Color.WHITE);
        rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, Color.GRAY);
        textColor = a.getColor(R.styleable.ProgressWheel_textColor, Color.BLACK);
        // Checked first so that an absent attribute leaves the empty string instead of the null
        // getString would give.
        if (a.hasValue(R.styleable.ProgressWheel_text)) {
            text = a.getString(R.styleable.ProgressWheel_text);
        }
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so half the wider stroke is inset on each side to keep
        // it unclipped. With both widths at 20, the circle sits 10 px inside the padding.
        float inset = Math.max(barWidth, rimWidth) / 2f;
        circleBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(rimColor);
        rimPaint.setStrokeWidth(rimWidth);
        // A start of 360 equals 0 degrees, three o'clock; the 360 sweep closes the ring whatever
        // the start.
        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(barColor);
        barPaint.setStrokeWidth(barWidth);
        // -90 starts at twelve o'clock and positive sweeps run clockwise, so progress 180 covers
        // the right half.
        canvas.drawArc(circleBounds, -90, progress, false, barPaint);

        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        float x = getWidth() / 2f - textPaint.measureText(text) / 2f;
        // ascent is negative, so subtracting half of descent plus ascent lowers the baseline to
        // centre the glyphs. With ascent -15 and descent 5, y = height/2 + 5.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, x, y, textPaint);
    }

    public void setProgress(int progress) {
        // Clamps the value, so 400 stores 360 and -10 stores 0. postInvalidate can be called from
        // any thread.
        this.progress = Math.max(0, Math.min(360, progress));
        postInvalidate();
    }

    public void setText(String text) {
        this.text = text;
        postInvalidate();
    }

    public int getBarLength() {
        return barLength;
    }

    /**
     * This and the setters below do not invalidate, so the view needs a redraw to show the change.
     */
    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
