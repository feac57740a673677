/*
 * Declares a callback that receives an angle measured in degrees.
 */
package cn.zalnevik.media.player;

public interface AngleListener {
    void onAngleChanged(int angleInDegree);
}
