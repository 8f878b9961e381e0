// Stand-in for Minecraft's ClientWorld (class_638).
package net.minecraft;

public final class class_638 extends class_1937 {
    /**
     * Takes no arguments, unlike Minecraft's ClientWorld constructor.
     */
    public class_638() {
        super(true);
    }
}
