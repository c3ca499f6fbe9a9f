// Stand-in for the Bukkit API (not the real one; README.md names it): only the members Sytevio calls.
package org.bukkit.permissions;

public class Permission {
    private final String name;
    private final PermissionDefault def;

    public Permission(String name, PermissionDefault def) {
        this.name = name;
        this.def = def;
    }

    public String getName() { return name; }

    public PermissionDefault getDefault() { return def; }
}
