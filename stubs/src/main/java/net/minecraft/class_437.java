// Stand-in for Minecraft's Screen (class_437).
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 field_22785;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_27535(class_310.method_1551().field_1772, field_22785, 0, 0, 0xFFFFFF);
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }
}
