// Stand-in for Minecraft's DrawContext (class_332): keeps the texts drawn through it, in order.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_332 {
    public final List<class_2561> drawnTexts = new ArrayList<>();

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        drawnTexts.add(text);
        return x;
    }
}
