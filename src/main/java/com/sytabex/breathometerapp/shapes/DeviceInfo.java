package com.sytabex.breathometerapp.shapes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.apis.DeviceController;

// View is a basic unit of user interface
// A View displays a rectangular area on the screen and is responsible for drawing and event handling.
public class DeviceInfo extends ImageButton {
    //ImageButton is an ImageView that display button behavior states.
    //Unlike Button, this widget does not display a text label by default.
    private Context context;
    private DeviceController deviceController;
    /**
     * The stored device type is selected on the shared controller before anything reads it. Every
     * constructor runs this.
     */
    private void initDeviceInfo(Context ctx) {
        DeviceController.sharedInstance(ctx).selectDevice(DeviceController.currentDeviceType(ctx));
        this.context = ctx;
        this.deviceController = DeviceController.sharedInstance(this.context);
        setImage();
    }

    // Simple constructor to use when creating a view from code.
    public DeviceInfo(final Context ctx) {
        super(ctx);
        initDeviceInfo(ctx);
    }
    //Constructors are called when views are created from a layout file.
    // It is called when a view is being constructed from an XML file, supplying attributes
    // that were specified in the XML file. This version uses a default style of 0, so the only attribute values applied are those in the Context's Theme and the given AttributeSet.
    public DeviceInfo(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);
        initDeviceInfo(ctx);
    }
    //Constructors are called when views are created from a layout file.
    // It is called when a view is being constructed from an XML file, supplying attributes that were specified in the XML file, with the given default style.
    public DeviceInfo(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initDeviceInfo(ctx);
    }
    /**
     * Original and Breeze each get a connected or disconnected icon. Any other type hides the
     * button and keeps the old drawable, and this method never sets it visible again. The icon
     * changes only when this method is called.
     */
    public void setImage() {
        // Zero means no image was chosen, since resource ids are never zero.
        int newImage = 0;

        // Specified Original
        if (DeviceController.currentDeviceType(this.context) == DeviceController.DeviceType.Original) {
            // Original is connected
            if (this.deviceController.isConnected())
                newImage = R.drawable.device_icon_original_connected;
            else
                newImage = R.drawable.device_icon_original_disconnected;
        } else if (DeviceController.currentDeviceType(this.context) == DeviceController.DeviceType.Breeze) {
            // Breeze is connected
            if (this.deviceController.isConnected())
                newImage = R.drawable.device_icon_connected;
                // Breeze is disconnected
            else
                newImage = R.drawable.device_icon_disconnected;
        } else
            this.setVisibility(INVISIBLE);

        // Change device image
        if (newImage != 0)
            this.setImageDrawable(this.getResources().getDrawable(newImage));
    }
}
