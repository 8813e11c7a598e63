/*
 * Draws one point of a result graph: a CircleWithText placed at a height that grows with the
 * current measurement, with a shaded polygon behind it whose edges meet the neighbouring points.
 * onLayout stores the layout height, then labels, colours and positions the circle. onDraw reuses
 * that height through normalizeValue, so current must be set before layout, while previous and
 * next are optional and fall back to current. Tapping the circle alternates between the scale-up
 * and scale-down animations.
 */
package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.models.Measurement;
import com.sytabex.breathometerapp.utils.FormatResult;

public class GraphEntity extends ViewGroup {

    static final String LOG_TAG = "GraphEntity";
    private CircleWithText circleWithText;

    private final int OUTER_RADIUS = 60;
    /**
     * SIZE_OFFSET is the circle's diameter in pixels and the height of the box the circle is laid
     * out in.
     */
    private final int SIZE_OFFSET = 2 * OUTER_RADIUS;
    Context context;
    Measurement current;
    Measurement previous;
    Measurement next;
    public int layoutHeight;
    /**
     * Records which animation ran last, so each tap plays the opposite one.
     */
    private boolean scaledUp;

    public GraphEntity(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);

        circleWithText = new CircleWithText(context);
        circleWithText.setInnerRadius(45);
        circleWithText.setOuterRadius(OUTER_RADIUS);
        circleWithText.setOuterAlpha(255);
        circleWithText.setTextSize(10);
        this.addView(circleWithText);
        final Animation scaleUpAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up);
        final Animation scaleDownAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_down);
        circleWithText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (scaledUp) {
                    circleWithText.startAnimation(scaleDownAnimation);
                } else {
                    circleWithText.startAnimation(scaleUpAnimation);
                }
                scaledUp = !scaledUp;
            }
        });
    }

    public Measurement getCurrent() {
        return current;
    }

    public void setCurrent(Measurement current) {
        this.current = current;
    }

    public Measurement getPrevious() {
        return previous;
    }

    public void setPrevious(Measurement previous) {
        this.previous = previous;
    }

    public Measurement getNext() {
        return next;
    }

    public void setNext(Measurement next) {
        this.next = next;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        this.layoutHeight = layoutHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Saved for normalizeValue, which onDraw also calls, so the vertical mapping depends on
        // this layout pass having run.
        this.setLayoutHeight(b - t);
        float resultValue = getResult(current);
        String result = FormatResult.displayValueFormatted(resultValue,current.device_type);
        circleWithText.setText(Html.fromHtml(result));
        circleWithText.setColorAccordingToBAC(resultValue);
        float normalizedPadding = this.normalizeValue(resultValue);
        int paddingBottom = Math.round(normalizedPadding);
        // The circle gets the full width and a box SIZE_OFFSET tall whose bottom sits
        // paddingBottom pixels above the view's bottom, so larger results sit higher.
        circleWithText.layout(0, this.getHeight() - paddingBottom - SIZE_OFFSET , r - l, this.getHeight() - paddingBottom);
    }

    private float getResult(Measurement measurement) {
        float resultValue;
        // A non-empty value_displayed takes priority over value and is parsed as a float, which
        // throws NumberFormatException if it is not numeric. The result is then passed through
        // FormatResult.boundTheResults with the device type.
        if (measurement.value_displayed != null && measurement.value_displayed.compareTo("") != 0)
            resultValue = Float.valueOf(measurement.value_displayed);
        else
            resultValue = measurement.value;
       return FormatResult.boundTheResults(resultValue,measurement.device_type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas c) {
        int startingPaddingAverage, endingPaddingAverage;

        int startingPadding = Math.round(normalizeValue(getResult(current)));
        // Averaging the box's top and bottom gives the y of the circle's centre, height − padding
        // − 60; with height 600 and padding 210 that is (270 + 390) / 2 = 330.
        startingPaddingAverage = -SIZE_OFFSET + this.getHeight() - startingPadding;
        endingPaddingAverage = this.getHeight() - startingPadding;
        startingPadding = (startingPaddingAverage + endingPaddingAverage) / 2;

        int startingPaddingNext;
        if (next != null) {


            startingPaddingNext = Math.round(normalizeValue(getResult(next)));
            startingPaddingAverage = -SIZE_OFFSET + this.getHeight() - startingPaddingNext;
            endingPaddingAverage = this.getHeight() - startingPaddingNext;
            startingPaddingNext = (startingPaddingAverage + endingPaddingAverage) / 2;
        } else {
            // Without a neighbour, the edge takes the current centre, so that side of the
            // polygon's top is level.
            startingPaddingNext = startingPadding;
        }

        int startingPaddingPrevious;
        if (previous != null) {
            startingPaddingPrevious = Math.round(normalizeValue(getResult(previous)));
            startingPaddingAverage = -SIZE_OFFSET + this.getHeight() - startingPaddingPrevious;
            endingPaddingAverage = this.getHeight() - startingPaddingPrevious;
            startingPaddingPrevious = (startingPaddingAverage + endingPaddingAverage) / 2;
        } else {
            startingPaddingPrevious = startingPadding;
        }
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        final int startColor = Color.parseColor("#FF000000");
        final int endColor = Color.parseColor("#00000000");
        // Vertical gradient from opaque black at the top to transparent black at the view height.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), startColor, endColor, Shader.TileMode.MIRROR));

        Point start1 = new Point();
        start1.x = 0;
        start1.y = this.getHeight();

        Point controlPoint1 = new Point();
        controlPoint1.x = 0;
        // The next point's centre is averaged in on the left edge and the previous point's on the
        // right, so each edge lands halfway between this centre and its neighbour's.
        controlPoint1.y = (startingPadding + startingPaddingNext) / 2;

        Point controlPoint2 = new Point();
        controlPoint2.x = this.getWidth() / 2;
        controlPoint2.y = startingPadding;

        Point controlPoint3 = new Point();
        controlPoint3.x = this.getWidth();
        controlPoint3.y = (startingPadding + startingPaddingPrevious) / 2;

        Point end1 = new Point();
        end1.x = this.getWidth();
        end1.y = this.getHeight();

        Path path = new Path();
        // The outline runs from bottom-left up the left edge, to the peak at this point's centre,
        // down to the right edge and on to bottom-right, then closes into a filled shape under the
        // graph line.
        path.moveTo(start1.x, start1.y);
        path.lineTo(controlPoint1.x, controlPoint1.y);
        path.lineTo(controlPoint2.x, controlPoint2.y);
        path.lineTo(controlPoint3.x, controlPoint3.y);
        path.lineTo(end1.x, end1.y);
        path.lineTo(start1.x, start1.y);
        path.close();
        c.drawPath(path, paint);
    }


    private float normalizeValue(float value) {
        float rangedValue;
        int layoutH = getLayoutHeight();
        int paddingTop = 250;
        int paddingBottom = 70;
        float minValue = 0f;
        float maxValue = .250f;
        // Maps results from 0 to 0.25 linearly onto 70 to (layout height − 250) pixels: with
        // height 600, 0.125 gives 0.5 × 280 + 70 = 210. Values outside 0 to 0.25 extrapolate
        // beyond that pixel range.
        rangedValue = mapValueByRanges(value, minValue, maxValue, paddingBottom,
                layoutH - paddingTop);
        return rangedValue;
    }

    private float mapValueByRanges(float value, float inMin, float inMax, float outMin, float outMax){
        return ((value - inMin) / (inMax - inMin)) *(outMax - outMin) + outMin;
    }
}
