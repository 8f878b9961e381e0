// Stand-in for Minecraft's PlayerEntity (class_1657): its UUID comes from its name, as an offline player's does.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_1657 extends class_1297 {
    public class_1657(class_1937 world, String name) {
        super(world);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
