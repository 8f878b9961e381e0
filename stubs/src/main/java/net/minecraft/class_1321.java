// Stand-in for Minecraft's TameableEntity (class_1321).
package net.minecraft;

public abstract class class_1321 extends class_1297 {
    protected boolean tamed;

    protected class_1321(class_1937 world) {
        super(world);
    }

    public boolean method_6181() {
        return tamed;
    }
}
