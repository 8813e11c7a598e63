/*
 * Draws one or two filled circles centred in a frame layout, each shaded by a vertical two-colour
 * gradient, with a text view from an inflated layout laid over them. Radii, alphas and gradient
 * colours come from XML attributes or fixed defaults set in the constructors. onDraw reads these
 * fields on every pass, so the setters take effect at the next draw. onMeasure sizes the view from
 * the outer radius, and setColorAccordingToBAC picks the outer gradient from a numeric result
 * band.
 */
package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;

public class CircleWithText extends FrameLayout {

    private static final String LOG_TAG = "CIRCLE_WITH_TEXT";

    // Attributes
    String text;
    /**
     * The one-argument constructor never assigns the alphas, so they keep these initial values of
     * 125; the XML constructor overwrites them with the attribute or the same default.
     */
    private int outerAlpha = 125;
    /**
     * Radii are pixel values passed straight to drawCircle; an inner radius of zero or less means
     * only the outer circle is drawn.
     */
    private int outerRadius;
    private int outerCircleColorTopColor;
    private int outerCircleColorBottomColor;
    private int innerRadius;
    private int innerAlpha = 125;
    private int innerCircleColorTopColor;
    private int innerCircleColorBottomColor;


    Paint paintColorStyle;
    Paint paintTextStyle;
    private TextView textView;
    Context mcontext;


    public CircleWithText(Context context, AttributeSet attrs) {

        super(context, attrs);
        // A FrameLayout skips onDraw by default, and clearing this flag is what makes the circles
        // appear.
        setWillNotDraw(false);
        mcontext = context;

        // Initialize the two Paint objects
        paintColorStyle = new Paint();
        paintTextStyle = new Paint();

        // Get the attribute values set in xml

        final TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.CircleWithText,
                0, 0);

        // Each attribute is read with a fallback, so an absent one keeps the listed default;
        // centerText has no fallback and is null when unset.
        try {
            text = a.getString(R.styleable.CircleWithText_centerText);
            this.outerRadius = a.getInteger(R.styleable.CircleWithText_outerRadius, 100);
            this.innerRadius = a.getInteger(R.styleable.CircleWithText_innerRadius, 0);
            this.outerAlpha = a.getInteger(R.styleable.CircleWithText_outerAlpha, 125);
            this.innerAlpha = a.getInteger(R.styleable.CircleWithText_innerAlpha, 125);
            this.outerCircleColorTopColor = a.getInteger(R.styleable.CircleWithText_outerCircleColorTopColor, 0xFF444444);
            this.outerCircleColorBottomColor = a.getInteger(R.styleable.CircleWithText_outerCircleColorBottomColor, 0xFF444444);
            this.innerCircleColorTopColor = a.getInteger(R.styleable.CircleWithText_innerCircleColorTopColor, 0xFF444444);
            this.innerCircleColorBottomColor = a.getInteger(R.styleable.CircleWithText_innerCircleColorBottomColor,0xFF444444);
        } finally {
            // Recycling in finally returns the typed array even if a read throws.
            a.recycle();
        }

        // Inflate the layout to get a reference to the views
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is true, the layout's views become children of this frame; the next
        // line relies on the first child being a TextView.
        inflater.inflate(R.layout.view_circle_with_text, this, true);
        this.textView = (TextView) this.getChildAt(0);
        textView.setText(text);
    }

    public CircleWithText(Context context) {

        super(context);
        setWillNotDraw(false);
        mcontext = context;

        // Initialize the two Paint objects
        paintColorStyle = new Paint();
        paintTextStyle = new Paint();
        // Instances created from code start with the text ".012", the same grey gradients as the
        // XML path, and no inner circle.
        this.text = ".012";
        this.outerRadius = 100;
        this.innerRadius = 0;
        this.outerCircleColorTopColor = 0xFF444444;
        this.outerCircleColorBottomColor = 0xFF444444;
        this.innerCircleColorTopColor = 0xFF444444;
        this.innerCircleColorBottomColor = 0xFF444444;

        // Inflate the layout to get a reference to the views
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_circle_with_text, this, true);
        this.textView = (TextView) this.getChildAt(0);
        textView.setText(text);
    }

    public void setTextSize(float dimension) {
        // TextView.setTextSize(float) takes the number in scaled pixels (sp).
        this.textView.setTextSize(dimension);
    }


    @Override
    protected void onDraw(Canvas c) {


        // Set color gradient using our circle color and the start and end radii
        paintColorStyle.setShader(
                new LinearGradient(0, 0, 0, getHeight(),
                        outerCircleColorTopColor,
                        outerCircleColorBottomColor,
                        Shader.TileMode.MIRROR));
        paintColorStyle.setStyle(Paint.Style.FILL);
        paintColorStyle.setAntiAlias(true);
        // Setting the alpha after the shader keeps the gradient colours but scales their opacity
        // by outerAlpha/255.
        paintColorStyle.setAlpha(this.outerAlpha);

        // The centre comes from the canvas size, so both circles share the middle of the view.
        int cx = c.getWidth() / 2;
        int cy = c.getHeight() / 2;
        c.drawCircle(cx, cy, this.outerRadius, paintColorStyle);

        // The inner circle is painted over the outer one with its own gradient and alpha, so a
        // translucent inner circle blends with the outer colour beneath.
        if(this.innerRadius > 0){
            paintColorStyle.setShader(
                    new LinearGradient(0, 0, 0, getHeight(),
                            innerCircleColorTopColor,
                            innerCircleColorBottomColor,
                            Shader.TileMode.MIRROR));
            paintColorStyle.setStyle(Paint.Style.FILL);
            paintColorStyle.setAntiAlias(true);
            paintColorStyle.setAlpha(this.innerAlpha);

            c.drawCircle(cx, cy, this.innerRadius, paintColorStyle);
        }


    }

    /**
     * Passes the new size on to the text view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // The new width and height are passed directly to the text view's measure call.
        this.textView.measure(w, h);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure measures the child text view first; the setMeasuredDimension call at the
        // end then replaces this view's own size with one based on the outer radius.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With outerRadius 100 the desired size is 200: an AT_MOST limit of 150 gives 150, an
        // EXACTLY spec of 300 gives 300, and UNSPECIFIED gives 200.
        int desiredWidth = outerRadius * 2;
        int desiredHeight = outerRadius * 2;

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        int width;
        if (widthMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        int height;
        if (heightMode == View.MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == View.MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }


    public void setText(CharSequence text) {
        // Changes only the shown text; the text field set in the constructors keeps its first
        // value.
        textView.setText(text);

    }

    public int getOuterRadius() {
        return outerRadius;
    }

    public void setOuterRadius(int outerRadius) {
        // Like the other setters, this only stores the value, which is used at the next measure or
        // draw pass.
        this.outerRadius = outerRadius;
    }

    public int getOuterAlpha() {
        return outerAlpha;
    }

    public void setOuterAlpha(int outerAlpha) {
        this.outerAlpha = outerAlpha;
    }

    public int getOuterCircleColorTopColor() {
        return outerCircleColorTopColor;
    }

    public void setOuterCircleColorTopColor(int outerCircleColor) {
        this.outerCircleColorTopColor = outerCircleColor;
    }

    public int getOuterCircleColorBottomColor() {
        return outerCircleColorBottomColor;
    }

    public void setOuterCircleColorBottomColor(int outerCircleColor) {
        this.outerCircleColorBottomColor = outerCircleColor;
    }

    public int getInnerRadius() {
        return innerRadius;
    }

    public void setInnerRadius(int innerRadius) {
        this.innerRadius = innerRadius;
    }

    public int getInnerCircleColorTopColor() {
        return innerCircleColorTopColor;
    }

    public void setInnerCircleColorTopColor(int innerCircleColor) {
        this.innerCircleColorTopColor = innerCircleColor;
    }

    public int getInnerCircleColorBottomColor() {
        return innerCircleColorBottomColor;
    }

    public void setInnerCircleColorBottomColor(int innerCircleColor) {
        this.innerCircleColorBottomColor = innerCircleColor;
    }

    public void setColorAccordingToBAC(float resultValue) {
        // Bands: exactly 0 gives green, anything below 0.04 (negatives included) gives yellow,
        // below 0.08 gives orange, and everything else, NaN included, gives red. For example, 0.05
        // fails the first two tests and lands in orange. Only the outer gradient changes.
        if (resultValue == 0){ // green
            // Top Color: rgb(30,186,96)
            //Bottom Color: rgb(44,187,173)
            this.setOuterCircleColorTopColor(Color.rgb(30, 186, 96));
            this.setOuterCircleColorBottomColor(Color.rgb(44, 187, 173));
        }
        else if(resultValue < .04){ // yellow
            // Top Color: rgb(253,210,8)
            //Bottom Color: rgb(85,177,73)
            this.setOuterCircleColorTopColor(Color.rgb(253, 210, 8));
            this.setOuterCircleColorBottomColor(Color.rgb(85, 177, 73));
        }
        else if(resultValue < .08){ // orange
            // Top Color: rgb(241,102,37)
            //Bottom Color: rgb(247,163,30)
            this.setOuterCircleColorTopColor(Color.rgb(241, 102, 37));
            this.setOuterCircleColorBottomColor(Color.rgb(247, 163, 30));
        }
        else{ // red
            //Top Color:rgb(235,102,68)
            //Bottom Color: rgb(239,81,49)
            this.setOuterCircleColorTopColor(Color.rgb(235, 102, 68));
            this.setOuterCircleColorBottomColor(Color.rgb(239, 81, 49));
        }
    }
}
