/*
 * Animates translucent circles rising from below the view and drifting off the top. Two loops
 * share one Handler and the bubbles map. addBubble adds a random bubble every createTimeout ms
 * while running and below maximumDesnity. onDraw draws every bubble, moves it up by its velocity,
 * drops those fully above the top, and posts refresh to redraw after FRAME_RATE ms, so drawing
 * keeps going once the view is first drawn.
 */
package com.sytabex.breathometerapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.sytabex.breathometerapp.models.Bubble;

import java.util.HashMap;
import java.util.Iterator;

public class BubblesView extends View {

    /**
     * Maps each bubble to its current centre in pixels; the Point is moved in place every frame.
     */
    HashMap<Bubble, Point> bubbles;
    float screenDensity;
    Paint paint;
    /**
     * Milliseconds between attempts to add a bubble.
     */
    int createTimeout;
    int maximumDesnity = 15;
    /**
     * A delay in milliseconds, not a rate: 25 ms between frames is about 40 frames per second at
     * most.
     */
    private final int FRAME_RATE = 25;
    private Handler handler;
    private boolean runBubbles = true;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BubblesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        handler = new Handler();
        createTimeout = 500;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenDensity = displayMetrics.density;
        bubbles = new HashMap<Bubble, Point>();
    }

    public BubblesView(Context context) {
        super(context);
        paint = new Paint();
        handler = new Handler();
        createTimeout = 500;
        bubbles = new HashMap<Bubble, Point>();
    }

    /**
     * Inclusive at both ends: Math.random() is in [0,1), so scaling by (Max - Min + 1) and
     * truncating gives 0..Max-Min; for (4,8) the results are 4 to 8.
     */
    private int randomInRange(int Min, int Max) {
        return Min + (int) (Math.random() * ((Max - Min) + 1));
    }

    private void createBubble(){

        Bubble bubble = new Bubble();
        // Opacity is 0.4 to 0.8 in steps of 0.1; it becomes the alpha, e.g. 0.6 gives
        // (int)(0.6*255) = 153.
        bubble.opacity = ((float)randomInRange(4,8))/10.0f;
        bubble.radius = randomInRange(50,125);
        bubble.velocity = randomInRange(7, 10);
        bubble.color = Color.argb((int)(bubble.opacity*255),75,191,230);
        int typeInt = randomInRange(0,2);
        switch(typeInt){
            case 0:
                bubble.type = Bubble.BubbleType.FILL;
                break;
            case 1:
                bubble.type = Bubble.BubbleType.STROKE;
                break;
            case 2:
                bubble.type = Bubble.BubbleType.FILL_AND_STROKE;
                break;
            default:
                bubble.type = Bubble.BubbleType.FILL;
                break;
        }
        // Starting one radius below the bottom edge keeps a new bubble hidden until it rises; x is
        // anywhere from 0 to the width inclusive.
        Point point = new Point(randomInRange(0, getWidth()), getHeight() + bubble.radius);
        bubbles.put(bubble, point);

    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);

        // clear last bubbles
        c.drawARGB(0, 0, 0, 0);

        // draw each new bubble
        HashMap<Bubble, Point> bubbleCopy = (HashMap<Bubble, Point>)bubbles.clone();
        // Iterating over a clone lets the loop remove bubbles from the live map without a
        // ConcurrentModificationException.
        Iterator<Bubble> it = bubbleCopy.keySet().iterator();
        while(it.hasNext()){
            Bubble bubble = it.next();
            Point center = bubbles.get(bubble);
            paint.setColor(bubble.color);
            switch(bubble.type){
                case FILL:
                    paint.setStyle(Paint.Style.FILL);
                    break;
                case STROKE:
                    paint.setStyle(Paint.Style.STROKE);
                    break;
                case FILL_AND_STROKE:
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    break;
                default:
                    paint.setStyle(Paint.Style.FILL);
                    break;
            }
            c.drawCircle(center.x, center.y, bubble.radius, paint);
            // A bubble is dropped only when its bottom edge is above the top: with radius 100 this
            // means a centre y below -100.
            if((center.y + bubble.radius) < 0){
                // the bubble is off screen so remove
                bubbles.remove(bubble);
            } else {
                // With velocity 7 to 10 px per frame and a 25 ms frame delay, bubbles rise at
                // roughly 280 to 400 px per second.
                center.y = (center.y - bubble.velocity);
                bubbles.put(bubble, center);
            }
        }

        // draw at frame rate
        this.handler.postDelayed(this.refresh, FRAME_RATE);
    }

    private Runnable addBubble = new Runnable() {
        @Override
        public void run() {
            // When stopped, no new bubbles are created, but existing ones keep rising and the loop
            // keeps rescheduling itself.
            if(runBubbles && bubbles.size() < maximumDesnity){
                createBubble();
            }
            BubblesView.this.handler.postDelayed(BubblesView.this.addBubble, createTimeout);
        }
    };

    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            BubblesView.this.invalidate();
        }
    };

    public void startBubbles(){
        runBubbles = true;
        // Removing any pending addBubble first keeps repeated starts from running two loops and
        // doubling the creation rate.
        handler.removeCallbacks(addBubble);
        handler.post(addBubble);
    }

    public void stopBubbles(){
        // Only halts creation; scheduled callbacks and redrawing continue.
        runBubbles = false;
    }

}
