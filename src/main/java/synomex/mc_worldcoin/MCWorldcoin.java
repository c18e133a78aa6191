package synomex.mc_worldcoin;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class. It also acts as its own event listener, so onPlayerJoin is registered in
 * onEnable.
 */
public class MCWorldcoin extends JavaPlugin implements Listener {
    private ApiClient apiClient;
    private CommandHandler commandHandler;
    private String serverUuid;
    private String apiKey;

    @Override
    public void onEnable() {
        // Load configuration
        saveDefaultConfig();
        
        // Initialize or load server UUID and API key
        initializeServerCredentials();
        
        // Get environment from config
        String environment = getConfig().getString("server.environment", "prod");

        // Initialize API client and command handler
        apiClient = new ApiClient(serverUuid, apiKey, environment, this);
        // The command handler is created before the trust request. This means /world commands
        // still have a handler if the API cannot be reached.
        commandHandler = new CommandHandler(this, apiClient);

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        this.getLogger().info("MinecraftWorld plugin enabled!");

        // First ask the API to trust the server
        try {
            getLogger().info("Asking API to trust this server...");
            // If this throws, onEnable returns early and no status timer is started. The join
            // check stays active.
            apiClient.askApiToTrustServer();
        } catch (Exception e) {
            getLogger().severe("Error pinging API: " + e.getMessage());
            return; // Don't schedule status updates if we can't reach the API
        }

        // Set up scheduled server status updates every 2 minutes (2400 ticks)
        getServer().getScheduler().runTaskTimerAsynchronously(
            this,
            () -> {
                try {
                    // This runs on an async scheduler thread every 2400 ticks. A failed update is
                    // only logged, and the timer keeps running.
                    int playerCount = getServer().getOnlinePlayers().size();
                    int maxPlayers = getServer().getMaxPlayers();
                    apiClient.updateServerStatus(playerCount, maxPlayers);
                } catch (Exception e) {
                    getLogger().warning("Failed to update server status: " + e.getMessage());
                }
            },
            0L,    // Initial delay (0 = start immediately)
            2400L  // Period (2400 ticks = 2 minutes)
        );
    }

    private void initializeServerCredentials() {
        // Try to load existing UUID from config
        serverUuid = getConfig().getString("server.uuid");
        apiKey = getConfig().getString("server.apiKey");
        String environment = getConfig().getString("server.environment", "prod");
        // The website from the plugin metadata appears in every registration or verification
        // message.
        String website = getPluginMeta().getWebsite();

        // If no UUID is set, generate a new one
        if (serverUuid == null || serverUuid.isEmpty()) {
            // A new UUID is written to config.yml right away so later restarts reuse the same
            // identity. The API key is left empty for the administrator to fill in.
            serverUuid = UUID.randomUUID().toString();
            getConfig().set("server.uuid", serverUuid);
            // Initialize empty API key field
            getConfig().set("server.apiKey", "");
            // Keep the environment setting
            getConfig().set("server.environment", environment);
            // This persists the UUID, the empty key and the environment together. Without it, a
            // new UUID would be generated on every start.
            saveConfig();
            getLogger().warning("Generated new server UUID: " + serverUuid);
            getLogger().warning("Please visit " + website + " to register your server and obtain an API key");
            getLogger().warning("Add the API key to config.yml under server.apiKey");
            // Returns before the environment log line, since no API key can exist yet for a newly
            // generated UUID.
            return;
        }

        // If no API key is set, warn the administrator
        if (apiKey == null || apiKey.isEmpty()) {
            getLogger().severe("No API key found in config.yml!");
            getLogger().severe("Please visit " + website + " to register your server UUID: " + serverUuid);
            getLogger().severe("Then add the API key to config.yml under server.apiKey");
            // Startup continues after this. The API client is still built with the missing or
            // empty key.
            return;
        }

        getLogger().info("Running in " + environment + " environment");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // commandHandler is set in onEnable before the trust request, so it is non-null here once
        // the plugin is enabled.
        return this.commandHandler.handleCommand(sender, command, label, args);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        final Player player = event.getPlayer();
        final String website = getPluginMeta().getWebsite();

        // Any exception from the checks below leads to a kick in the catch block. A player is
        // never admitted because the API failed.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                // healthcheck
                if (!apiClient.healthCheck()) {
                    // kick player if fails
                    kick(player, "The Minecraft World API is currently unavailable");
                    return;
                }

                // first test if the player is even a verified human
                getLogger().info("Checking if " + event.getPlayer().getName() + " is a verified human...");
                // The verification check runs before the ban check. An unverified player is kicked and
                // returns here, so the ban list is never queried for them.
                if(!apiClient.isPlayerVerified(player.getName())) {
                    // if not a verified human, kick them
                    kick(player, "You must verify your humanity at " + website);
                    return;
                }
                // then test if they are on ban list
                getLogger().info("Checking if " + event.getPlayer().getName() + " is on the ban list...");
                // A player is only kept on the server when both the verification check and the allowed
                // check pass.
                if(apiClient.isPlayerAllowed(player.getName())) {
                    // if is allowed, do nothing
                    return;
                }
                // if not allowed, kick them
                kick(player, "You are banned on the Minecraft World network");
            } catch (Exception e) {
                // If API call fails, deny join by default
                kick(player, "An error occurred while checking if you are allowed to join");
                getLogger().severe("Error checking if " + event.getPlayer().getName() + " is allowed to join: " + e.getMessage());
            }
        });
    }

    private void kick(Player player, String message) {
        getServer().getScheduler().runTask(this, () -> player.kick(Component.text(message)));
    }
}
