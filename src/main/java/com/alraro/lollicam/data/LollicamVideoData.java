/*
 * Holds one capture session: the recorded clips and their summed duration, the output paths, and
 * metadata such as orientation, location, playback rate, save type and shutter mode. Recording
 * adds a clip and then sets its duration once it is known; undo drops the newest clip and
 * subtracts its time. The object can pass between Android components as a Parcelable, where
 * writeToParcel and the private Parcel constructor must write and read the same fields in the same
 * order.
 */
package com.alraro.lollicam.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.alraro.lollicam.LollicamConstant;
import com.alraro.lollicam.debug.SLLog;
import com.alraro.lollicam.sensor.OrientationSensor;

import java.util.ArrayList;
import java.util.List;

public class LollicamVideoData implements Parcelable {

    private final List<MediaClipData> clips = new ArrayList<>();
    private final List<MediaClipData> pendingClips = new ArrayList<>();
    /**
     * Sum of the durations set through setLastClipDuration, lowered again by undo; clips whose
     * duration was never set add nothing.
     */
    private long totalDuration;
    private String videoPath;
    private String thumbnailPath;
    private boolean finished;
    private float aspectRatio;
    private float playbackRate;
    private int orientation;
    /**
     * Latitude then longitude; stays {0, 0} until setLocation receives a non-null location.
     */
    private double[] coordinates;
    private String label;
    private boolean flipped;
    private boolean locked;
    private String note;
    private SaveType saveType;
    /**
     * Stored as the ShutterMode ordinal and turned back with values()[...], so reordering the
     * enum's constants changes what saved or parcelled values mean.
     */
    private int shutterMode;

    private int width;
    private int height;

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Each code must equal its ordinal: writeToParcel writes code, and the Parcel constructor
     * looks it up with values()[code].
     */
    public enum SaveType {

        NONE(0),
        IMAGE(1),
        GIF_VIDEO(2),
        GIF(3),
        VIDEO(4);

        private final int code;

        SaveType(int code) {
            this.code = code;
        }
    }

    public LollicamVideoData() {

        videoPath = null;
        thumbnailPath = null;
        totalDuration = 0;
        finished = false;
        // 4.0f / 3.0f is about 1.333; no shown method changes it after construction.
        aspectRatio = 4.0f / 3.0f;
        playbackRate = 1.0f;
        orientation = OrientationSensor.ScreenOrientation.PORTRAIT.value;
        coordinates = new double[2];
        label = null;
        flipped = false;
        locked = false;
        saveType = SaveType.NONE;
        shutterMode = LollicamConstant.ShutterMode.NORMAL.ordinal();
        width = 0;
        height = 0;
    }

    /**
     * Clears the clips and the per-recording choices, but keeps orientation, location, aspect
     * ratio, size, shutter mode and the finished flag.
     */
    public void reset() {
        clips.clear();

        totalDuration = 0;
        playbackRate = 1.0f;
        saveType = SaveType.NONE;

        flipped = false;
        locked = false;

        thumbnailPath = null;
        videoPath = null;

        label = null;
        flipped = false;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String path) {
        videoPath = path;
    }

    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void undo() {
        removeLastClip();
    }

    /**
     * setLastClipDuration only fills in a clip whose duration reads -1, so a new clip must report
     * -1 until its duration is set.
     */
    public void addClip(int state, @NonNull String path) {
        clips.add(new MediaClipData(state, path));
    }

    public int getClipCount() {
        return clips.size();
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    /**
     * Acts only on the newest clip, and only while its duration is -1. A positive value is stored
     * and added, e.g. a total of 2000 plus 1500 gives 3500; zero or a negative value drops the
     * clip. A second call finds the duration already set and does nothing.
     */
    public void setLastClipDuration(long duration) {
        if (clips.size() > 0) {

            MediaClipData data = clips.get(clips.size() - 1);
            if (duration > 0 && data.getDuration() == -1) {
                clips.get(clips.size() - 1).setDuration(duration);
                totalDuration += duration;
            } else if (duration <= 0 && data.getDuration() == -1) {
                clips.remove(data);
            }
        }
    }

    private void removeLastClip() {
        if (clips.size() > 0) {
            MediaClipData data = clips.remove(clips.size() - 1);
            // Math.max keeps a clip still at -1 from raising the total by 1 when it is removed.
            totalDuration -= Math.max(0, data.getDuration());
        }
    }

    /**
     * The internal list itself is returned, so adding or removing through it bypasses
     * totalDuration.
     */
    public List<MediaClipData> getClips() {
        return clips;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setPlaybackRate(float rate) {
        this.playbackRate = rate;
    }

    public float getPlaybackRate() {
        return playbackRate;
    }

    public void resetFinished() {
        finished = false;
    }

    /**
     * The OR keeps the flag sticky: once true, setFinished(false) leaves it true until
     * resetFinished is called.
     */
    public void setFinished(boolean finished) {
        this.finished = this.finished | finished;
    }

    public boolean isFinished() {
        return finished;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setLocation(Location location) {
        if (location != null) {
            setCoordinates(new double[] { location.getLatitude(), location.getLongitude() });
        }
    }

    /**
     * Anything other than a two-element array is ignored, and the previous coordinates stay.
     */
    private void setCoordinates(double[] coords) {
        if ((coords != null) && (coords.length == 2)) {
            coordinates = coords;
        }
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setLabel(String text) {
        label = text;
    }

    public String getLabel() {
        return label;
    }

    public void setSaveType(SaveType type) {
        saveType = type;
    }

    public SaveType getSaveType() {
        return saveType;
    }

    /** Whether stickers were applied to the capture. */
    public void setHasItem(boolean hasItem) {
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setShutterMode(LollicamConstant.ShutterMode mode) {
        shutterMode = mode.ordinal();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public LollicamConstant.ShutterMode getShutterMode() {
        // Throws ArrayIndexOutOfBoundsException if shutterMode is outside the enum's ordinal
        // range.
        return LollicamConstant.ShutterMode.values()[shutterMode];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(videoPath);
        out.writeString(thumbnailPath);
        out.writeFloat(playbackRate);
        out.writeFloat(aspectRatio);
        out.writeInt(orientation);
        // Writes exactly two doubles, which relies on setCoordinates keeping the array at length
        // two.
        out.writeDouble(coordinates[0]);
        out.writeDouble(coordinates[1]);
        out.writeString(label);
        out.writeInt(flipped ? 1 : 0);
        out.writeInt(saveType.code);
        out.writeInt(shutterMode);

        out.writeInt(width);
        out.writeInt(height);

        out.writeString(note);

        MediaClipData[] clipArray = new MediaClipData[clips.size()];
        clips.toArray(clipArray);
        // Clips go last as a Parcelable array; MediaClipData must itself be Parcelable for both
        // this write and the read below.
        out.writeParcelableArray(clipArray, 0);
    }

    // Parcel Creator

    public static final Creator<LollicamVideoData> CREATOR = new Creator<LollicamVideoData>() {

        // Helper that createFromParcel delegates to.
        public LollicamVideoData parseParcel(Parcel in) {
            return new LollicamVideoData(in);
        }

        @Override
        public LollicamVideoData[] newArray(int size) {
            return new LollicamVideoData[size];
        }

        @Override
        public LollicamVideoData createFromParcel(Parcel in) {
            return parseParcel(in);
        }
    };

    private LollicamVideoData(Parcel in) {

        // Defaults for fields the parcel doesn't carry.
        finished = false;
        coordinates = new double[2];
        locked = false;

        videoPath = in.readString();
        thumbnailPath = in.readString();
        playbackRate = in.readFloat();
        aspectRatio = in.readFloat();
        orientation = in.readInt();
        coordinates[0] = in.readDouble();
        coordinates[1] = in.readDouble();
        label = in.readString();
        flipped = in.readInt() > 0;
        // Relies on SaveType codes matching ordinals; an unknown code throws
        // ArrayIndexOutOfBoundsException.
        saveType = SaveType.values()[in.readInt()];
        shutterMode = in.readInt();
        width = in.readInt();
        height = in.readInt();
        note = in.readString();

        // A ClassCastException leaves the fields already read in place and restores the object
        // with no clips.
        try {
            // Parcel returns a Parcelable[], so the clips are cast one by one
            Parcelable[] parcelables = in.readParcelableArray(MediaClipData.class.getClassLoader());
            for (Parcelable parcelable : parcelables) {
                clips.add((MediaClipData) parcelable);
            }
        } catch (ClassCastException e) {
            SLLog.e(getClass().getSimpleName(), "ClipDataList has nothing.", e);
            clips.clear();
        }
    }
}
