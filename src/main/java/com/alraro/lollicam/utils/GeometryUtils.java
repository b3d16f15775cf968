/*
 * Computes axis-aligned bounding boxes of rotated and scaled rectangles as float arrays ordered
 * left, top, right, bottom. Points are placed in polar form around a centre: distance and
 * angleDegrees give the radius and an angle measured from the y axis, and sin and cos of the
 * rotated angle rebuild each point with y growing downward.
 */
package com.alraro.lollicam.utils;

import android.view.View;

public class GeometryUtils {

    /**
     * Widens a in place to also cover b and returns that same array.
     */
    public static float[] mergeBounds(float[] a, float[] b) {
        a[0] = a[0] < b[0] ? a[0] : b[0]; // left
        a[1] = a[1] < b[1] ? a[1] : b[1]; // top
        a[2] = a[2] > b[2] ? a[2] : b[2]; // right
        a[3] = a[3] > b[3] ? a[3] : b[3]; // bottom

        return a;
    }

    /**
     * Rotates the four corners about the view centre by getRotation and scales their radius by
     * getScaleX only. For a 100 by 100 view at (0,0) with no rotation the radius is about 70.71
     * and the angle 45, and the corners come out as (0,0), (100,0), (100,100), (0,100).
     */
    public static float[] getViewBounds(View view) {

        final float centerX = view.getX() + (view.getWidth() / 2.0f);
        final float centerY = view.getY() + (view.getHeight() / 2.0f);
        final float originDistance = distance(view.getX(), view.getY(), centerX, centerY);
        final float originAngle = angleDegrees(view.getX(), view.getY(), centerX, centerY);
        float currentScaleX = view.getScaleX();
        float[] ret = new float[]{centerX, centerY, centerX, centerY};

        // Corner directions from the centre: top-left, top-right, bottom-right, bottom-left.
        float[] degrees = new float[]{
                -originAngle,
                originAngle,
                180.0f - originAngle,
                180.0f + originAngle
        };

        for (int i = 0; i < degrees.length; i++) {
            // degrees to radians
            float x = (currentScaleX * originDistance) * (float) Math.sin(Math.toRadians(view.getRotation() + degrees[i])) + centerX;
            float y = centerY - (currentScaleX * originDistance) * (float) Math.cos(Math.toRadians(view.getRotation() + degrees[i]));
            ret[0] = x < ret[0] ? x : ret[0];
            ret[2] = x > ret[2] ? x : ret[2];
            ret[1] = y < ret[1] ? y : ret[1];
            ret[3] = y > ret[3] ? y : ret[3];
        }

        return ret;
    }

    /**
     * The four corners of rect are rotated and scaled about the pivot and the box around the
     * results is returned.
     */
    public static float[] transformBounds(float[] rect, float pivX, float pivY, float rotation, float scaling) {

        float[] points = new float[]{
                rect[0], rect[1],
                rect[2], rect[1],
                rect[2], rect[3],
                rect[0], rect[3]
        };

        float ret[] = new float[] {
                9999.0f, 9999.0f, -9999.0f, -9999.0f
        };

        for (int i = 0;  i < 4; i++) {
            int index = i * 2;
            float[] newPos = rotatePoint(points[index], points[index + 1], pivX, pivY, rotation, scaling);
            ret[0] = newPos[0] < ret[0] ? newPos[0] : ret[0];
            ret[2] = newPos[0] > ret[2] ? newPos[0] : ret[2];
            ret[1] = newPos[1] < ret[1] ? newPos[1] : ret[1];
            ret[3] = newPos[1] > ret[3] ? newPos[1] : ret[3];
        }

        return ret;
    }

    /**
     * The angle from the point to the pivot is subtracted from degrees; a point 10 right of the
     * pivot has angle -90, so degrees 0 returns it unchanged and degrees 90 moves it to 10 below
     * the pivot.
     */
    public static float[] rotatePoint(float x, float y, float pivX, float pivY, float degrees, float scaling) {
        float[] ret = {0, 0};
        float originDistance = distance(x, y, pivX, pivY);
        float originAngle = angleDegrees(x, y, pivX, pivY);

        // degrees to radians
        ret[0] = pivX + (scaling * originDistance) * (float) Math.sin(Math.toRadians(degrees - originAngle));
        ret[1] = pivY - (scaling * originDistance) * (float) Math.cos(Math.toRadians(degrees - originAngle));
        return ret;
    }

    static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    static float angleDegrees(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // atan2 takes dx before dy, so 0 points along +y and positive angles turn toward +x;
        // results lie between -180 and 180.
        float radians = (float) Math.atan2(dx, dy);
        return (float) (radians * 180.0f / Math.PI);
    }
}
