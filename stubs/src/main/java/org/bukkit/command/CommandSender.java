// Stand-in for Paper's CommandSender.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
}
