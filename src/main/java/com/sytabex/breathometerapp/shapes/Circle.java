/*
 * A view that paints one filled, semi-transparent circle centred on itself. The constructor stores
 * the default display's pixel size, which onDraw reads for a second, zero-radius circle. Alpha and
 * radius are read on every draw.
 */
package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class Circle extends View {

    private int circleHeight, circleWidth;
    /**
     * Paint alpha runs from 0 (transparent) to 255 (opaque), so 125 is about half opacity.
     */
    private int circleAlpha = 125;
    private int circleRadius = 250;

    public Circle(Context context) {
        super(context);
        setFocusable(true);
        WindowManager w = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Read once here, so later display changes appear only through the setters.
        circleHeight = d.getHeight();
        circleWidth = d.getWidth();

    }


    public int getCircleAlpha() {
        return circleAlpha;
    }

    public void setCircleAlpha(final int alpha) {
        // Nothing here triggers a redraw, so the new alpha shows on the next onDraw.
        this.circleAlpha = alpha;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getCircleHeight() {
        return circleHeight;
    }

    public void setCircleHeight(int circleHeight) {
        this.circleHeight = circleHeight;
    }

    public int getCircleWidth() {
        return circleWidth;
    }

    public void setCircleWidth(int circleWidth) {
        this.circleWidth = circleWidth;
    }

    protected void onDraw(Canvas canvas) {
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(circleAlpha);
        // Integer halves of the view size give the centre; a 1080x1920 view centres at (540, 960).
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, paint);
        canvas.drawCircle(circleWidth / 2, circleHeight / 2, 0, paint);
    }


}
