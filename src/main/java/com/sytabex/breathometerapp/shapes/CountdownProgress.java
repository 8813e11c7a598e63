/*
 * Turns the ProgressWheel base into a countdown in seconds: the sweep grows from 0 to 360 as time
 * passes, while the centre text shows the whole seconds left. The constructor fills in fixed
 * defaults for any wheel attribute the XML leaves unset. startCountdown creates a fresh inner
 * CountDownTimer and resets the wheel, and that timer's ticks and finish drive setProgress,
 * setText and the optional completion callback.
 */
package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.sytabex.breathometerapp.R;

public class CountdownProgress extends ProgressWheel {

    public interface IOnCountdownComplete {
        public void onCountdownComplete();
    }

    private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private static final int DEFAULT_RIM_COLOR = Color.parseColor("#DD1C5D85");
    private static final int DEFAULT_BAR_COLOR = Color.parseColor("#FFFFFF");
    private static final String DEFAULT_TEXT_SIZE = "34sp";
    private static final String DEFAULT_BAR_LENGTH = "60dp";
    private static final String DEFAULT_RIM_WIDTH = "10dp";
    private static final String DEFAULT_BAR_WIDTH = "10dp";

    private static final long REFRESH_INTERVAL = 50;

    private ProgressCountdownTimer mTimer = null;
    private IOnCountdownComplete mFinishedCb = null;

    public CountdownProgress(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // The attributes are read only to test which ones were given. Those present are left to
        // the base class; absent ones get the defaults below, with dimension strings passed
        // through DimensionConverter along with the display metrics.
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);

        if (!typedArray.hasValue(R.styleable.ProgressWheel_textColor))
            setTextColor(DEFAULT_TEXT_COLOR);

        if (!typedArray.hasValue(R.styleable.ProgressWheel_textSize))
            setTextSize(DimensionConverter.stringToDimensionPixelSize(DEFAULT_TEXT_SIZE, getResources().getDisplayMetrics()));

        if (!typedArray.hasValue(R.styleable.ProgressWheel_rimColor))
            setRimColor(DEFAULT_RIM_COLOR);

        if (!typedArray.hasValue(R.styleable.ProgressWheel_barLength))
            setBarLength(DimensionConverter.stringToDimensionPixelSize(DEFAULT_BAR_LENGTH, getResources().getDisplayMetrics()));

        if (!typedArray.hasValue(R.styleable.ProgressWheel_barColor))
            setBarColor(DEFAULT_BAR_COLOR);

        if (!typedArray.hasValue(R.styleable.ProgressWheel_barWidth))
            setBarWidth(DimensionConverter.stringToDimensionPixelSize(DEFAULT_BAR_WIDTH, getResources().getDisplayMetrics()));

        if (!typedArray.hasValue(R.styleable.ProgressWheel_rimWidth))
            setRimWidth(DimensionConverter.stringToDimensionPixelSize(DEFAULT_RIM_WIDTH, getResources().getDisplayMetrics()));

        typedArray.recycle();
    }

    public void startCountdown(int seconds) {
        startCountdown(seconds, null);
    }

    public void startCountdown(int seconds, IOnCountdownComplete cb) {
        // Cancelling any earlier timer keeps a single countdown running and stops a stale one from
        // calling the new callback.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mFinishedCb = cb;
        // Seconds become milliseconds here, and ticks arrive about every 50 ms.
        mTimer = new ProgressCountdownTimer(seconds * 1000, REFRESH_INTERVAL);
        // The wheel and text are reset before the start, so they show an empty sweep and the full
        // seconds until the first tick arrives.
        setProgress(0);
        setText(String.valueOf(seconds));
        mTimer.start();
    }

    public void stopCountdown() {
        mTimer.cancel();
    }

    /**
     * Resize by passing a scaling factor.
     *
     * @param scale factor by which to resize the view
     */
    public void scale(float scale) {
        // Needs the view to already have layout params. Each size is multiplied and truncated to
        // int, so a width of 200 at scale 1.5 becomes 300.
        final ViewGroup.LayoutParams params = getLayoutParams();
        params.height *= scale;
        params.width *= scale;

        setBarLength((int) (getBarLength() * scale));
        setBarWidth((int) (getBarWidth() * scale));
        setRimWidth((int) (getRimWidth() * scale));
        setTextSize((int) (getTextSize() * scale));

        setLayoutParams(params);
    }

    private class ProgressCountdownTimer extends CountDownTimer {

        private long mTotalMillis;

        public ProgressCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mTotalMillis = millisInFuture;
        }

        @Override
        public void onTick(long msUntilFinished) {
            int timeLeftMs = (int) msUntilFinished;
            // Progress is the elapsed fraction of the total times 360 degrees: with 5000 ms total
            // and 3750 ms left, 1250/5000*360 = 90.
            int progress = (int) (((float) (mTotalMillis - timeLeftMs)) / mTotalMillis * 360f);
            setProgress(progress);
            // Integer division truncates, so 3750 ms left shows 3.
            setText(String.valueOf(msUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Forces a full sweep, since the last tick can land short of 360; the callback runs
            // only if one was passed to startCountdown.
            setProgress(360);
            if (mFinishedCb != null) {
                mFinishedCb.onCountdownComplete();
            }
        }
    }
}
