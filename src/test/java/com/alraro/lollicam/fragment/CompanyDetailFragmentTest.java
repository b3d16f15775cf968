/*
 * Attaches CompanyDetailFragment to a bare FragmentActivity and clicks each link button in turn.
 * Each click must start an ACTION_VIEW intent whose data is the matching web link string.
 */
package com.alraro.lollicam.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.alraro.lollicam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each company link button opens its web link in a browser. */
@RunWith(RobolectricTestRunner.class)
public class CompanyDetailFragmentTest {

    @Test
    public void linksOpenActionView() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CompanyDetailFragment()).commitNow();

        // The two arrays pair by index: the button at each position must open the string at that
        // same position.
        int[] buttons = {R.id.settings_company_homepage, R.id.settings_company_facebook, R.id.settings_company_instagram};
        int[] links = {R.string.web_link_homepage, R.string.web_link_facebook, R.string.web_link_instagram};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against only the intent it started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(links[i]), intent.getDataString());
        }
    }
}
