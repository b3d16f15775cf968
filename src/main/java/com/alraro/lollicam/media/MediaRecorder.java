package com.alraro.lollicam.media;

import com.alraro.lollicam.debug.SLLog;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone for an audio-only clip (AAC in MPEG-4) into a temporary file, on
 * android.media.MediaRecorder.
 */
public class MediaRecorder {
    private static final String TAG = "MediaRecorder";

    private android.media.MediaRecorder recorder;
    private File outputFile;

    public MediaRecorder() {
    }

    /** Starts recording; a recording still running is finished first. */
    public synchronized void start() {
        if (recorder != null) {
            finish();
        }
        try {
            outputFile = File.createTempFile("audio_", ".m4a");
            recorder = new android.media.MediaRecorder();
            recorder.setAudioSource(android.media.MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            SLLog.e(TAG, "start failed", e);
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Stops the recording. False when a started recording failed (e.g. stopped before any audio
     * was taken); true when it was saved or nothing was recording.
     */
    public synchronized boolean finish() {
        if (recorder == null) {
            return true;
        }
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            SLLog.e(TAG, "finish failed", e);
            saved = false;
            outputFile.delete();
        }
        recorder.release();
        recorder = null;
        return saved;
    }
}
