/*
 * Wraps an Android Path that starts at the given point and grows by straight segments, recording
 * the latest point reached.
 */
package biz.valdelix.blockpuzzle.bpnew;

import android.graphics.Path;

public class PathBuilder {
    public Path path;
    private float lastX;
    private float lastY;
    
    public PathBuilder(float x, float y) {
        path = new Path();
        lastX = x;
        lastY = y;
        path.moveTo(x, y);
    }
    
    public void lineTo(float x, float y) {
        path.lineTo(x, y);
        lastX = x;
        lastY = y;
    }
}
