/*
 * Two shared popup durations of 100 ms, public and reassignable.
 */
package utils;

import javafx.util.Duration;

public class AnimationValues {

    public static Duration popup = Duration.millis(100);
    public static Duration popupWindow = Duration.millis(100);
}
