package com.alraro.lollicam.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.enums.CameraRatioType;

import java.util.Locale;

/**
 * The beauty panel of the camera screen (MainFragment's R.id.fragment_beauty): strength of the
 * eye, face and skin effects and the purikura (photo booth) switch, kept in AppPreferences, which
 * the camera reads when it starts; a change restarts the camera (MainFragment.refreshCamera). The
 * host opens it with open() and closes it with reset().
 * The purikura switch counts as new until the user has turned it once; the camera screen marks its
 * beauty button meanwhile, with art by country (getCountryCode).
 */
public class BeautySlotFragment extends BaseFragment {

    private static final String PREF_PURIKURA_SEEN = "prefPurikuraSeen";

    private View rootView;

    /** True until the user has turned the purikura switch once. */
    public static boolean isPurikuraNew(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PURIKURA_SEEN, false);
    }

    /** The device's country, e.g. "JP", "TW" (upper case; empty when the locale has none). */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_beauty_slot, container, false);
        final AppPreferences prefs = AppPreferences.getInstance(context);

        SeekBar eye = rootView.findViewById(R.id.beauty_eye);
        eye.setProgress(prefs.getEyeEffect());
        eye.setOnSeekBarChangeListener(new StrengthListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setEyeEffect(progress);
            }
        });
        SeekBar face = rootView.findViewById(R.id.beauty_face);
        face.setProgress(prefs.getFaceEffect());
        face.setOnSeekBarChangeListener(new StrengthListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setFaceEffect(progress);
            }
        });
        SeekBar skin = rootView.findViewById(R.id.beauty_skin);
        skin.setProgress(prefs.getSkinEffect());
        skin.setOnSeekBarChangeListener(new StrengthListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.setSkinEffect(progress);
            }
        });

        Switch purikura = rootView.findViewById(R.id.beauty_purikura);
        purikura.setChecked(prefs.isPurikura());
        purikura.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setPurikura(isChecked);
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_PURIKURA_SEEN, true).apply();
                restartCamera();
            }
        });
        return rootView;
    }

    /** Shows the panel, sliding it up into place. */
    public void open() {
        getFragmentManager().beginTransaction().show(this).commitAllowingStateLoss();
        if (rootView != null) {
            rootView.setTranslationY(rootView.getHeight());
            rootView.animate().translationY(0).setDuration(200);
        }
    }

    /** Closes the panel. */
    public void reset() {
        if (isAdded() && !isHidden()) {
            getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
        }
    }

    /** Over the full-screen preview the panel is see-through; below a 3:4 or 1:1 preview it is solid. */
    public void setCameraRatio(CameraRatioType ratio) {
        if (rootView != null) {
            rootView.setBackgroundColor(ratio == CameraRatioType.RATIO_FULL ? 0x99000000 : Color.BLACK);
        }
    }

    /** The camera screen restarts the camera with the settings just stored. */
    private void restartCamera() {
        ((MainFragment) getParentFragment()).refreshCamera(true);
    }

    private abstract class StrengthListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            restartCamera();
        }
    }
}
