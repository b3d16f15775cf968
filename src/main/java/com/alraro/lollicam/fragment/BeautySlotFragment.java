package com.alraro.lollicam.fragment;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.base.BaseFragment;

import java.util.Locale;

/**
 * The beauty panel of the camera screen. For now only what the camera overlay asks of it: whether
 * the purikura (photo booth) mode is still new to the user, and the country its badge art is
 * chosen by.
 */
public class BeautySlotFragment extends BaseFragment {

    /** Purikura counts as new until the user has turned it on. */
    public static boolean isPurikuraNew(Context context) {
        return !AppPreferences.getInstance(context).isPurikura();
    }

    /** The device locale's country in upper case, for example "JP" or "TW". */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry().toUpperCase();
    }
}
