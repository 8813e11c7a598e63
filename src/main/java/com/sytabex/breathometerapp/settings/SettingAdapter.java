/*
 * Adapter for the settings list, inflating one settings_row per position with the row's text. Rows
 * whose right view type is VERSION get their right-hand view replaced by a text view showing the
 * app's version name and become non-clickable. Other types keep the right view that the layout
 * defines.
 */
package com.sytabex.breathometerapp.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;

import java.util.ArrayList;

public class SettingAdapter extends ArrayAdapter<SettingRow> {

    private static final String LOG_TAG = "SettingAdapter";
    private final Context context;
    /**
     * The same list handed to ArrayAdapter; getView reads rows from it by position.
     */
    private final ArrayList<SettingRow> itemsArrayList;

    public SettingAdapter(Context context, ArrayList<SettingRow> itemsArrayList) {
        super(context, R.layout.settings_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    /**
     * Inflates a new row on every call instead of reusing convertView, so changes made by
     * setVersion never carry over to other rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.settings_row, parent, false);

        // 3. Get the text view from the rowView
        TextView text = (TextView) rowView.findViewById(R.id.setting_text);

        // 4. Set the text for textView
        text.setText(itemsArrayList.get(position).getText());

        // Only VERSION changes the row; any other type falls through with the layout's default
        // right view.
        switch (itemsArrayList.get(position).getRightViewType()) {
            case VERSION:
                setVersion(rowView);
                break;
        }

        return rowView;
    }

    /**
     * Adds the version label in place of setting_right_view, aligned to the right with 15 pixels
     * of vertical margin and padding.
     */
    private void setVersion(View rowView) {
        TextView textView = new TextView(context);

        try {
            // If the package cannot be found, the label is still added but with no text.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            textView.setText(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {

        }

        textView.setPadding(0, 15, 0, 15);
        textView.setTextAppearance(context, R.style.whiteText);

        RelativeLayout rl = (RelativeLayout) rowView.findViewById(R.id.setting_layout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        rl.removeView(rowView.findViewById(R.id.setting_right_view));

        // -1 is the value RelativeLayout uses for true on verb rules such as ALIGN_PARENT_RIGHT.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        params.topMargin = 15;
        params.bottomMargin = 15;
        rl.addView(textView, params);
        // Disabling the row and clearing its listener keeps the version row from reacting to taps.
        rowView.setEnabled(false);
        rowView.setOnClickListener(null);
    }
}
