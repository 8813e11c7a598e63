/*
 * Plain data holder for one bubble: size, speed, color, opacity and drawing style.
 */
package com.sytabex.breathometerapp.models;

public class Bubble {
    public int radius;
    public int velocity;
    public int color;//color code
    public float opacity;
    public BubbleType type;

    public enum BubbleType {
        STROKE, FILL_AND_STROKE, FILL
    }

}
