/*
 * Shows an error screen with a code and message that the caller sets before the view is created,
 * plus an optional contact button. onCreateView copies the stored code and message into their text
 * views and hides the button when the flag is false. Tapping the button builds a support email
 * from the default template. The text views are filled only in onCreateView, so setter calls made
 * afterwards do not change what is displayed.
 */
package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sytabex.breathometerapp.utils.EmailUtils;

public class BreezeErrorFragment extends BaseFragment {
    static final String LOG_TAG = "BreezeErrorFragment";

    private String errorCode;
    private String errorMessage;
    /**
     * Defaults to showing the button. It must not be set to null, because onCreateView unboxes it
     * in the negation.
     */
    private Boolean isContactUsButtoVisable = true;

    private Button contactUsButton;
    private TextView code, message;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Boolean getIsContactUsButtoVisable() {
        return isContactUsButtoVisable;
    }

    public void setIsContactUsButtoVisable(Boolean isContactUsButtoVisable) {
        this.isContactUsButtoVisable = isContactUsButtoVisable;
    }

    @Override
    public int getTitle() {
        return R.string.breeze_error;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = viewForFragment(inflater, R.layout.fragment_breeze_error, container, false);
        contactUsButton = (Button) view.findViewById(R.id.breeze_error_contact_us);
        code = (TextView) view.findViewById(R.id.breeze_error_code);
        code.setText(getErrorCode());
        message = (TextView) view.findViewById(R.id.breeze_error_message);
        message.setText(getErrorMessage());

        // INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
        // screen does not shift.
        if(!isContactUsButtoVisable){
            contactUsButton.setVisibility(View.INVISIBLE);
        }

        setListeners(view);

        return view;

    }

    private void setListeners(View view){
        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });
    }

    private void sendEmail(){
        String defaultMessage = EmailUtils.getDefaultEmailTemplate(getActivity());
        // The error code is appended only while the button is visible, which happens when the flag
        // was true at view creation.
        if(contactUsButton.getVisibility() == View.VISIBLE){
            defaultMessage += "\n" + this.errorCode;
        }
        EmailUtils.sendEmail(
                getActivity(),
                "help@helpdesk.example",
                "There's an issue with my Breeze",
                defaultMessage);
    }

    @Override
    public int getBackgroundImage(){
        return R.drawable.background_blue;
    }
}
