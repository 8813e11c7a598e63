/*
 * Runs the app's single-activity navigation: one BaseFragment at a time fills the content frame,
 * and loadFragment swaps it in through a remove transaction and an add transaction. Screens left
 * with keepPreviousFragment set are pushed onto a private stack of fragment and tag pairs, and
 * onBackPressed pops that stack instead of using the FragmentManager back stack. The drawer list,
 * the start button and the device info view all lead into next(), and every swap ends in
 * updateUIAccordingToFragment, which copies the title, background and right-button settings into
 * the custom action bar. onCreate has to find all views before its first next() call, because
 * loadFragment uses the drawer, the side menu and the action bar views. Lifecycle callbacks
 * broadcast foreground, background and stopping events inside the process, and startup loads a
 * local HTML page in an off-screen WebView so it can store a version string.
 */
package com.sytabex.breathometerapp;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import sytabex.breathometerapp.api.ApiClient;

import com.sytabex.breathometerapp.activity.ActivityFragment;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.gethomesafe.GetHomeSafeFragment;
import com.sytabex.breathometerapp.mydevice.DeviceInfoFragment;
import com.sytabex.breathometerapp.profile.ProfileFragment;
import com.sytabex.breathometerapp.settings.SettingFragment;
import com.sytabex.breathometerapp.shapes.DeviceInfo;
import com.sytabex.breathometerapp.staynearby.StayNearbyFragment;
import com.sytabex.breathometerapp.utils.AnalyticsHandler;
import com.sytabex.breathometerapp.utils.JavaScriptInterface;
import com.sytabex.breeze.MERDeviceOperationParams;
import com.facebook.Session;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

public class MainActivity extends FragmentActivity {

	/**
	 * Pairs a saved screen with the tag it is added back under. loadFragment stores the tag it
	 * generated for the incoming fragment, so the saved screen returns under its replacement's
	 * tag.
	 */
	class FragmentStackItem {

		private BaseFragment fragment;
		private String tag;
		public FragmentStackItem(BaseFragment fragment, String tag) {

			this.fragment = fragment;
			this.tag = tag;
		}

		public String getTag() {

			return tag;
		}

		public BaseFragment getFragment() {

			return fragment;
		}

	}

	public final static int DEFAULT_ACTION_BAR_BACKGROUND = android.R.color.white;

	private final static int ACTION_BAR_BACKGROUND_FADE_MS = 500;

	/**
	 * Holds the last non-zero action bar background resource id a fragment asked for, and
	 * onSaveInstanceState writes it to the bundle.
	 */
	private int mLastActionBarBackground;

	/**
	 * Stays null until the first screen is pushed, which is why every reader checks for null
	 * before looking at its size.
	 */
	private Stack<FragmentStackItem> fragmentStack;
	/**
	 * Holds the fragment now in the content frame. It is null only until onCreate's first
	 * loadFragment call.
	 */
	private BaseFragment currentFragment;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private LinearLayout mSideMenu;
	private SideMenuAdapter mAdapter;
	private ActionBarDrawerToggle mDrawerToggle;
	private ImageSwitcher mBackground;
	private BubblesView mBubblesView;
	private TextView mTitle;
	private Button mLeftButton;
	private DeviceInfo mDeviceInfo;
	private ImageView mRightButtonImage;
	private TextView mRightButtonText;
	private FrameLayout mRightButtonLayout;
	private ImageButton mMenuStartButton;
	private DeviceController mDeviceController;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes activity results on to the Facebook session so a login flow started from a screen
	    // can finish.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Checks three cases in order: an open drawer only closes, a saved screen comes back, and
		// only with an empty or absent stack does the default back action run.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawer(mSideMenu);
		}

		else if (fragmentStack != null && fragmentStack.size() > 0){
			FragmentStackItem fragmentStackItem = fragmentStack.pop();
			BaseFragment previousFragment = fragmentStackItem.getFragment();
			String tag = fragmentStackItem.getTag();
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// Uses the reverse (false) animation variants, so the returning screen plays its
			// backward entrance and the leaving one plays its backward exit.
			transaction.setCustomAnimations(previousFragment.getTransitionInAnimation(false),
					                        currentFragment.getTransitionOutAnimation(false));

			// The swap is done by hand in one transaction, and currentFragment and the action bar
			// must be updated with it, or later navigation would remove the wrong fragment.
			transaction.remove(currentFragment);
			transaction.add(R.id.content_frame, previousFragment, tag);
			transaction.commit();
			currentFragment = previousFragment;
			updateUIAccordingToFragment(currentFragment);
		}
		else {

			super.onBackPressed();
		}
	}

	public BaseFragment getCurrentFragment() {

		return currentFragment;
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Constants.isDebug()) {
		}

		// Runs before setContentView; it builds its own WebView and needs no layout views.
		storeCurrentAdjustBacVersion();

		// Lay the content out behind the status bar
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		setContentView(R.layout.main);

		mBackground = (ImageSwitcher) findViewById(R.id.background);
		// Each view the switcher creates fills the frame and uses FIT_XY, so a background image is
		// stretched to the screen whatever its aspect ratio.
		mBackground.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
			    ImageView imageView = new ImageView(getApplicationContext());
	            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	            imageView.setLayoutParams(new FrameLayout.LayoutParams(
	                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	            return imageView;
			}
		});

		mBubblesView = (BubblesView) findViewById(R.id.bubbles_view);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mSideMenu = (LinearLayout) findViewById(R.id.side_menu);
		mDeviceController = DeviceController.sharedInstance(this);
		ArrayList<SideMenuItem> menuItems = populateSideMenuItems();
		mAdapter = new SideMenuAdapter(this, menuItems);
		mDrawerList = (ListView) findViewById(R.id.menu_items);
		mMenuStartButton = (ImageButton) findViewById(R.id.menu_start_button);
		mMenuStartButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Tapping the start button while StartFragment is showing only closes the drawer;
				// otherwise a new StartFragment is pushed and the current screen stays on the
				// stack.
				BaseFragment currentFragment = MainActivity.this.getCurrentFragment();
				if (currentFragment.getClass() == StartFragment.class) {
					mDrawerLayout.closeDrawer(mSideMenu);
				}
				else {
					MainActivity.this.next(new StartFragment());
				}
			}
		});

		// Set the adapter for the list view
		mDrawerList.setAdapter(mAdapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				try {

					SideMenuItem item = (SideMenuItem) mDrawerList.getItemAtPosition(position);

					if (item.getFragment() != null) {
						// getFragment yields a class, and newInstance builds the screen by
						// reflection. A class without an accessible no-argument constructor throws
						// one of the exceptions caught below, and the screen stays as it was.
						BaseFragment fragment = item.getFragment().newInstance();
						BaseFragment currentFragment = getCurrentFragment();

						// First, Mixpanel message!
						String mixpanelMessage = String.format("navigation_%s", currentFragment.getClass().getSimpleName());
						AnalyticsHandler.trackEventWithDeviceInfo(getApplicationContext(), mixpanelMessage);

						// Selecting the screen that is already shown only closes the drawer
						if (currentFragment.getClass() == fragment.getClass()) {
							mDrawerLayout.closeDrawer(mSideMenu);
						}
						else {
							MainActivity.this.next(fragment);
						}
					}
					else if (item.getAction() != null) {
						// Action items such as logout are posted to a Handler, so they run on the
						// main thread after the click callback returns.
						Handler handler = new Handler();
					    handler.post(item.getAction());
					}
				}
				catch (InstantiationException e) {
					e.printStackTrace();
				}
				catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		});

		// The string resource arguments are 0, and the drawer icon is menu_icon.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,  R.drawable.menu_icon, 0, 0) { // Called when a drawer has settled in a completely closed state.
			@Override
			public void onDrawerClosed(View view) {

				setActionBarArrowDependingOnFragmentsBackStack();
			}

			// Called when a drawer has settled in a completely open state.
			@Override
			public void onDrawerOpened(View drawerView) {

				hideSoftKeyboard();
				// Opening the drawer always shows the drawer indicator, which
				// onOptionsItemSelected checks before it lets the toggle handle the home button.
				mDrawerToggle.setDrawerIndicatorEnabled(true);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getActionBar().setCustomView(R.layout.action_bar);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		// A transparent icon leaves the home area showing only the toggle indicator next to the
		// custom title view.
		getActionBar().setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
		mTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.title);
		mRightButtonImage = (ImageView) getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_image);
		mRightButtonText = (TextView) getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_text);
		mRightButtonLayout = (FrameLayout) getActionBar().getCustomView().findViewById(R.id.action_bar_right_button_layout);
		mDeviceInfo = (DeviceInfo) getActionBar().getCustomView().findViewById(R.id.action_bar_device_into);
		mDeviceInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The device info view opens DeviceInfoFragment unless it is already showing, and
				// keeps the current screen so back returns to it.
				if (currentFragment.getClass() != DeviceInfoFragment.class) {
				    next(new DeviceInfoFragment(), true);
				}
			}
		});
		// The first screen is DisabledFragment. Because currentFragment is still null, nothing is
		// pushed onto the stack.
		BaseFragment initialFragment = new DisabledFragment();
		if (initialFragment != null) {
			next(initialFragment);
		}
	}

	public void hideSoftKeyboard() {

		// Acts only when an EditText has focus, and hides the keyboard through the content view's
		// window token.
		if (getCurrentFocus() != null && getCurrentFocus() instanceof EditText) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
		}
	}

	private ArrayList<SideMenuItem> populateSideMenuItems() {

		// Five items open screens by class and the last runs logout as an action. The list order
		// is the drawer order and the positions the click listener reads.
		ArrayList<SideMenuItem> items = new ArrayList<SideMenuItem>();
		items.add(new SideMenuItem(getResources().getString(R.string.navigation_activity), getResources().getDrawable(R.drawable.navigation_activity), ActivityFragment.class));
		items.add(new SideMenuItem(getResources().getString(R.string.get_home_safe), getResources().getDrawable(R.drawable.navigation_gethomesafe), GetHomeSafeFragment.class));
		items.add(new SideMenuItem(getResources().getString(R.string.navigation_stay_nearby), getResources().getDrawable(R.drawable.navigation_stay_nearby), StayNearbyFragment.class));
		items.add(new SideMenuItem(getResources().getString(R.string.navigation_profile), getResources().getDrawable(R.drawable.navigation_profile), ProfileFragment.class));
		items.add(new SideMenuItem(getResources().getString(R.string.navigation_settings), getResources().getDrawable(R.drawable.navigation_settings), SettingFragment.class));
		items.add(new SideMenuItem(getResources().getString(R.string.navigation_logout), getResources().getDrawable(R.drawable.navigation_logout), new Runnable() {

			@Override
			public void run() {

				logout();
			}
		}));
		return items;
	}

	public void logout() {

		AnalyticsHandler.trackEventWithDeviceInfo(MainActivity.this,"navigation_logout");
		// Clear view
		clearBackStack();
		next(new WelcomeFragment(), false);
		// Remove access token
		ApiClient.sharedClient(getApplicationContext()).setAccessToken(null);
		DeviceController.sharedInstance(MainActivity.this).destroyDeviceController();
		// Facebook logout
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		// Remove settings
		SharedPreferences settings = getApplicationContext().getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
		// The two tutorial flags are read before the whole preferences file is cleared and then
		// written back, so a user who logs out is not shown the tutorials again. Other keys in
		// this file, including adjustBacVersion, are lost until they are stored again.
		boolean sawBreezeTutorial = settings.getBoolean("SAW_BREEZE_TUTORIAL", false);
		boolean sawOriginalTutorial = settings.getBoolean("SAW_ORIGINAL_TUTORIAL", false);
		settings.edit().clear().commit();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SAW_BREEZE_TUTORIAL", sawBreezeTutorial);
		editor.putBoolean("SAW_ORIGINAL_TUTORIAL", sawOriginalTutorial);
		editor.commit();
		getSupportFragmentManager().popBackStack();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// The pause, resume and stop events go through LocalBroadcastManager, so only receivers in
		// this process get them.
		Intent intent = new Intent(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_BACKGROUND);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onResume() {

		super.onResume();
		Intent intent = new Intent(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_FOREGROUND);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	@Override
	protected void onStop() {

		super.onStop();
		Intent intent = new Intent(MERDeviceOperationParams.NOTIFICATIONS_APP_GOING_STOPPING);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {

		// Stores the last action bar background id under the field's own name.
		outState.putInt("mLastActionBarBackground", mLastActionBarBackground);
	}

	@Override
	protected void onDestroy() {

		// Flush Mixpanel before it gets shut down
		MixpanelAPI mixpanel = MixpanelAPI.getInstance(MainActivity.this, Constants.getMixpanelToken());
		mixpanel.flush();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
		// Runs after any restored state is applied, so the toggle indicator matches whether the
		// drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The toggle gets the item only while its indicator is enabled. Otherwise home is handled
		// by popping the framework back stack at once, and anything else goes to the superclass.
		if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		else if (item.getItemId() == android.R.id.home && getFragmentManager().popBackStackImmediate()) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empties only the private stack; the current fragment and the FragmentManager are left alone.
	 */
	public void clearBackStack() {

		if (fragmentStack != null && fragmentStack.size() > 0) {
			fragmentStack.clear();
		}
	}

	/**
	 * Keeps the current screen on the stack so back can return to it.
	 */
	public void next(BaseFragment nextFragment){

		nextFragment.keepPreviousFragment = true;
		loadFragment(nextFragment);
	}

	/**
	 * Passing false drops the current screen, as logout does on the way to the welcome screen.
	 */
	public void next(BaseFragment nextFragment, boolean keepScreen){

		nextFragment.keepPreviousFragment = keepScreen;
		loadFragment(nextFragment);
	}

	public void previous(){

		// Works only on the FragmentManager back stack, which loadFragment never adds to; the
		// private stack is left as it is.
		if (getFragmentManager().getBackStackEntryCount() > 0){
			getFragmentManager().popBackStack();
		}
		if (fragmentStack != null && fragmentStack.size() > 0) {
		}
	}

	public void loadFragment(BaseFragment fragment) {

		// The tag is the class name plus a random number from 0 to 999999, for example
		// "...ProfileFragment48213", so two instances of one class get different tags.
		String tag = fragment.getClass().getName() + String.valueOf((new Random()).nextInt(1000000));
	    FragmentManager fragmentManager = getFragmentManager();

		if (currentFragment != null){
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			// is leaving now
		    transaction.setCustomAnimations(currentFragment.getTransitionInAnimation(true),
		    								currentFragment.getTransitionOutAnimation(true),
		    								currentFragment.getTransitionInAnimation(false),
		    								currentFragment.getTransitionOutAnimation(false));

			// Remove the current fragment and keep it on the stack if asked for
			transaction.remove(currentFragment).commit();
			// The incoming fragment's flag, set by next(), decides whether the screen being
			// removed is kept. The stack is created on the first push.
			if (fragment.keepPreviousFragment) {
				   if (fragmentStack == null){
					   fragmentStack = new Stack<FragmentStackItem>();
				   }
				   FragmentStackItem fragmentStackItem = new FragmentStackItem(currentFragment, tag);
				   fragmentStack.add(fragmentStackItem);
			}
		}
		// is entering now
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The entering fragment is added in a second transaction of its own, using its own
		// animation resources.
		transaction.setCustomAnimations(fragment.getTransitionInAnimation(true),
										fragment.getTransitionOutAnimation(true),
										fragment.getTransitionInAnimation(false),
										fragment.getTransitionOutAnimation(false));
		transaction.add(R.id.content_frame, fragment, tag);
		transaction.commit();
		currentFragment = fragment;
		updateUIAccordingToFragment(fragment);
		// Keep the side menu content below the action bar
		mSideMenu.setPadding(mSideMenu.getPaddingLeft(), obtainActionBarHeight() + 50, mSideMenu.getPaddingRight(), mSideMenu.getPaddingBottom());
		mDrawerLayout.closeDrawer(mSideMenu);
	}

    protected int obtainActionBarHeight() {
        int[] actionBarSizeAttr = new int[] { android.R.attr.actionBarSize };
        TypedValue typedValue = new TypedValue();
        TypedArray a = obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        // Reads actionBarSize in pixels and returns -1 when it has no value. The typed array is
        // recycled before returning.
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

	private void updateUIAccordingToFragment(BaseFragment fragment) {

		// A value of 0 from a fragment for the background or action bar background keeps the
		// previous one, while -1 for the right button image or text clears it.
		setTitleAndCenter(fragment.getTitle());
		int backgroundImage = fragment.getBackgroundImage();
		if (backgroundImage != 0) {
			setBackgroundImage(backgroundImage);
		}

		int actionBarBackground = fragment.getActionBarBackground();
		if (actionBarBackground != 0) {
			setActionBarBackground(actionBarBackground);
		}

		// The listener is replaced on every swap, so a screen without a right-button listener
		// doesn't inherit the one from the previous screen.
		mRightButtonLayout.setOnClickListener(fragment.getRightButtonListener());
		if (fragment.getRightButtonImage() == -1) {
			mRightButtonImage.setImageResource(android.R.color.transparent);
		}
		else {
			mRightButtonImage.setImageResource(fragment.getRightButtonImage());
		}
		if (fragment.getRightButtonText() == -1) {

			mRightButtonText.setText("");
		}
		else {

			mRightButtonText.setText(fragment.getRightButtonText());
		}
		// Handle device info
		if (fragment.getRightButtonImage() == -1 && fragment.getRightButtonText() == -1 && mDeviceController.storedSerialNumber() != null) {
			mDeviceInfo.setVisibility(View.VISIBLE);
			mDeviceInfo.setImage();
		}
		else {
			mDeviceInfo.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lets a screen change the right button after it loads. Setting the image clears the text and
	 * setting the text clears the image, so only one of them shows.
	 */
	public void rightButtonImage(int image) {

		mRightButtonImage.setImageResource(image);
		mRightButtonText.setText("");
	}

	public void rightButtonText(int text) {

		mRightButtonImage.setImageResource(android.R.color.transparent);
		mRightButtonText.setText(text);
	}

	/**
	 * Centers the title against the full screen width instead of the custom view area.
	 */
	public void setTitleAndCenter(int title) {

		mTitle.setText(title);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int actionBarWidth = size.x;
		// Measuring with 0 specs (UNSPECIFIED) gives the title's natural width, not a width
		// limited by the layout.
		mTitle.measure(0,0);
		int tvSize = mTitle.getMeasuredWidth();
		View homeButton = findViewById(android.R.id.home);
		ViewGroup holder = (ViewGroup)homeButton.getParent();
		View firstChild = holder.getChildAt(0);
		View secondChild = holder.getChildAt(1);
		// These widths are 0 before the first layout pass, so an early call puts the title further
		// right.
		int leftSpace = firstChild.getWidth() + secondChild.getWidth();
		// Example: with a 1080 px screen, a 300 px title and home children 96 + 48 px wide, the
		// margin is 540 - 150 - 144 = 246 px.
		int leftMargin = actionBarWidth / 2 - tvSize / 2 - leftSpace;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(leftMargin, 0, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mTitle.setLayoutParams(layoutParams);
	}

	private void setActionBarBackground(int image) {

		mLastActionBarBackground = image;
	}

	private void setBackgroundImage(int image) {

		// Fade animations are set on every call, so the switcher crossfades from the old image to
		// the new one.
		mBackground.setInAnimation(this, android.R.anim.fade_in);
		mBackground.setOutAnimation(this, android.R.anim.fade_out);
		mBackground.setImageResource(image);
	}

	private void setActionBarArrowDependingOnFragmentsBackStack() {
	}

	public void startBubbles() {

		// Starts the bubble animation in the BubblesView; stopBubbles stops it.
		mBubblesView.startBubbles();
	}

	public void stopBubbles() {

		mBubblesView.stopBubbles();
	}

	public void hideMenu() {

		// Hides the whole action bar, including title and right button; the drawer is not changed.
		getActionBar().hide();
	}

	public void showMenu() {

		getActionBar().show();
	}

	public void lockNavigationDrawer() {

		// Keeps the drawer closed so it can't be opened by swipe or toggle until
		// unlockNavigationDrawer runs.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	public void unlockNavigationDrawer() {

		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Draws each drawer row from a SideMenuItem's icon and title.
	 */
	private class SideMenuAdapter extends ArrayAdapter<SideMenuItem> {

		private Context mContext;
		private ArrayList<SideMenuItem> mItems;

		@SuppressWarnings("unchecked")
		public SideMenuAdapter(Context context, ArrayList<SideMenuItem> items) {

			super(context, R.layout.side_menu_item, items);
			mContext = context;
			mItems = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call instead of reusing convertView.
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.side_menu_item, parent, false);
			ImageView icon = (ImageView) rowView.findViewById(R.id.side_menu_item_icon);
			TextView title = (TextView) rowView.findViewById(R.id.side_menu_item_title);
			SideMenuItem menuItem = mItems.get(position);
			icon.setImageDrawable(menuItem.getIcon());
			title.setText(menuItem.getTitle());
			return rowView;
		}
	}

	public void storeCurrentAdjustBacVersion() {

		// An off-screen WebView with JavaScript on loads the adjust-BAC page only to read its
		// version.
		final WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Store the version reported by the page
		JavaScriptInterface.JavaScriptInterfaceCallback listener = new JavaScriptInterface.JavaScriptInterfaceCallback() {

			@Override
			public void onGotResult(final String jsResult){}

			@Override
			public void onGotVersion(final String jsResultVersion) {

				// Save result to shared preferences
				SharedPreferences settings = MainActivity.this.getSharedPreferences("sytabexPreferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("adjustBacVersion", jsResultVersion);
				editor.commit();
			}
		};
		// Exposes the bridge to page scripts under the name "MyAndroid".
		webView.addJavascriptInterface(new JavaScriptInterface(this, listener), "MyAndroid");
		// Ask the page for its version once it has loaded
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				// Calls the page's androidVersion() function only after the page has loaded,
				// because the function doesn't exist before that.
				webView.loadUrl(String.format("javascript:androidVersion()"));
			}
		});

		// if the downloaded files for the bac calculator are present we'll use them, otherwise we load the files from the bundle
		File f1 = new File(this.getDir("filesdir", Context.MODE_PRIVATE) + "/adjustBAC.js");
		File f2 = new File(this.getDir("filesdir", Context.MODE_PRIVATE) + "/adjustBAC.html");
	    // The downloaded copy in the private directory from getDir is used only when both the
	    // script and the page exist; otherwise the bundled asset page loads.
	    if (f1.exists() && f2.exists()) {
			webView.loadUrl("file://" + f2.getPath());
	    }
	    else {
	    	webView.loadUrl("file:///android_asset/adjustBAC.html");
	    }
	}
}
