// Stand-in for Minecraft's Entity (class_1297): a thing with a place in a world.
package net.minecraft;

import java.util.UUID;

public class class_1297 {
    private final class_1937 world;
    protected UUID uuid = UUID.randomUUID();
    public double x;
    public double y;
    public double z;
    public boolean removed;

    public class_1297(class_1937 world) {
        this.world = world;
    }

    /**
     * Returns the Java class's simple name; Minecraft instead gives the custom name, else the
     * entity type's name.
     */
    public class_2561 method_5477() {
        return class_2561.method_43470(getClass().getSimpleName());
    }

    public class_2561 method_5476() {
        return method_5477().method_27661();
    }

    public class_1937 method_37908() {
        return world;
    }

    public boolean method_31481() {
        return removed;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_238 method_5829() {
        return new class_238(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3);
    }

    public double method_5858(class_1297 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
