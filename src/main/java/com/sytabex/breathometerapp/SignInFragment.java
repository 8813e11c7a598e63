/*
 * Runs the account screen, which either creates an account or signs in with a name or email and a
 * password, or signs in through a Facebook session. The isRegister flag picks which form
 * onCreateView shows. The commit button, the keyboard Send action and the Facebook button each
 * start one of three flows. Each flow checks connectivity, shows the shared progress dialog and
 * calls the ApiClient. On success it saves the parsed UserObject, stores its auth token on the
 * client and moves to SelectDeviceFragment; failures appear as red field hints, an alert or a
 * toast.
 */
package com.sytabex.breathometerapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import sytabex.breathometerapp.api.ApiClient;
import sytabex.breathometerapp.api.ApiResponseBlock;

import com.sytabex.breathometerapp.models.UserObject;
import com.sytabex.breathometerapp.utils.AnalyticsHandler;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignInFragment extends BaseFragment {

	final static String LOG_TAG = "SIGNIN_SCREEN";

	/**
	 * Defaults to register mode. It is only read by setRegiseter during onCreateView, so
	 * setIsRegister must be called before the view is created for the sign-in form to appear.
	 */
	private Boolean isRegister = true;
	
	/**
	 * Shared by register, signin and the Facebook flow. Each new attempt replaces it, and each
	 * backend response callback dismisses it when it is non-null before handling the result.
	 */
	ProgressDialog progress;

	@Override
	public int getTitle() {
		return R.string.sign_in;
	}
	
	@Override
	public boolean shouldShowActionBarOnLoad() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		((MainActivity)getActivity()).hideMenu();

		View view = inflater.inflate(R.layout.fragment_sign_in , container, false);

		// setRegiseter runs after setListeners, so its commit listener replaces the one set there;
		// in the end the commit button calls register or signin according to isRegister.
		setListeners(view);
		setRegiseter(view);
		return view;
	}

	private void setListeners(View view) {
		Button cancel = (Button) view.findViewById(R.id.sign_in_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCancel();
			}
		});

		Button commit = (Button) view.findViewById(R.id.sign_in_commit);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signin();
			}
		});

		TextView forgotPassword = (TextView) view.findViewById(R.id.sign_in_forgot_password);
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onForgotPassword();
			}
		});

		Button register = (Button) view.findViewById(R.id.sign_in_register_button);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				register();
			}
		});

		EditText signinPasswordEdittext = (EditText) view.findViewById(R.id.sign_in_password);
		// Password input types can switch the field to a monospace face; resetting it to
		// Typeface.DEFAULT makes it match the other fields.
		signinPasswordEdittext.setTypeface(Typeface.DEFAULT);
		signinPasswordEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_ACTION_SEND submits. Returning false for any other action leaves that
				// action to the default editor handling.
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					signin();
					handled = true;
				}
				return handled;
			}
		});
		// Send on the registration password field submits a registration, not a sign-in.
		EditText registerPasswordEdittext = (EditText) view.findViewById(R.id.sign_in_password_register);
		registerPasswordEdittext.setTypeface(Typeface.DEFAULT);
		registerPasswordEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND)
				{
					register();
					handled = true;
				}
				return handled;
			}
		});
		
		Button facebook_button = (Button) view.findViewById(R.id.sign_up_with_facebook);
		facebook_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				facebookSignin();
			}
		});
	}

	@Override
	public int getBackgroundImage() {
		return R.drawable.splash_background;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The navigation drawer stays locked while this screen is visible and is unlocked again in
		// onPause.
		lockNavigationDrawer();
	}

	@Override
	public void onPause() {
		super.onPause();
		unlockNavigationDrawer();
	}

	private void setRegiseter(View view){
		TextView top_label = (TextView) view.findViewById(R.id.top_lebel);
		Button facebook_button = (Button) view.findViewById(R.id.sign_up_with_facebook);
		Button commit = (Button) view.findViewById(R.id.sign_in_commit);
		// Swaps the title, the button texts, the commit action and the visible container; exactly
		// one of sign_in_register and sign_in is VISIBLE, and the other is GONE.
		if(isRegister){
			top_label.setText(R.string.create_account);
			facebook_button.setText(R.string.sign_up_with_facebook);
			commit.setText(R.string.save);
			commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					register();
				}
			});
			LinearLayout register = (LinearLayout)view.findViewById(R.id.sign_in_register);
			register.setVisibility(View.VISIBLE);			
			LinearLayout signin = (LinearLayout)view.findViewById(R.id.sign_in);
			signin.setVisibility(View.GONE);

		}
		else{
			top_label.setText(R.string.sign_in);
			facebook_button.setText(R.string.sign_in_with_facebook);
			commit.setText(R.string.done);
			commit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					signin();
				}
			});
			LinearLayout register = (LinearLayout)view.findViewById(R.id.sign_in_register);
			register.setVisibility(View.GONE);
			
			LinearLayout signin = (LinearLayout)view.findViewById(R.id.sign_in);
			signin.setVisibility(View.VISIBLE);
		}
	}

	public void getSession(){

	}

	public Boolean getIsRegister() {
		return isRegister;
	}

	public void setIsRegister(Boolean isRegister) {
		this.isRegister = isRegister;
	}


	private void onForgotPassword(){
		Log.d(LOG_TAG, "forgotPassword");
		next(new ForgotPasswordFragment());

	}

	private void onCancel(){
		Log.d(LOG_TAG, "onCancel");
		hideSoftKeyboard();
		getActivity().onBackPressed();
	}

	/**
	 * Reads name, email and password from the registration form and sends them to userCreate, with
	 * null as the fourth argument. When offline, the user gets the no-internet message, and no
	 * dialog or request is made.
	 */
	private void register() {
		hideSoftKeyboard();
		if (!ApiClient.sharedClient(getActivity()).isOnline()) {
			showNoInternetMessage();
		}
		else {

			progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.sign_in_signing_in);
			progress.setMessage(getString(R.string.please_wait));
			progress.show();

			// The views are captured as final so the response callback can clear them and put
			// server errors into their hints.
			final EditText name = (EditText) getView().findViewById(R.id.sign_in_name);
			final EditText password = (EditText) getView().findViewById(R.id.sign_in_password_register);
			final EditText email = (EditText) getView().findViewById(R.id.sign_in_email);
			final TextView errorMessage = (TextView) getView().findViewById(R.id.sign_in_error_message);
			String nameStr = name.getText().toString();
			String passwordStr = password.getText().toString();
			String emailStr = email.getText().toString();

			ApiClient.sharedClient(getActivity().getApplicationContext()).userCreate(nameStr, emailStr, passwordStr,null, new ApiResponseBlock() {
				@Override
				public void run() {

					// Dismissing first closes the dialog on every outcome, whether the request
					// succeeded or not.
					if(progress!=null){
						progress.dismiss();
					}

					if (this.isResponseOK()) {

						// Success path, shared with signin and the Facebook flow: parse the body
						// into a UserObject, split its name into first and last, save it, and give
						// its auth token to the shared ApiClient.
						final UserObject user = new Gson().fromJson(this.resultString, UserObject.class);
						final UserObject users = UserObject.setFirstAndLastNameFromName(user);
						users.save(getActivity().getApplicationContext());
						ApiClient.sharedClient(getActivity()).setAccessToken(users.getAuth_token());
						// Navigation is posted with runOnUiThread so it runs on the main thread;
						// the back stack is cleared first, then SelectDeviceFragment is shown
						// through next with false.
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clearBackStack();
								next(new SelectDeviceFragment(), false);
							}
						});

					} else if (this.resultCode == CODE_NO_CONNECTION) {
						// the request did not get through
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNoInternetMessage();
							}
						});

					} else {

						// Expects a body like {"errors":{"email":["has already been taken"]}}, a
						// map under "errors" whose values are lists of strings; only the first
						// message of each field is used.
						final Object o = new Gson().fromJson(this.resultString, Object.class);
						final LinkedTreeMap<String, Object> errors = (LinkedTreeMap<String, Object>)((LinkedTreeMap<String, Object>)o).get("errors");
						Log.d(LOG_TAG, String.format("Email + %s", errors.get("email")));
						Log.d(LOG_TAG, String.format("password + %s", errors.get("password")));
						Log.d(LOG_TAG, String.format("name + %s", errors.get("name")));

						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// For each field with an error, the text is cleared and the
								// message becomes a red hint. For example, email would show the
								// email label followed by "has already been taken".
								if(errors.get("name")!=null){
									String nameError = ((ArrayList<String>)errors.get("name")).get(0).toString();
									name.setText("");									
									name.setHint(String.format("%s %s", getString(R.string.name_lowercase), nameError));
									name.setHintTextColor(Color.RED);
								}
								if(errors.get("email")!=null){
									String emailError = ((ArrayList<String>)errors.get("email")).get(0).toString();
									email.setText("");									
									email.setHint(String.format("%s %s", getString(R.string.email_lowercase), emailError));
									email.setHintTextColor(Color.RED);
								}
								if (errors.get("password")!=null){
									String passwordError = ((ArrayList<String>)errors.get("password")).get(0).toString();
									password.setText("");
									password.setHintTextColor(Color.RED);
									// This exact server wording for a short password is replaced
									// by the app's own string resource; any other password error
									// is prefixed with the password label, like the other fields.
									if(passwordError.equals("is too short (minimum is 8 characters)")){
										passwordError = getString(R.string.sign_in_password_min);
										password.setHint(passwordError);
									}
									else{
										password.setHint(String.format("%s %s", getString(R.string.password_lowercase), passwordError));
									}
								}
								// The general error label is shown for any rejected request, even
								// when none of the three fields had an entry.
								errorMessage.setVisibility(View.VISIBLE);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Signs in through createSession with the username and password fields. The flow mirrors
	 * register, but the server's error comes back as a single message that is shown in a dialog.
	 */
	private void signin(){
		Log.d(LOG_TAG, "onDone");
		hideSoftKeyboard();
		if (!ApiClient.sharedClient(getActivity()).isOnline()) {
			showNoInternetMessage();
		}
		else {
			progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.sign_in_signing_in);
			progress.setMessage(getString(R.string.please_wait));
			progress.show();

			final EditText name = (EditText) getView().findViewById(R.id.sign_in_username);
			final EditText password = (EditText) getView().findViewById(R.id.sign_in_password);
			final String nameStr = name.getText().toString();
			final String passwordStr = password.getText().toString();

			ApiClient.sharedClient(getActivity().getApplicationContext()).createSession(nameStr, passwordStr, new ApiResponseBlock() {
				@Override
				public void run() {

					if(progress!=null){
						progress.dismiss();
					}

					if (this.isResponseOK()) {
						Log.d(LOG_TAG, "onDone - login is ok");
						final UserObject user = new Gson().fromJson(this.resultString, UserObject.class);
						final UserObject users = UserObject.setFirstAndLastNameFromName(user);
						users.save(getActivity().getApplicationContext());
						ApiClient.sharedClient(getActivity()).setAccessToken(users.getAuth_token());
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								clearBackStack();
								next(new SelectDeviceFragment(), false);
							}
						});

					} else if (this.resultCode == CODE_NO_CONNECTION) {
						// the request did not get through
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNoInternetMessage();
							}
						});

					} else {
						Log.d(LOG_TAG, "wrong email or password");

						getActivity().runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Expects {"exception":{"message":...}} and uses that message as
								// the alert text; the positive button only closes the dialog.
								Object o=new Gson().fromJson(resultString, Object.class);
								String error = (String) ((LinkedTreeMap<String, Object>)((LinkedTreeMap<String, Object>)o).get("exception")).get("message");
	
								new AlertDialog.Builder(getActivity()).setTitle(R.string.sign_in_error_signing_in).setMessage(error).setPositiveButton(
										android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) 
										{
										}
									})
									.show();
								
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Receives the Facebook session state changes started by facebookSignin. A failed login shows
	 * a toast and closes the progress dialog. An opened session, or one with a refreshed token,
	 * passes its access token to userCreateWithFacebookToken, whose success is handled like a
	 * normal sign-in. Other states are ignored.
	 */
	private Session.StatusCallback facebookStatusCallback =
			new Session.StatusCallback() {

		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {

			if(state == SessionState.CLOSED_LOGIN_FAILED){
				Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_login_failed, Toast.LENGTH_LONG).show();
				if(progress!=null){
					progress.dismiss();
				}
			}
			else if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				final String accessToken = session.getAccessToken();

				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(final GraphUser fbUser, final Response response) {
                    	
                    }
				});
				request.executeAsync();
				
				Log.d(LOG_TAG, "Access Token received");

				ApiClient.sharedClient(getActivity()).userCreateWithFacebookToken(accessToken, new ApiResponseBlock() {
					@Override 
					public void run() {
						if(progress!=null){
							progress.dismiss();
						}

						if(this.isResponseOK()){
							final UserObject user = new Gson().fromJson(this.resultString, UserObject.class);
							final UserObject users = UserObject.setFirstAndLastNameFromName(user);
							users.save(getActivity().getApplicationContext());
							ApiClient.sharedClient(getActivity()).setAccessToken(users.getAuth_token());
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									clearBackStack();
									next(new SelectDeviceFragment(), false);
								}
							});
						}
						else{
							// Any reply that is not OK, including a lost connection, gets the same
							// fixed alert text.
							getActivity().runOnUiThread(new Runnable(){
								public void run(){
									new AlertDialog.Builder(getActivity()).setTitle("Error signing in with Facebook").setMessage("Wrong email or password.\nPlease try again.").setPositiveButton(
											android.R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) 
											{
											}
									})
									.show();
									
								}
							});
						}
					}
				});
			}
		}
	};

	/**
	 * Records an analytics event first. When online, it shows the progress dialog and opens an
	 * active Facebook session asking for the email permission; true allows the login UI to appear,
	 * and results arrive in facebookStatusCallback.
	 */
	private void facebookSignin(){
		AnalyticsHandler.trackEventWithDeviceInfo(getActivity(), "sign_in_using_facebook");
		if(!ApiClient.sharedClient(getActivity()).isOnline()){
			showNoInternetMessage();
		}
		else{

			progress = new ProgressDialog(getActivity());
			progress.setTitle(R.string.sign_in_signing_in);
			progress.setMessage(getString(R.string.please_wait));
			progress.show();
			
			Log.d("FACEBOOK","performFacebookLogin");
			List<String> permissions = Arrays.asList("email");
			Session.openActiveSession(getActivity(), true, permissions, facebookStatusCallback);


		}

	}
}
