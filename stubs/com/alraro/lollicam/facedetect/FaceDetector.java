package com.alraro.lollicam.facedetect;

/**
 * Stand-in for the app's face tracker (a native tracker that is not available here). It finds no
 * face: the face rect is all zeros and the rotation 0.
 */
public class FaceDetector {
    public FaceDetector(int mode) {
    }

    /** {left, top, right, bottom} of the tracked face; all 0 when there is none. */
    public int[] getFaceRect() {
        return new int[]{0, 0, 0, 0};
    }

    /** Roll of the tracked face in degrees. */
    public float getFaceRotation() {
        return 0f;
    }
}
