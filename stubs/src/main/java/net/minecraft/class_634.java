// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the connection to a server.
package net.minecraft;

public final class class_634 {
}
