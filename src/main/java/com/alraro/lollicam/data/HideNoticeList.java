/*
 * Tracks notices the user chose to hide, each with a tag, the time it was added and a period.
 * isNoticeHidden answers for one tag and also removes notices whose period has passed, saving the
 * shortened list through AppPreferences.
 */
package com.alraro.lollicam.data;

import android.content.Context;

import com.alraro.lollicam.AppPreferences;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HideNoticeList {

    private List<Notice> notices = new ArrayList<>();

    /**
     * Duplicates aren't merged: adding the same tag twice keeps two entries, and either one still
     * in its period hides the notice.
     */
    public void addNotice(String tag, int period) {
        notices.add(new Notice(tag, new Date(), period));
    }

    /**
     * A null tag throws as soon as any notice is still within its period, since tag is the
     * receiver of equals.
     */
    public boolean isNoticeHidden(Context context, String tag) {
        List<Notice> expiredNotices = new ArrayList<>();
        boolean result = false;

        for (Notice notice : this.notices) {
            if (DateUtils.isWithinPeriod(notice.getShownAt(), notice.getPeriod())) {
                if (tag.equals(notice.getKey())) {
                    if (SLConfig.isDebug()) {
                        SLLog.d("HideNoticeList", "need to hide notice (" + notice.getShownAt().toString() + ")");
                    }
                    result = true;
                }
            } else {
                if (SLConfig.isDebug()) {
                    SLLog.d("HideNoticeList", "need to show notice (" + notice.getShownAt().toString() + ")");
                }
                // Expired notices are collected and removed after the loop, because removing from
                // the list while the for-each iterates it throws ConcurrentModificationException.
                expiredNotices.add(notice);
            }
        }

        if (!expiredNotices.isEmpty()) {
            this.notices.removeAll(expiredNotices);

            // Preferences are written only when something expired; a lookup that finds nothing
            // stale saves nothing.
            AppPreferences.getInstance(context).setHideWebNotice(this);
        }

        return result;
    }

    private class Notice {
        private String key;
        private Date shownAt;
        private int period;

        public Notice(String key, Date shownAt, int period) {
            this.key = key;
            this.shownAt = shownAt;
            this.period = period;
        }

        public String getKey() {
            return this.key;
        }

        public Date getShownAt() {
            return this.shownAt;
        }

        public int getPeriod() {
            return this.period;
        }
    }
}
