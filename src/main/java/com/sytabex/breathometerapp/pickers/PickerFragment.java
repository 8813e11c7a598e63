package com.sytabex.breathometerapp.pickers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog listing the strings in list under a title. Tapping an item passes its index to the
 * listener set through setOnClickLister, and returnSelectIndexText maps that index back to its
 * text. Subclasses replace both the dialog and that mapping.
 */
public class PickerFragment extends DialogFragment {
	
    public PickerFragment() {
    	new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialogInterface, int i) {

    		}
    	};
    }
    
    DialogInterface.OnClickListener callback;
    
    public void setOnClickLister(DialogInterface.OnClickListener listener) {
    	this.callback = listener;
    }
    
    String title = "Title";
    public void setTitle(String title) {
		this.title = title;
	}
    
    String[] list = {};
    public void setList(String[] list) {
		this.list = list;
	}
    
    /**
     * The index must lie within list; with the default empty list, any index throws
     * ArrayIndexOutOfBoundsException.
     */
    public String returnSelectIndexText(int i) {
		return this.list[i];
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // title, list and callback are read only here, so they must be set before the dialog is
        // created; reassigning them afterwards does not change a dialog already built.
        builder.setTitle(title)
               .setItems(list, callback);
        
        // Create the AlertDialog object and return it
        return builder.create();
    }
   
}
