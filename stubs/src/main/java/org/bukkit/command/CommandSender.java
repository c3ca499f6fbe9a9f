// Stand-in for the Bukkit API (see stubs/README in the project README): only the members Sytevio calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();
}
