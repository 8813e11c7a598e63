/*
 * Turns a list of wrapped businesses into list rows, each showing the name, a call button and a
 * five-star strip. The same list is given to the base ArrayAdapter and kept here, and getView
 * reads the business at the row's position from it. The button's click handler passes that
 * business's phone number to call, which starts a call intent from the stored context.
 */
package com.sytabex.breathometerapp.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;

import java.util.ArrayList;

public class YelpResultAdapter extends ArrayAdapter<YelpResultRow> {
    private final Context context;
    private final ArrayList<YelpResultRow> itemsArrayList;

    public YelpResultAdapter(Context context, ArrayList<YelpResultRow> itemsArrayList) {
        super(context, R.layout.result_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }

    private static final String LOG_TAG = "YelpResultAdapter";

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.result_row, parent, false);
        TextView text = (TextView) rowView.findViewById(R.id.result_text);
        Button call = (Button) rowView.findViewById(R.id.result_call);
        LinearLayout rating = (LinearLayout) rowView.findViewById(R.id.result_ratings);
        ImageView iv;
        text.setText(itemsArrayList.get(position).getResult().name);

        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is read at click time, so the number dialed is whatever row position
                // holds then.
                call(itemsArrayList.get(position).getResult().phone);
            }
        });

        // Math.round unboxes the Float rating, so a null rating throws here; a rating of 3.5
        // rounds to 4, giving four filled stars and one empty one.
        int ratingNumber = Math.round(itemsArrayList.get(position).getResult().rating);

        // Five stars in total: filled ones for the rating, empty ones for the rest
        for (int i = 0; i < ratingNumber; i++) {
            iv = new ImageView(this.context);
            iv.setImageResource(R.drawable.star_on);
            rating.addView(iv);
        }

        // If the rounded rating exceeds 5, this count is negative and no empty stars are added.
        for (int i = 0; i < (5 - ratingNumber); i++) {
            iv = new ImageView(this.context);
            iv.setImageResource(R.drawable.star_off);
            rating.addView(iv);
        }
        return rowView;
    }

    private void call(String number) {
        // ACTION_CALL places the call directly, which needs the CALL_PHONE permission; a null
        // number throws on trim.
        String uri = "tel:" + number.trim();
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }
}
