/*
 * Adapter that turns each device row into a list item with two text views, one for the row's label
 * and one for its value.
 */
package com.sytabex.breathometerapp.mydevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;

import java.util.ArrayList;

public class MyDeviceAdapter extends ArrayAdapter<MyDeviceRow>{
	private static final String LOG_TAG = "MyDeviceAdapter";
	private final Context context;
	private final ArrayList<MyDeviceRow> itemsArrayList;
	  
    /**
     * The layout passed to the superclass is not what gets displayed, because getView inflates its
     * own row layout.
     */
    public MyDeviceAdapter(Context context, ArrayList<MyDeviceRow> itemsArrayList) {
    	
        super(context, R.layout.settings_row, itemsArrayList);
 
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }
 
    /**
     * Inflates a new row view on every call instead of reusing convertView; position indexes the
     * same list the adapter was built with.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        // 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.my_device_row, parent, false);
 
        // 3. Get the text and value views
        TextView textView = (TextView) rowView.findViewById(R.id.my_device_text);
        TextView valueView = (TextView) rowView.findViewById(R.id.my_device_right_view);

        // 4. Set the text for textView
        textView.setText(itemsArrayList.get(position).getText());
        valueView.setText(itemsArrayList.get(position).getValue());
        
        // 5. return rowView
        return rowView;
    }
    
}
