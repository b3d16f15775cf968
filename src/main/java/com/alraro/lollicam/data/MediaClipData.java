package com.alraro.lollicam.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recorded clip of a session: its state, its file and its length. The duration is -1 until
 * the recording of the clip ends.
 */
public class MediaClipData implements Parcelable {

    private final int state;
    private final String filePath;
    private long duration = -1;

    public MediaClipData(int state, String filePath) {
        this.state = state;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** {"state":0,"path":"...","duration":1500} */
    public static JSONObject toJson(MediaClipData clip) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", clip.state);
            json.put("path", clip.filePath);
            json.put("duration", clip.duration);
        } catch (JSONException e) {
            // put only throws for non-finite numbers, and these are ints and longs
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(state);
        out.writeString(filePath);
        out.writeLong(duration);
    }

    public static final Creator<MediaClipData> CREATOR = new Creator<MediaClipData>() {
        @Override
        public MediaClipData createFromParcel(Parcel in) {
            MediaClipData clip = new MediaClipData(in.readInt(), in.readString());
            clip.duration = in.readLong();
            return clip;
        }

        @Override
        public MediaClipData[] newArray(int size) {
            return new MediaClipData[size];
        }
    };
}
