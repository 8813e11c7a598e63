/*
 * Supplies the about screen by inflating its layout and returning the resource ids for its title,
 * background, action bar colour and right-hand button through the base fragment's overridable
 * getters.
 */
package com.sytabex.breathometerapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends BaseFragment {
    @Override
    public int getTitle() {
        return R.string.about;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return viewForFragment(inflater, R.layout.fragment_about, container, false);
    }

    @Override
    public int getBackgroundImage() {
        return R.drawable.background_blue;
    }


    @Override
    public int getActionBarBackground() {
        // Uses the platform's white colour, not an app resource.
        return android.R.color.white;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public int getRightButtonImage()
    {
        // Always returns the disconnected device icon, because this screen reads no connection
        // state.
        return R.drawable.device_icon_disconnected;
    }

}
