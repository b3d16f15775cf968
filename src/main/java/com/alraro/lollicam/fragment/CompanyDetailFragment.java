/*
 * Shows the company detail screen in settings. It inflates the layout and adds extra top spacing
 * only when the display is exactly 4:3. It wires three image buttons to this fragment, so that
 * each click opens a web address from string resources through ACTION_VIEW.
 */
package com.alraro.lollicam.fragment;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.base.BaseFragment;
import com.alraro.lollicam.utils.DeviceUtils;

public class CompanyDetailFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings_detail_company, container, false);

        // Starts false, so with no activity attached no spacing is added.
        boolean isLegacyRatio = false;
        if (activity != null) {
            Point realSize = new Point();
            // getRealSize gives the full display size including system bars, not only the app
            // window.
            activity.getWindowManager().getDefaultDisplay().getRealSize(realSize);
            // Matches only an exact width/height of 0.75, e.g. 1536x2048 in portrait; the same
            // display in landscape gives about 1.33 and fails the check.
            isLegacyRatio = ((float) realSize.x / (float) realSize.y) == (3f / 4f);
        }

        // Extra top spacing on 4:3 displays
        if (isLegacyRatio) {
            // These 30 are raw pixels, while the two margins below are converted from dp by
            // DeviceUtils.
            v.setPadding(0, 30, 0, 0);

            // The casts require both views to sit in a LinearLayout; the margins are edited in
            // place on the returned view before any layout pass.
            TextView motoView = v.findViewById(R.id.settings_company_moto);
            ((LinearLayout.LayoutParams) motoView.getLayoutParams()).topMargin = DeviceUtils.dpToPx(motoView.getContext(), 24f);
            LinearLayout companyContainer = v.findViewById(R.id.settings_company_container);
            ((LinearLayout.LayoutParams) companyContainer.getLayoutParams()).topMargin = DeviceUtils.dpToPx(companyContainer.getContext(), 25f);
        }

        ImageButton homepage = v.findViewById(R.id.settings_company_homepage);
        ImageButton facebook = v.findViewById(R.id.settings_company_facebook);
        ImageButton instagram = v.findViewById(R.id.settings_company_instagram);

        // All three buttons share this fragment's onClick, which tells them apart by view id.
        homepage.setOnClickListener(this);
        facebook.setOnClickListener(this);
        instagram.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // The intent only gets data and is started when the id matches one of the three buttons;
        // any other id does nothing.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        switch (v.getId()) {
            case R.id.settings_company_homepage:
                intent.setData(Uri.parse(getString(R.string.web_link_homepage)));
                startActivity(intent);
                break;
            case R.id.settings_company_facebook:
                intent.setData(Uri.parse(getString(R.string.web_link_facebook)));
                startActivity(intent);
                break;
            case R.id.settings_company_instagram:
                intent.setData(Uri.parse(getString(R.string.web_link_instagram)));
                startActivity(intent);
                break;
        }
    }
}
