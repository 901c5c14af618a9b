/*
 * Tests the Whitelist plug-in end to end by feeding console lines to a StandInServer and checking
 * what it prints, the plug-in's config.yml, and the rows of the whitelist table in a local
 * MySQL-protocol database. Each test starts with that table dropped and a server freshly built
 * over a new temporary folder. restart() builds another server over the same folder, so the config
 * and the database carry over. run() clears the captured output first, so each call returns only
 * the text its own lines produced.
 */
package me.brimetix.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job through the stand-in server, against the MariaDB of config.yml; the table is dropped first. */
class WhitelistTest {
	/**
	 * The reply a player without permission nodes gets for any whitelist command, with the "to
	 * Steve: " prefix that the server adds to each message.
	 */
	static final String DENIED = "to Steve: >> Unknown command. Type \"/help\" for help.\n";

	/**
	 * JUnit gives each test a new folder, so config.yml starts each test from the plug-in's
	 * default; restarts within one test share it.
	 */
	@TempDir
	File folder;
	/**
	 * Receives both the plug-in's log lines and every message the server prints; the PrintStream
	 * flushes on each line.
	 */
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	StandInServer server;

	@BeforeEach
	void start() throws Exception {
		try (Connection database = database()) {
			// The plug-in must create the table again on enable;
			// startCreatesTableAndConfigAndLoadsRows reads it straight after.
			database.createStatement().execute("DROP TABLE IF EXISTS whitelist");
		}
		restart();
	}

	void restart() throws ReflectiveOperationException {
		// The new server's constructor enables the plug-in, so the output then holds only that
		// enable log.
		output.reset();
		server = new StandInServer(folder, new PrintStream(output, true));
	}

	String run(String... lines) throws ReflectiveOperationException {
		output.reset();
		for (String line : lines) {
			server.console(line);
		}
		return output.toString();
	}

	/**
	 * Opens a new connection on each call; callers close it with try-with-resources.
	 */
	static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/whitelist", "whitelist", "whitelist");
	}

	static List<String> rows() throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection database = database();
				ResultSet result = database.createStatement().executeQuery("SELECT * FROM whitelist ORDER BY Username")) {
			while (result.next()) {
				// Gives "Name played uuid", e.g. "Steve true" plus Steve's UUID, in Username
				// order, to compare with row().
				rows.add(result.getString("Username") + " " + result.getBoolean("Played") + " " + result.getString("UUID"));
			}
		}
		return rows;
	}

	static String row(String name, boolean played) {
		// The UUID comes from Bukkit.getOfflinePlayer, the same source the server uses for logins.
		return name + " " + played + " " + Bukkit.getOfflinePlayer(name).getUniqueId();
	}

	String config() throws Exception {
		// The server puts the data folder at plugins/ plus the name from plugin.yml.
		return Files.readString(new File(folder, "plugins/Whitelist/config.yml").toPath());
	}

	@Test
	void startCreatesTableAndConfigAndLoadsRows() throws Exception {
		assertEquals("[Whitelist] Whitelist Enabled\n", output.toString());
		assertTrue(config().contains("table: whitelist"));
		assertEquals(List.of(), rows());
		run("whitelist add Steve", "stop");
		// Steve's entry survives the restart in the database, so his login succeeds.
		restart();
		assertEquals("Steve joined the game\n", run("login Steve"));
	}

	@Test
	void unreachableDatabaseRefusesEveryLogin() throws Exception {
		run("whitelist add Steve", "stop");
		Main main = (Main) server.plugin;
		// The connection on this port fails, as the log asserted below shows; saving first lets
		// the new plug-in read it.
		main.getConfig().set("port", 1);
		main.saveConfig();
		restart();
		assertTrue(output.toString().contains("[Whitelist] Unable to establish database connection... Disabling Whitelist"));
		// Steve, though listed, is still refused, and the command is left with no executor.
		assertEquals("Steve was refused: You are not on the Whitelist.\nTo apply visit apply.example\n"
				+ "to CONSOLE: /whitelist has no executor\n", run("login Steve", "whitelist list"));
	}

	@Test
	void loginLetsListedPlayersInAndRecordsTheirName() throws Exception {
		assertEquals("Steve was refused: You are not on the Whitelist.\nTo apply visit apply.example\n", run("login Steve"));
		try (Connection database = database()) {
			// Alex's row starts with an old name and no Played value; the login must rename it and
			// mark it played.
			PreparedStatement insert = database.prepareStatement("INSERT INTO whitelist (UUID, Username) VALUES (?, 'OldName')");
			insert.setString(1, Bukkit.getOfflinePlayer("Alex").getUniqueId().toString());
			insert.execute();
		}
		run("whitelist add Steve");
		assertEquals("Alex joined the game\nSteve joined the game\n", run("login Alex", "login Steve"));
		assertEquals(List.of(row("Alex", true), row("Steve", true)), rows());
		// Logins run on threads of their own.
		List<AsyncPlayerPreLoginEvent> logins = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			run("whitelist add P" + i);
			logins.add(new AsyncPlayerPreLoginEvent("P" + i, Bukkit.getOfflinePlayer("P" + i).getUniqueId()));
		}
		// Calls onLogin directly from several threads, skipping the server.
		logins.parallelStream().forEach(((Main) server.plugin)::onLogin);
		assertTrue(logins.stream().allMatch(login -> login.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED));
		// 22 played rows are the 20 P players plus Alex and Steve.
		assertEquals(22, rows().stream().filter(row -> row.contains(" true ")).count());
	}

	@Test
	void offAndOnApplyAtOnceAndOverRestart() throws Exception {
		assertEquals("to CONSOLE: Whitelist has been disabled\n", run("whitelist off"));
		assertTrue(config().contains("enabled: false"));
		assertEquals("Steve joined the game\n", run("login Steve"));
		run("stop");
		restart();
		assertEquals("Alex joined the game\n", run("login Alex"));
		assertEquals("to CONSOLE: Whitelist has been enabled\n", run("whitelist on"));
		assertTrue(config().contains("enabled: true"));
		assertTrue(run("login Bob").startsWith("Bob was refused"));
	}

	@Test
	void addStoresTypedNameOnceAndChecksArgs() throws Exception {
		assertEquals("to CONSOLE: Steve has been added to the Whitelist.\n", run("whitelist add Steve"));
		run("login Steve");
		// Adding a listed player again keeps one row, and Played stays true.
		assertEquals("to CONSOLE: Steve has been added to the Whitelist.\n", run("whitelist add Steve"));
		assertEquals(List.of(row("Steve", true)), rows());
		// Both zero and two arguments give the usage line, spelled as the plug-in prints it.
		assertEquals("to CONSOLE: Usuage: /whitelist add <player>\n".repeat(2), run("whitelist add", "whitelist add a b"));
	}

	@Test
	void removeKicksOnlinePlayersAndMatchesOfflineByStoredName() throws Exception {
		run("whitelist add Steve", "whitelist add Ste", "whitelist add Alex", "login Steve");
		// Only the exact stored name matches, so removing Ste leaves Steve.
		assertEquals("to CONSOLE: Sucessfully removed Ste from the Whitelist.\n", run("whitelist remove Ste"));
		// Lower-case steve still matches the online Steve, who is kicked.
		assertEquals("to CONSOLE: Sucessfully removed Steve from the Whitelist.\n"
				+ "Steve was kicked: You have been removed from the Whitelist, please contact an admin if you believe this is an error.\n",
				run("whitelist remove steve"));
		assertNull(server.getPlayerExact("Steve"));
		assertEquals("to CONSOLE: Sucessfully removed Alex from the Whitelist.\n", run("whitelist remove Alex"));
		assertEquals(List.of(), rows());
		assertTrue(run("login Alex").startsWith("Alex was refused"));
		assertEquals("to CONSOLE: Usuage: /whitelist remove <player>\n", run("whitelist remove"));
	}

	@Test
	void listShowsSortedPagesOfTen() throws Exception {
		assertEquals("to CONSOLE: There are currently no whitelisted players\n", run("whitelist list"));
		// Adds P0 to P10, 11 names. Sorted as text, they fill page one with P0, P1, P10, P2 to P8
		// and page two with P9 alone.
		for (int i = 0; i <= 10; i++) {
			run("whitelist add P" + i);
		}
		String first = run("whitelist list");
		assertTrue(first.startsWith("to CONSOLE: There are currently 11 whitelisted players: Page (1/2)\n"));
		assertEquals(11, first.lines().count());
		// A page that is not a number falls back to page one.
		assertEquals(first, run("whitelist list x"));
		assertEquals("to CONSOLE: There are currently 11 whitelisted players: Page (2/2)\nto CONSOLE: P9\n", run("whitelist list 2"));
		assertEquals("to CONSOLE: Invalid page (Note: 10 users = 1 page)\n", run("whitelist list 3"));
	}

	@Test
	void bareCommandShowsUsage() throws Exception {
		assertEquals("to CONSOLE: Usuage: /whitelist <on|off|list|add|remove>\n", run("whitelist"));
	}

	@Test
	void playerWithoutNodesChangesNothing() throws Exception {
		run("whitelist add Steve", "login Steve");
		// Each of the six lines gets the same refusal, including the bare command.
		assertEquals(DENIED.repeat(6), run("Steve: whitelist add Alex", "Steve: whitelist remove Steve", "Steve: whitelist off",
				"Steve: whitelist on", "Steve: whitelist list", "Steve: whitelist"));
		assertEquals(List.of(row("Steve", true)), rows());
		assertTrue(run("login Alex").startsWith("Alex was refused"));
	}

	@Test
	void stopLogsDisabled() throws Exception {
		assertEquals("[Whitelist] Whitelist Disabled\n", run("stop"));
	}
}
