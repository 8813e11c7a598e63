/*
 * Draws a ring of eight circles around the view centre and animates it: each onDraw advances a
 * counter that picks the highlighted dots, then posts a runnable to the shared Handler that
 * invalidates the view, which triggers the next onDraw. The loop continues while the view is
 * attached, and onDetachedFromWindow removes the pending runnables so no more redraws are queued.
 */
package com.sytabex.breathometerapp.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * custom view which shows a loading like rotating circle
 */
public class LoadingView extends View {

    /**
     * Delay in milliseconds between frames, not a count of frames per second.
     */
    private final int FRAME_RATE = 100;


    int createTimeout = 500;

    private Runnable loading = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(loading, createTimeout);
        }
    };

    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };
    /**
     * Dot radius and ring radius are passed to the canvas as raw pixel values.
     */
    private final int radius = 25;
    private final int distance = 200;
    private int first = 0;
    private int dotCount = 8;
    float screenDensity;
    Paint paint = new Paint();
    private Handler handler = new Handler();

    public LoadingView(Context context) {
        super(context);
    }

    @TargetApi(11)
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenDensity = displayMetrics.density;

        handler.postDelayed(loading, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        canvas.drawARGB(0, 0, 0, 0);
        for (int i = 0; i < dotCount; i++) {
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            // Reset on every pass because the previous dot may have left the alpha at half.
            paint.setAlpha(0xFF);
            paint.setStrokeWidth(5);

            // The angle step is 2π/8, so i=0 sits 200 px below the centre (sin 0, cos 1) and i=2
            // sits 200 px to the right (sin 1, cos 0).
            float x = (float) cx + (float) (distance * Math.sin(i * 2 * Math.PI / dotCount));
            float y = (float) cy + (float) (distance * Math.cos(i * 2 * Math.PI / dotCount));


            // With first=10 the head is 10%8=2: dots 2 and 3 are solid, dots 1 and 4 are
            // half-transparent fills, and the rest stay as outlines.
            if (first % dotCount == i) {
                paint.setStyle(Paint.Style.FILL);
            } else if (first % dotCount == i - 1) {
                paint.setStyle(Paint.Style.FILL);
            } else if (first % dotCount == i - 2) {

                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(0x7D);
            } else if (first % dotCount == i + 1) {

                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(0x7D);
            }
            canvas.drawCircle(x, y, radius, paint);

        }
        first++;

        handler.postDelayed(refresh, FRAME_RATE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(loading);
        handler.removeCallbacks(refresh);
    }


}
