/*
 * Holds one side-menu entry: a title and icon, plus either a fragment class to open or a Runnable
 * to run.
 */
package com.sytabex.breathometerapp;

import android.graphics.drawable.Drawable;

public class SideMenuItem {
    private String mTitle;
    private Class<? extends BaseFragment> mFragment;
    private Runnable mAction;
    private Drawable mIcon;

    /**
     * Each constructor sets only one of mFragment and mAction and leaves the other null, so a
     * caller can tell what the item does by which getter returns non-null.
     */
    public SideMenuItem(String title, Drawable icon, Class<? extends BaseFragment> fragment) {
        mTitle = title;
        mIcon = icon;
        mFragment = fragment;
    }

    public SideMenuItem(String title, Drawable icon, Runnable action) {
        mTitle = title;
        mIcon = icon;
        mAction = action;
    }


    public String getTitle() {
        return mTitle;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Class<? extends BaseFragment> getFragment() {
        return mFragment;
    }

    public Runnable getAction() {
        return mAction;
    }
}
