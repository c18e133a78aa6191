package synomex.mc_worldcoin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import worldapi.WorldApiServer;

@SuppressWarnings("deprecation")
public class MCWorldcoinTest {
    private static final String DEV = "server: {uuid: u1, apiKey: key, environment: dev}";
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private WorldApiServer api;
    private Server server;

    @Before
    public void startApi() throws Exception {
        System.setOut(new PrintStream(log, true));
        api = new WorldApiServer("key", List.of("Alice", "Bob"));
    }

    @After
    public void stop() {
        System.setOut(console);
        // server is assigned only in start, so a test that never calls start would throw
        // NullPointerException here.
        server.stop();
        api.stop();
    }

    private Path start(String config) throws Exception {
        // The stub Server puts a plugin's data folder at root/plugins/<name>, so with root
        // "target" this path matches a plugin named MCWorldcoin.
        Path file = Path.of("target/plugins/MCWorldcoin/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        server = new Server(new File("target"));
        server.load(new File("target/classes"));
        return file;
    }

    private List<String> run(String line) {
        List<String> messages = new ArrayList<>();
        // messages::add serves as the CommandSender because that interface's single method takes a
        // String.
        server.dispatch(messages::add, line);
        return messages;
    }

    private Player join(String name) throws Exception {
        Player player = server.join(name);
        // The assertion requires any kick to come after join returns. The sleep then gives that
        // kick time to land before callers read kickMessage.
        assertNull(player.kickMessage);
        Thread.sleep(500);
        return player;
    }

    private boolean logged(String text) {
        return log.toString().contains(text);
    }

    @Test
    public void firstStartSavesNewUuidWhichRestartsReuse() throws Exception {
        Path config = start("server: {environment: dev}");
        // Pulls the generated uuid, made of word characters and hyphens after "uuid: ", out of the
        // rewritten config.
        String uuid = Files.readString(config).replaceAll("(?s).*uuid: ([-\\w]+).*", "$1");
        // SnakeYAML writes the empty key as '' and keeps the insertion order, so environment stays
        // first.
        assertEquals("server: {environment: dev, uuid: " + uuid + ", apiKey: ''}\n", Files.readString(config));
        assertTrue(logged("WARNING Generated new server UUID: " + uuid) && logged("MinecraftWorld plugin enabled!"));
        // With the key still empty, a restart must ask for registration. The third start replaces
        // '' with the matching key and must run in dev.
        start(Files.readString(config));
        assertTrue(logged("SEVERE Please visit https://minecraftworld.org to register your server UUID: " + uuid));
        start(Files.readString(config).replace("''", "key"));
        assertTrue(logged("Running in dev environment"));
    }

    @Test
    public void unreachableApiFailsTrustJoinsAndCommands() throws Exception {
        // With the API stopped first, every call fails to connect, and ApiClient turns that into
        // the "Could not reach" message checked below.
        api.stop();
        start(DEV);
        String error = "Could not reach the Minecraft World API at http://localhost:8080";
        assertTrue(logged("Asking API to trust this server...\n[MCWorldcoin] SEVERE Error pinging API: " + error));
        assertEquals("An error occurred while checking if you are allowed to join", join("Alice").kickMessage);
        assertTrue(logged("SEVERE Error checking if Alice is allowed to join: " + error));
        assertEquals(List.of("Error fetching verified users: " + error), run("world userlist"));
        assertEquals(List.of("Error banning player: " + error), run("world ban Bob griefing"));
    }

    @Test
    public void trustedServerSendsStatusAtOnce() throws Exception {
        start(DEV);
        // 20 is the stub Server's fixed getMaxPlayers, and no one has joined yet.
        Thread.sleep(1000);
        assertEquals("playerCount=0&maxPlayers=20", api.statuses.get("u1"));
    }

    @Test
    public void joinAdmitsOnlyVerifiedPlayersWhileApiIsHealthy() throws Exception {
        start(DEV);
        assertNull(join("Alice").kickMessage);
        assertEquals("You must verify your humanity at https://minecraftworld.org", join("Carol").kickMessage);
        // The flag makes /health answer "false", so even verified Bob is refused.
        api.healthy = false;
        assertEquals("The Minecraft World API is currently unavailable", join("Bob").kickMessage);
    }

    @Test
    public void worldAloneShowsUsage() throws Exception {
        start(DEV);
        assertEquals(List.of("Usage: /world [", "  userlist", "  ban <player> <reason>", "]"), run("world"));
    }

    @Test
    public void userlistShowsVerifiedPlayers() throws Exception {
        start(DEV);
        assertEquals(List.of("Verified Users:", "- Alice", "- Bob"), run("world userlist"));
    }

    @Test
    public void banIsRecordedAndKicks() throws Exception {
        start(DEV);
        Player bob = join("Bob");
        assertEquals(List.of("Player Bob has been banned for: griefing spawn"), run("world ban Bob griefing spawn"));
        assertEquals("Banned: griefing spawn", bob.kickMessage);
        // The reason recorded in api.bans makes /allowed answer false when Bob joins again.
        assertEquals("You are banned on the Minecraft World network", join("Bob").kickMessage);
    }

    @Test
    public void tempbanKicksUntilDurationFromNow() throws Exception {
        start(DEV);
        Player alice = join("Alice");
        // 2H is expected to mean 2 × 3600 × 1000 = 7,200,000 ms from now, compared below within 5
        // seconds.
        long expected = System.currentTimeMillis() + 2 * 3600 * 1000;
        String until = run("world tempban Alice 2H spam").get(0).replace("Player Alice has been temporarily banned until ", "");
        // Date.parse is deprecated, which the class-level SuppressWarnings covers. It reads the
        // date text the reply prints.
        assertTrue(Math.abs(Date.parse(until) - expected) < 5000);
        assertEquals("Banned until: " + until + "\nReason: spam", alice.kickMessage);
    }

    @Test
    public void unknownSubcommandShowsPluginUsage() throws Exception {
        start(DEV);
        assertEquals(List.of("/world <userlist | ban <player> <reason> | tempban <player> <duration> <reason>>"), run("world foo"));
    }

    @Test
    public void tooFewWordsOrBadDurationChangeNothing() throws Exception {
        start(DEV);
        join("Bob");
        assertEquals(List.of("Usage: /world ban <player> <reason>"), run("world ban Bob"));
        assertEquals(List.of("Usage: /world tempban <player> <duration> <reason>"), run("world tempban Bob 1d"));
        // The unit x is unknown in "2x". In "xd" the number part fails to parse, and its
        // NumberFormatException text is shown as is.
        assertTrue(run("world tempban Bob 2x spam").get(0).startsWith("Error temp-banning player: Invalid duration format"));
        assertEquals(List.of("Error temp-banning player: For input string: \"x\""), run("world tempban Bob xd spam"));
        // Bob still being online and no ban being recorded shows that none of the rejected
        // commands reached the API or kicked anyone.
        assertTrue(server.getOnlinePlayers().size() == 1 && api.bans.isEmpty());
    }
}
