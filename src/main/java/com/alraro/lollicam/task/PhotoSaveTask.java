package com.alraro.lollicam.task;

import android.media.ExifInterface;
import android.os.AsyncTask;

import com.alraro.lollicam.debug.SLConfig;
import com.alraro.lollicam.debug.SLLog;

import java.io.IOException;

/**
 * Writes the capture location into the EXIF of a saved JPEG. The coordinates are latitude then
 * longitude, as LollicamVideoData.getCoordinates() keeps them; {0, 0} there means no location was
 * known, and the file is left as it is.
 */
public class PhotoSaveTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "PhotoSaveTask";

    private final String path;
    private final double[] coords;

    public PhotoSaveTask(String path, double[] coords) {
        this.path = path;
        this.coords = coords;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (coords[0] == 0 && coords[1] == 0) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(coords[0]));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, coords[0] >= 0 ? "N" : "S");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(coords[1]));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, coords[1] >= 0 ? "E" : "W");
            exif.saveAttributes();
            return true;
        } catch (IOException e) {
            if (SLConfig.isDebug()) {
                SLLog.e(TAG, "failed to write location to " + path, e);
            }
            return false;
        }
    }

    /** Degrees as EXIF's degrees/minutes/seconds rationals: 37.5665 gives "37/1,33/1,59400/1000". */
    private static String toRational(double degrees) {
        double value = Math.abs(degrees);
        int d = (int) value;
        value = (value - d) * 60;
        int m = (int) value;
        long s = Math.round((value - m) * 60 * 1000);
        return d + "/1," + m + "/1," + s + "/1000";
    }
}
