/*
 * Shows a password-reset form where the user types an email and sends it to the API through
 * ApiClient. The ActivityState field tracks whether the action-bar right button should send or
 * restore the form. Sending hides the form, shows a spinner and calls forgotPassword. The callback
 * moves to the UI thread, shows either a success text or an error text, and on failure switches
 * the state to TRY_AGAIN. In that state the next right-button press, or the inline button, brings
 * the form back through tryAgain.
 */
package com.sytabex.breathometerapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;
import sytabex.breathometerapp.api.Response;

import com.google.gson.Gson;

public class ForgotPasswordFragment extends BaseFragment {
    final static String LOG_TAG = "FORGOT_PASSWORD_SCREEN";

    // UI
    LinearLayout layout;
    ProgressBar progress;
    EditText email;
    TextView responseText;
    /**
     * Set to INIT by setInitialViewState, SEND when the email field is touched, and TRY_AGAIN
     * after a failed request; onSend reads it to choose between restoring the form and sending.
     */
    ActivityState state;
    Button tryAgainButton;

    //Animation
    Animation animFadein;
    Animation animFadeout;

    enum ActivityState {
        TRY_AGAIN,
        SEND,
        INIT
    }

    @Override
    public int getTitle() {
        return  R.string.forgot_password;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_forgot_password, container, false);

        // Loaded once per view creation and shared by sendForgotPasswordRequest and tryAgain,
        // which start them on different views.
        animFadein = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fade_in_fragmnet);
        animFadeout = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),R.anim.fade_out_fragment);

        // Must run first, because setListeners and setInitialViewState both read the view fields
        // it assigns.
        findViewsIds(view);
        setListeners(view);
        setInitialViewState();
        return view;
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }

    @Override
    public int getActionBarBackground() {
        return android.R.color.white;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs on every touch of the email field, so repeated touches just reapply the same button
     * text and title.
     */
    private void editFocus() {
        Log.d(LOG_TAG,"editFocus");
        state = ActivityState.SEND;
        ((MainActivity)getActivity()).rightButtonText(R.string.forgot_password_send);
        ((MainActivity)getActivity()).setTitleAndCenter(R.string.reset_password);
    }

    private void onBack() {
        popFragment();
    }

    private void sendForgotPasswordRequest() {
        hideSoftKeyboard();
        // Returns before any view changes, so when offline the form stays visible and editable.
        if(!ApiClient.sharedClient(getActivity()).isOnline()) {
            showNoInternetMessage();
            return;
        }

        // The fade-out is started and the layout is hidden at once, so the spinner appears in its
        // place while the animation plays.
        layout.startAnimation(animFadeout);

        layout.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        String emailString = email.getText().toString();
        // Captured before the asynchronous call so the callback posts to this activity's UI
        // thread; the isAdded check below covers the fragment having been removed in the meantime.
        final Activity activity = getActivity();
        ApiClient.sharedClient(getActivity().getApplicationContext()).forgotPassword(emailString, new ApiResponseBlock() {
            @Override
            public void run() {
                Log.d(LOG_TAG,"run");
                // Views are only touched here: runOnUiThread runs the block immediately if already
                // on the UI thread, or posts it otherwise.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // the user has left the screen
                        if (!isAdded()) {
                            return;
                        }

                        Gson gson = new Gson();
                        // Parsed in both branches but used only for the error message; when
                        // parsing yields null, the no-internet string is shown instead.
                        Response response = gson.fromJson(resultString, Response.class);

                        if (isResponseOK()) {
                            Log.d(LOG_TAG,"OK");

                            // Formats the success text with the email as it currently reads in the
                            // field, taken from the fragment's root view.
                            responseText.setText(String.format(getString(R.string.forget_password_reset_succeed), ((EditText)getView().findViewById(R.id.forget_password_email)).getText()));

                        } else {
                            Log.d(LOG_TAG,"NOT OK");
                            responseText.setText(response != null ? response.getError().getMessage() : getString(R.string.sign_in_no_internet_message));

                            // From now on, onSend routes the right button to tryAgain instead of
                            // sending again, and the inline try-again button becomes visible too.
                            state = ActivityState.TRY_AGAIN;
                            ((MainActivity)getActivity()).rightButtonText(R.string.try_again);
                            tryAgainButton.setVisibility(View.VISIBLE);
                        }

                        responseText.setVisibility(View.VISIBLE);
                        responseText.startAnimation(animFadein);
                        // The spinner is hidden in both branches, but the form layout stays GONE
                        // until tryAgain makes it visible again.
                        progress.setVisibility(View.GONE);
                }
                });
            }
        });
    }

    /**
     * Handler for the action-bar right button; INIT and SEND both send, and only TRY_AGAIN
     * restores the form.
     */
    private void onSend() {
        Log.d(LOG_TAG, "onSend");
        if(state == ActivityState.TRY_AGAIN) {
            tryAgain();
        } else {
            sendForgotPasswordRequest();
        }
    }

    public void tryAgain() {
        responseText.startAnimation(animFadeout);
        layout.startAnimation(animFadein);
        // Resets visibilities and sets the state back to INIT, so the following right-button press
        // sends again.
        setInitialViewState();
        ((MainActivity)getActivity()).rightButtonText(R.string.forgot_password_send);
    }

    private void findViewsIds(View view) {
        layout = (LinearLayout) view.findViewById(R.id.forget_password_layout);
        progress = (ProgressBar) view.findViewById(R.id.forget_password_processing);
        email = (EditText) view.findViewById(R.id.forget_password_email);
        responseText = (TextView) view.findViewById(R.id.forget_password_response);
        tryAgainButton = (Button) view.findViewById(R.id.forget_password_try_again);
    }

    private void setInitialViewState() {
        layout.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        responseText.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        state = ActivityState.INIT;
    }

    private void setListeners(View view) {
        // Looks up the same view as the email field; the listeners go on that view.
        EditText email = (EditText) view.findViewById(R.id.forget_password_email);

        email.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                editFocus();
                // Returning false leaves the touch unconsumed, so the EditText still takes focus
                // and places the cursor.
                return false;
            }
        });

        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's send action calls sendForgotPasswordRequest directly, without
                // going through onSend's state check.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendForgotPasswordRequest();
                    handled = true;
                }
                return handled;
            }
        });

        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryAgain();
            }
        });
    }

    @Override
    public View.OnClickListener getRightButtonListener() {return  new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSend();
            }
        };
    }

    @Override
    public int getRightButtonText() { return R.string.forgot_password_send; }
}
