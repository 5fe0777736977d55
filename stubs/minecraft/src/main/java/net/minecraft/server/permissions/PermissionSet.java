// Stand-in for PermissionSet (Minecraft); only what Brivarix uses.
package net.minecraft.server.permissions;

public interface PermissionSet {

    boolean hasPermission(Permission permission);

    /** Grants every command level up to {@code level}. */
    static PermissionSet ofLevel(PermissionLevel level) {
        return p -> p instanceof Permission.HasCommandLevel h && h.level().compareTo(level) <= 0;
    }
}
