// Stand-in for Minecraft's KeyBinding (class_304): counts the presses of its key until the game reads them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    /** Every key binding, by its translation key. */
    public static final Map<String, class_304> field_1657 = new HashMap<>();
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        field_1657.put(translationKey, this);
    }

    public void press() {
        timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
