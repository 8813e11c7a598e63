/*
 * Holds one entry of the settings list: its label, the fragment to open on tap, and a type that
 * tells SettingFragment whether a tap navigates, sends an email or does nothing.
 */
package com.sytabex.breathometerapp.settings;

import com.sytabex.breathometerapp.BaseFragment;

public class SettingRow {

    private String text;
    private BaseFragment fragment;
    private RightViewType rightViewType;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public RightViewType getRightViewType() {
        return rightViewType;
    }

    public void setRightViewType(RightViewType type) {
        rightViewType = type;
    }

    /**
     * The click handler acts on BACK_ARROW and CONTACT_US rows, and VERSION rows get no tap
     * action.
     */
    public enum RightViewType {BACK_ARROW, CONTACT_US, VERSION}

    public SettingRow(String text, BaseFragment fragment, RightViewType rightViewType) {
        this.text = text;
        this.fragment = fragment;
        this.rightViewType = rightViewType;
    }
}
