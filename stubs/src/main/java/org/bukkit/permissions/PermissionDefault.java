// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
package org.bukkit.permissions;

public enum PermissionDefault { TRUE, FALSE, OP, NOT_OP }
