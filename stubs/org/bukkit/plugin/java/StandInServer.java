// Stand-in for the Minecraft server that hosts the plug-in: it loads the plug-in that plugin.yml names,
// enables it, and routes console lines to it as commands and player logins.
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager {
	private static final Pattern AS_PLAYER = Pattern.compile("(\\S+): (.*)");

	private final PrintStream out;
	private final Map<Method, Listener> handlers = new HashMap<>();
	private final Map<String, Player> online = new HashMap<>();
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private final Sender console = new Sender("CONSOLE", true);
	public final JavaPlugin plugin;

	/** Loads the plug-in with its data folder under folder/plugins and enables it. */
	@SuppressWarnings("unchecked")
	public StandInServer(File folder, PrintStream out) throws ReflectiveOperationException {
		this.out = out;
		Map<String, Object> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
		String name = (String) description.get("name");
		for (String label : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
			commands.put(label.toLowerCase(), new PluginCommand());
		}
		Logger logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				out.println("[" + name + "] " + record.getMessage());
			}
		};
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins/" + name), commands, logger);
		plugin.onEnable();
	}

	/** Serves the folder given (else the current one) until "stop" or the end of input. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (server.console(line == null ? "stop" : line));
	}

	/**
	 * Takes one console line: "login NAME", "NAME: COMMAND LINE" run by that online player, "stop",
	 * or else a command run by the console. Returns false once the plug-in is disabled by "stop".
	 */
	public boolean console(String line) throws ReflectiveOperationException {
		Matcher asPlayer = AS_PLAYER.matcher(line);
		if (line.equals("stop")) {
			plugin.onDisable();
			return false;
		} else if (line.startsWith("login ")) {
			login(line.substring(6).trim());
		} else if (asPlayer.matches()) {
			Player player = getPlayerExact(asPlayer.group(1));
			if (player == null) {
				out.println(asPlayer.group(1) + " is not online");
			} else {
				dispatch(player, asPlayer.group(2));
			}
		} else if (!line.isBlank()) {
			dispatch(console, line);
		}
		return true;
	}

	private void login(String name) throws ReflectiveOperationException {
		AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, Bukkit.getOfflinePlayer(name).getUniqueId());
		for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
			if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
				handler.getKey().invoke(handler.getValue(), event);
			}
		}
		if (event.getLoginResult() == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
			online.put(name.toLowerCase(), new Online(name, event.getUniqueId()));
			out.println(name + " joined the game");
		} else {
			out.println(name + " was refused: " + strip(event.getKickMessage()));
		}
	}

	private void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		PluginCommand command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
		} else if (command.getExecutor() == null) {
			sender.sendMessage("/" + words[0] + " has no executor");
		} else {
			command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	/** Drops the colour codes, which a console can't show. */
	private static String strip(String message) {
		return message.replaceAll("\u00a7.", "");
	}

	public PluginManager getPluginManager() {
		return this;
	}

	public Player getPlayerExact(String name) {
		return online.get(name.toLowerCase());
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class)) {
				handlers.put(method, listener);
			}
		}
	}

	/** The console holds every permission node; a player holds none, since nobody is op here. */
	private class Sender implements CommandSender {
		final String name;
		final boolean op;

		Sender(String name, boolean op) {
			this.name = name;
			this.op = op;
		}

		public void sendMessage(String message) {
			out.println("to " + name + ": " + strip(message));
		}

		public boolean hasPermission(String node) {
			return op;
		}

		public Server getServer() {
			return StandInServer.this;
		}
	}

	private class Online extends Sender implements Player {
		final UUID uuid;

		Online(String name, UUID uuid) {
			super(name, false);
			this.uuid = uuid;
		}

		public String getName() {
			return name;
		}

		public UUID getUniqueId() {
			return uuid;
		}

		public void kickPlayer(String message) {
			online.remove(name.toLowerCase());
			out.println(name + " was kicked: " + strip(message));
		}
	}
}
