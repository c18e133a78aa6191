// Stand-in for the Paper server, not Paper: loads plugins/*.jar, then reads console lines: "join <name>",
// a plugin command, or "stop".
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File root;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();

    public Server(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            server.load(jar);
        }
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop"); ) {
            if (!line.startsWith("join ")) {
                server.dispatch(System.out::println, line);
            } else {
                server.join(line.substring(5));
            }
        }
        server.stop();
    }

    public void load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> yaml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yaml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(yaml), new File(root, "plugins/" + yaml.get("name")), loader);
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        String label = words[0].toLowerCase();
        for (JavaPlugin plugin : plugins) {
            // Only the exact lowercased name under commands in plugin.yml matches, whereas Paper
            // also accepts the aliases listed there.
            Map<?, ?> command = (Map<?, ?>) ((Map<?, ?>) plugin.getPluginMeta().yaml.get("commands")).get(label);
            if (command != null) {
                if (!plugin.onCommand(sender, new Command(), label, Arrays.copyOfRange(words, 1, words.length))) {
                    sender.sendMessage((String) command.get("usage"));
                }
            }
        }
    }

    public Player join(String name) throws Exception {
        Player player = new Player(this, name);
        players.put(name, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void stop() {
        // Only the scheduler stops. Unlike Paper, no plugin's onDisable is called and no player is
        // kicked.
        scheduler.shutdown();
    }

    public Player getPlayer(String name) {
        return players.get(name);
    }

    public Collection<Player> getOnlinePlayers() {
        // Returns the live, modifiable map view, which Player.kick removes from, while Paper's
        // collection is unmodifiable.
        return players.values();
    }

    public int getMaxPlayers() {
        // Fixed at 20, unlike Paper, which reports the configured limit.
        return 20;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }
}
