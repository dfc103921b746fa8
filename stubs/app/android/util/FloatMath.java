package android.util;

/**
 * Stand-in for android.util.FloatMath, which SDK 23 removed and ImageManager still calls.
 */
public class FloatMath {
    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
