// Stand-in for Permission (Minecraft); only what Brivarix uses.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {}
}
