// Stand-in for Paper's Player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Server;

public class Player {
    private final Server server;
    private final String name;
    public volatile String kickMessage;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Non-text components fail the TextComponent cast, while Paper accepts any Component.
     */
    public void kick(Component message) {
        if (server.getOnlinePlayers().remove(this)) {
            kickMessage = ((TextComponent) message).content();
            System.out.println(name + " was kicked: " + kickMessage);
        }
    }
}
