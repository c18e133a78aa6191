// Stand-in for Paper's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private PluginMeta meta;
    private File configFile;
    private URLClassLoader loader;
    private FileConfiguration config;

    public void init(Server server, PluginMeta meta, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.meta = meta;
        this.configFile = new File(dataFolder, "config.yml");
        this.loader = loader;
        logger.setUseParentHandlers(false);
        logger.addHandler(new StreamHandler() {
            public void publish(LogRecord record) {
                System.out.println("[" + meta.yaml.get("name") + "] " + record.getLevel() + " " + record.getMessage());
            }
        });
    }

    private static <T> T io(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public void saveDefaultConfig() {
        configFile.getParentFile().mkdirs();
        if (!configFile.exists()) {
            io(() -> Files.copy(loader.findResource("config.yml").openStream(), configFile.toPath()));
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike Bukkit, a missing or unreadable file throws IllegalStateException instead of
            // giving an empty configuration, and the jar's config.yml is not attached as defaults.
            config = new FileConfiguration(io(() -> new Yaml().load(Files.readString(configFile.toPath()))));
        }
        return config;
    }

    public void saveConfig() {
        io(() -> Files.writeString(configFile.toPath(), getConfig().dump()));
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }
}
