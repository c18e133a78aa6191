/*
 * Handles the "/world" command by dispatching its subcommands to handlers that use the API client
 * and kick affected online players. handleCommand checks the label, prints usage when no argument
 * is given, and picks a handler from the first argument. Each handler sends the result or the
 * exception message to the sender and logs failures at severe level.
 */
package synomex.mc_worldcoin;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandHandler {
    private final ApiClient apiClient;
    private final MCWorldcoin plugin;
    
    public CommandHandler(MCWorldcoin plugin, ApiClient apiClient) {
        this.plugin = plugin;
        this.apiClient = apiClient;
    }
    
    /**
     * Returns false when the label is not "world" or the subcommand is unknown, which makes Bukkit
     * show the command's usage; every handled path returns true, including on error.
     */
    public boolean handleCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!label.equalsIgnoreCase("world")) {
            return false;
        }
        
        if (args.length == 0) {
            sender.sendMessage("Usage: /world [");
            sender.sendMessage("  userlist");
            sender.sendMessage("  ban <player> <reason>");
            sender.sendMessage("]");
            return true;
        }
        
        // Lower-casing lets "BAN" and "ban" reach the same handler.
        switch (args[0].toLowerCase()) {
            case "userlist":
                return handleUserList(sender);
                
            case "ban":
                return handleBan(sender, args);
                
            case "tempban":
                return handleTempBan(sender, args);
                
            default:
                return false;
        }
    }
    
    private boolean handleUserList(CommandSender sender) {
        try {
            List<String> verifiedUsers = apiClient.getVerifiedUsers();
            sender.sendMessage("Verified Users:");
            verifiedUsers.forEach(username -> sender.sendMessage("- " + username));
            return true;
        } catch (Exception e) {
            sender.sendMessage("Error fetching verified users: " + e.getMessage());
            plugin.getLogger().severe(e.getMessage());
            // Returning true on failure means the sender sees only the error text, not Bukkit's
            // usage message.
            return true;
        }
    }
    
    private boolean handleBan(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("Usage: /world ban <player> <reason>");
            return true;
        }
        
        String playerName = args[1];
        // Every word from index 2 onward is rejoined with single spaces, so args
        // ["ban","Steve","griefing","spawn"] give the reason "griefing spawn".
        String banReason = String.join(" ", Arrays.copyOfRange(args, 2, args.length));

        try {
            // The ban is sent before any kick, so if this call throws, the player stays online and
            // the catch block reports the error.
            apiClient.banPlayer(playerName, banReason);

            // Kick the player if they're online
            Player player = plugin.getServer().getPlayer(playerName);
            // getPlayer returns null when the player is not online, so offline players are only
            // banned through the API.
            if (player != null) {
                player.kick(Component.text("Banned: " + banReason));
            }

            sender.sendMessage("Player " + playerName + " has been banned for: " + banReason);
            return true;
        } catch (Exception e) {
            sender.sendMessage("Error banning player: " + e.getMessage());
            plugin.getLogger().severe(e.getMessage());
            return true;
        }
    }
    
    private boolean handleTempBan(CommandSender sender, String[] args) {
        // Needs the subcommand, a player, a duration and at least one word of reason.
        if (args.length < 4) {
            sender.sendMessage("Usage: /world tempban <player> <duration> <reason>");
            return true;
        }
        
        String playerName = args[1];
        String durationStr = args[2];
        String banReason = String.join(" ", Arrays.copyOfRange(args, 3, args.length));

        try {
            // The duration is parsed before any kick, so a malformed value throws here, nobody is
            // kicked, and the sender gets the exception message.
            Date expiration = calculateExpirationDate(durationStr);

            // Kick the player if they're online
            Player player = plugin.getServer().getPlayer(playerName);
            if (player != null) {
                player.kick(Component.text("Banned until: " + expiration.toString() + "\nReason: " + banReason));
            }

            sender.sendMessage("Player " + playerName + " has been temporarily banned until " + expiration);
            return true;
        } catch (Exception e) {
            sender.sendMessage("Error temp-banning player: " + e.getMessage());
            plugin.getLogger().severe(e.getMessage());
            return true;
        }
    }
    
    private Date calculateExpirationDate(String duration) {
        Calendar cal = Calendar.getInstance();
        // The last character is the unit and the rest is the number, so "12h" gives amount 12 and
        // unit 'h'. A bare "d" leaves an empty number and throws NumberFormatException.
        int amount = Integer.parseInt(duration.substring(0, duration.length() - 1));
        char unit = duration.charAt(duration.length() - 1);
        
        switch (Character.toLowerCase(unit)) {
            case 'd':
                cal.add(Calendar.DAY_OF_MONTH, amount);
                break;
            case 'h':
                // Calendar.add carries into larger fields, so adding 30 hours moves the date
                // forward one day and six hours.
                cal.add(Calendar.HOUR, amount);
                break;
            case 'm':
                cal.add(Calendar.MINUTE, amount);
                break;
            default:
                throw new IllegalArgumentException("Invalid duration format. Use d for days, h for hours, or m for minutes");
        }
        
        // The expiry is measured from the moment of the call, in the default time zone.
        return cal.getTime();
    }
}
