/*
 * Backs a list of profile rows, building for each a new view with a property label and an editable
 * value. Every change to the value text is reported to that row's ProfileAdapterInterface
 * callback. A row that carries a PickerFragment gets a picker listener that writes the chosen text
 * into the field and reports it. For such rows that are not metric, focusing the field opens the
 * picker dialog instead of the keyboard.
 */
package com.sytabex.breathometerapp.profile;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.pickers.PickerFragment;

import java.util.ArrayList;

public class EditProfileAdapter extends ArrayAdapter<EditProfileRow>{
	private final Context context;
	private ArrayList<EditProfileRow> itemsArrayList;
	  
    public EditProfileAdapter(Context context, ArrayList<EditProfileRow> itemsArrayList) {
        super(context, R.layout.edit_profile_row, itemsArrayList);
        this.context = context;
        this.itemsArrayList = itemsArrayList;
    }
    
    /**
     * `getView` reads every row from this list.
     */
    public void setItems(ArrayList<EditProfileRow> items) {
    	this.itemsArrayList = items;
    }
 
    /**
     * Receives the latest value text of a row, whether typed or picked.
     */
    interface ProfileAdapterInterface {
    	public void onFinishUpdate(String result);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
 
        // 1. Create inflater 
        LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
 
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.edit_profile_row, parent, false);
 
        // 3. Get the property and value views
        final TextView textView = (TextView) rowView.findViewById(R.id.edit_profile_property);
        final EditText valueEdit = (EditText) rowView.findViewById(R.id.edit_profile_value_edit);
        
        final ProfileAdapterInterface callback = itemsArrayList.get(position
				).getCallback();
        
        final String property = itemsArrayList.get(position).getProperty();
        textView.setText(property);

        valueEdit.setInputType(itemsArrayList.get(position).getInputType());
        valueEdit.setText(itemsArrayList.get(position).getValue());
        
        
        if (itemsArrayList.get(position).getPickerFragment() != null) {
        	final PickerFragment pickerFragment = itemsArrayList.get(position).getPickerFragment();
        	// When the picker confirms, its text is shown in this row's field and passed to the
        	// row's callback.
        	pickerFragment.setOnClickLister(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					String newValue = pickerFragment.returnSelectIndexText(i);
					valueEdit.setText(newValue);
					callback.onFinishUpdate(newValue);
				}
			});
        	
        	final boolean isMetric = itemsArrayList.get(position).shouldUseMetric();
        	
			valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (hasFocus) {
						// Metric rows keep focus so the value is typed with the keyboard.
						if (isMetric) {
							valueEdit.requestFocus();
						} else {
							// The adapter's context must be an Activity here, or the cast fails.
							FragmentManager fm = ((Activity) context).getFragmentManager();
							pickerFragment.show(fm, property);

							// Dropping focus and hiding the keyboard leaves the dialog as the only
							// input, and lets a later tap focus the field again to reopen the
							// picker.
							valueEdit.clearFocus();
							InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(valueEdit.getWindowToken(), 0);
						}
					}
				}
			});
		}
        
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.onFinishUpdate(s.toString());
            }
        });
        
        // `getLayout` can be null before the first layout pass, so the cursor is placed only once
        // the field has been laid out.
        valueEdit.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @Override
            public void onGlobalLayout() { 
            	// once, when the row is first laid out
            	valueEdit.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            	// The end index of the first line, e.g. 5 for a one-line value "72 kg", puts the
            	// cursor after the visible text.
            	int endOfFirstLine = valueEdit.getLayout().getLineEnd(0);
                if(endOfFirstLine>=0)
                	valueEdit.setSelection(endOfFirstLine);
            } 
        });

        // 5. return rowView
        return rowView;
    }
    
}
