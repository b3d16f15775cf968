package com.alraro.lollicam.fragment;

/**
 * The web page of an event; its back stack entry is named TAG.
 */
public class EventFragment extends WebFragment {
    public static final String TAG = "EventFragment";
}
