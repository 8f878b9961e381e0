// Stand-in for Minecraft's client (class_310): its world, player, connection, screen and thread.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class class_310 {
    private static class_310 instance;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public class_638 field_1687;
    public class_1657 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    public final class_761 field_1769 = new class_761();
    public final class_327 field_1772 = new class_327();
    public class_634 connection;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_634 method_1562() {
        return connection;
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
    }

    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    public void execute(Runnable task) {
        if (method_18854()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the tasks handed over from other threads. */
    public void method_5383() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }
}
