/*
 * Builds the settings screen as a list of rows and handles taps on it. onCreateView fills the
 * items list through generateData, wraps it in a SettingAdapter and installs the click listener.
 * The listener looks up the tapped position in that same list, so the list must exist before any
 * tap. Arrow rows that hold a fragment pass it to next(), and the contact row opens an email whose
 * subject depends on the current device type.
 */
package com.sytabex.breathometerapp.settings;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytabex.breathometerapp.AboutFragment;
import com.sytabex.breathometerapp.BaseFragment;
import com.sytabex.breathometerapp.ForgotPasswordFragment;
import com.sytabex.breathometerapp.R;
import com.sytabex.breathometerapp.SelectDeviceFragment;
import com.sytabex.breathometerapp.apis.DeviceController;
import com.sytabex.breathometerapp.tutorial.TutorialFragment;
import com.sytabex.breathometerapp.utils.EmailUtils;

import java.util.ArrayList;

public class SettingFragment extends BaseFragment {

    private static final String LOG_TAG = "SettingFragment";
    private ListView listView;
    /**
     * Rebuilt on each onCreateView. Its order is the on-screen order, so the click position
     * indexes straight into it.
     */
    private ArrayList<SettingRow> items;

    @Override
    public int getTitle() {
        return R.string.setting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = viewForFragment(inflater, R.layout.fragment_setting, container, false);

        listView = (ListView) view.findViewById(R.id.setting_list);
        // Must run before the adapter is built, because the adapter is given this list.
        generateData();
        SettingAdapter adapter = new SettingAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClicked);

        return view;
    }

    private AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
            Log.d(LOG_TAG, "itemClicked");
            final SettingRow settingItem = items.get(i);

            // Only arrow rows with a fragment navigate. The contact and version rows also hold a
            // fragment, but it is never opened: the contact row takes the email branch and the
            // version row matches neither branch.
            if (settingItem.getFragment() != null && settingItem.getRightViewType() == SettingRow.RightViewType.BACK_ARROW) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads position i of the same list again, which gives the same row as
                        // settingItem, because the list is not changed after generateData.
                        BaseFragment newFragment = items.get(i).getFragment();
                        next(newFragment);
                    }
                });
            } else if (settingItem.getRightViewType() == SettingRow.RightViewType.CONTACT_US) {
                // Default model text for the subject line. It is replaced only when
                // DeviceController reports the other device type.
                String deviceModelName = "Original Sytabex";
                if (DeviceController.currentDeviceType(getActivity()) == DeviceController.DeviceType.Breeze) {
                    deviceModelName = "Breeze";
                }
                String subject = "Question About My " + deviceModelName;
                // Passes the recipient, the subject and the default body template to EmailUtils,
                // which builds and sends the message.
                EmailUtils.sendEmail(getActivity(), "help@support.example", subject, EmailUtils.getDefaultEmailTemplate(getActivity()));
            }
        }
    };

    /**
     * Each call creates new fragment instances, so every tap on a row reuses one instance until
     * the view is created again.
     */
    private void generateData() {
        items = new ArrayList<>();

        items.add(new SettingRow(getString(R.string.change_product), new SelectDeviceFragment(), SettingRow.RightViewType.BACK_ARROW));
        items.add(new SettingRow(getString(R.string.forgot_password_question), new ForgotPasswordFragment(), SettingRow.RightViewType.BACK_ARROW));
        items.add(new SettingRow(getString(R.string.tutorial), new TutorialFragment(), SettingRow.RightViewType.BACK_ARROW));
        items.add(new SettingRow(getString(R.string.about_sytabex), new AboutFragment(), SettingRow.RightViewType.BACK_ARROW));
        items.add(new SettingRow(getString(R.string.contact_us), new TutorialFragment(), SettingRow.RightViewType.CONTACT_US));
        try {
            // The returned package info is thrown away, and the call only decides whether the
            // version row is added. If it throws NameNotFoundException, the empty catch leaves the
            // list at five rows.
            getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            items.add(new SettingRow(getString(R.string.version), new TutorialFragment(), SettingRow.RightViewType.VERSION));
        } catch (PackageManager.NameNotFoundException e) {
        }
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
}
