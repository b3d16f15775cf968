/*
 * Decides whether scheduled content may be shown now, using a date range, a set of weekdays and a
 * daily time window that Gson reads from JSON. isDisplayable checks these three in that order and
 * returns false at the first one that fails, logging which one when debug is on.
 */
package com.alraro.lollicam.data;

import com.google.gson.annotations.SerializedName;
import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DisplaySchedule {

    @SerializedName("start_date")
    private Date startDate;

    @SerializedName("expire_date")
    private Date expireDate;

    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("day_of_week")
    private List<String> dayOfWeek;

    @Override
    public String toString() {
        return "[start_date: " + startDate + ", expire_date: " + expireDate + ", start_time: "
                + startTime + "end_time: " + endTime + ", day_of_week: " + dayOfWeek + "]";
    }

    public boolean isDisplayable() {
        Calendar calendar = Calendar.getInstance();

        Date now = new Date();
        // Both ends of the range count as inside; only a moment strictly before startDate or
        // strictly after expireDate fails.
        if (now.before(startDate) || now.after(expireDate)) {
            if (SLConfig.isDebug()) {
                SLLog.d("DisplayTime", "geo-mode: display period do not match. start=" + startDate + ", end=" + expireDate);
            }
            return false;
        }

        boolean mayContinue = false;
        // Today's Calendar.DAY_OF_WEEK value is compared with each listed day name as converted by
        // DateUtils.getDayOfWeek; one match is enough, and an empty list never matches.
        int reference = calendar.get(Calendar.DAY_OF_WEEK);
        for (String day : dayOfWeek) {
            if (reference == DateUtils.getDayOfWeek(day)) {
                mayContinue = true;
            }
        }
        if (mayContinue) {
            // start_time and end_time must read "HH:mm"; a string without a colon or with
            // non-numeric parts throws instead of returning false.
            String[] start = startTime.split(":");
            String[] end = endTime.split(":");
            int startHour = Integer.valueOf(start[0]);
            int startMinute = Integer.valueOf(start[1]);
            int endHour = Integer.valueOf(end[0]);
            int endMinute = Integer.valueOf(end[1]);

            // All three times become minutes since midnight, e.g. "09:30" gives 9*60+30 = 570 and
            // 14:05 gives 845.
            int currentTime = (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
            int startTime = (startHour * 60) + startMinute;
            int endTime = (endHour * 60) + endMinute;

            // Both ends are inclusive: with start 570 and end 845, the minutes 09:30 and 14:05
            // both show.
            if (currentTime >= startTime && currentTime <= endTime) {
                return true;
            } else {
                if (SLConfig.isDebug()) {
                    SLLog.d("DisplayTime", "geo-mode: display time do not match. start=" + this.startTime + ", end=" + this.endTime);
                }
                return false;
            }
        } else {
            if (SLConfig.isDebug()) {
                SLLog.d("DisplayTime", "geo-mode: display day of the week do not match. dayOfWeek=" + dayOfWeek);
            }
            return false;
        }
    }
}
