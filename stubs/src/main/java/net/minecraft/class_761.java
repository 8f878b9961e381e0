// Stand-in for Minecraft's WorldRenderer (class_761): counts the reloads asked of it.
package net.minecraft;

public final class class_761 {
    public int reloads;

    public void method_3279() {
        reloads++;
    }
}
