// Stand-in for Minecraft's EntityHitResult (class_3966): the entity the crosshair is on.
package net.minecraft;

public final class class_3966 extends class_239 {
    private final class_1297 entity;

    public class_3966(class_1297 entity) {
        this.entity = entity;
    }

    public class_1297 method_17782() {
        return entity;
    }
}
