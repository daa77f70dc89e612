/*
 * Three Rebound spring configurations shared as constants and built once when the class loads.
 */
package dravinix.com.textgenerator.util;

import com.facebook.rebound.SpringConfig;

public class SpringConfigsHolder {

    /**
     * Friction only: a fling of velocity v coasts v / friction pixels and stops there
     */
    public static final SpringConfig DRAGGING = new SpringConfig(0, 6);

    public static final SpringConfig NOT_DRAGGING = SpringConfig.fromOrigamiTensionAndFriction(40, 7);

    /**
     * Tension 100 and friction 10, against 40 and 7 above: a stiffer spring than NOT_DRAGGING.
     */
    public static final SpringConfig CAPTURING = SpringConfig.fromOrigamiTensionAndFriction(100, 10);
}
