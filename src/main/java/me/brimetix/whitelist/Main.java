/*
 * Keeps a MySQL-backed whitelist and enforces it before players log in. Each database method opens
 * a fresh JDBC connection from config values, runs one statement against the configured table and
 * closes the connection. A successful change then calls addvalues, which reloads the whole table
 * into the UUID-to-name map and the played flags. The synchronized methods and onLogin all lock
 * the plugin instance, which serialises cache reloads against login checks and against the list
 * command's copy. When enabled, onLogin refuses unknown UUIDs and rewrites the row if the joining
 * name differs from the stored one or Played is false.
 */
package me.brimetix.whitelist;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener {
	
	
	/**
	 * Read by onLogin; set from config at startup and by the on and off subcommands.
	 */
	Boolean enabled = true;
	public Connection connection;
	/**
	 * Cache of whitelisted UUIDs mapped to stored usernames, rebuilt by addvalues; onLogin decides
	 * admission from this cache without querying the database.
	 */
	public HashMap<UUID, String> map = new HashMap<UUID, String>();
	/**
	 * Holds the Played column for each UUID; entries are put or overwritten on each reload.
	 */
	private HashMap<UUID, Boolean> playedbefore = new HashMap<UUID, Boolean>();
	
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
		saveDefaultConfig(); 
		openConnection();
		try {
			// The table name is spliced from config into the SQL text; the other statements use
			// the same config key wrapped in backticks.
			PreparedStatement ps = connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + getConfig().getString("table") + " (UUID varchar(36) NOT NULL, Username varchar(64) NOT NULL, Played BOOLEAN NOT NULL DEFAULT false, PRIMARY KEY (UUID));");
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
			getLogger().info("Unable to establish database connection... Disabling Whitelist");
			// On failure, onDisable closes the connection, and the early return skips loading the
			// cache and registering the command executor.
			onDisable();
			return;
		} finally {
			closeConnection();
		}
		closeConnection();
		// Fills the cache before any login is checked; the connection above is already closed, so
		// addvalues opens its own.
		addvalues();
		if (!getConfig().getBoolean("enabled")) {
			enabled = false;
		}
		getCommand("whitelist").setExecutor(new Commands(this));
		getLogger().info("Whitelist Enabled");
	}
	
	public void onDisable() {
		getLogger().info("Whitelist Disabled");
		try {
          // Nothing to close when no connection was ever opened or it is already closed.
          if (connection == null || connection.isClosed()) {
            return;
          }
          connection.close();
        } catch (Exception e) {
          e.printStackTrace();
          getLogger().info("Error... Unable to close database connection");
        }
	}
	
	public void openConnection() {
		try{
			// Builds a jdbc:mysql URL from the host, port and database config keys. On failure the
			// exception is only printed, and the connection field keeps its previous value.
			connection = DriverManager.getConnection("jdbc:mysql://" + getConfig().getString("host") + ":" + getConfig().getString("port") + "/" + getConfig().getString("database"), getConfig().getString("user") + "", getConfig().getString("password") + "");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void closeConnection() {
		try{
			connection.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public synchronized void addvalues() {
		// Clearing first makes rows deleted from the table drop out of the cache; if the query
		// fails before any row is read, the map stays empty.
		map.clear();
		openConnection();
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT * FROM `" + getConfig().getString("table") + "`;");
			ResultSet result = ps.executeQuery();
			while (result.next()) {
				map.put(UUID.fromString(result.getString("UUID")), result.getString("Username"));
				playedbefore.put(UUID.fromString(result.getString("UUID")), result.getBoolean("Played"));
			}
			result.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
	}
	
	public synchronized void add(String uuid, CommandSender sender, String playername) {
		openConnection();
		try {
			PreparedStatement ps = connection.prepareStatement("SELECT `UUID`, `Username` FROM `" + getConfig().getString("table") + "` WHERE `UUID`=?;");
			ps.setString(1, uuid);
			ResultSet result = ps.executeQuery();
			// Inserts only when no row has this UUID, so adding an existing UUID again keeps its
			// stored name and Played flag; the success message is sent either way.
			if (!result.next()) {
				PreparedStatement addquery = connection.prepareStatement("INSERT INTO `" + getConfig().getString("table") + "` (`UUID`, `Username`) VALUES (?, ?);");
				addquery.setString(1, uuid);
				addquery.setString(2, playername);
				addquery.executeUpdate();
				addquery.close();
			}
			result.close();
			ps.close();
			sender.sendMessage(ChatColor.GREEN + playername + " has been added to the Whitelist.");
		} catch (Exception e) {
			e.printStackTrace();
			// On a database error, the return skips the cache reload, while the finally block
			// still closes the connection.
			return;
		} finally {
			closeConnection();
		}
		closeConnection();
		addvalues();
	}
	
	public synchronized void deleteOnline(final Player player, final CommandSender sender) {
		openConnection();
		try {
			PreparedStatement ps = connection.prepareStatement("DELETE FROM `" + getConfig().getString("table") + "` WHERE `UUID`=?;");
			ps.setString(1, player.getUniqueId().toString());
			ps.execute();
			ps.close();
			sender.sendMessage(ChatColor.GREEN + "Sucessfully removed " +  player.getName() + " from the Whitelist.");
			// The player is kicked only after the delete has run, because any exception before
			// this point jumps to the catch.
			player.kickPlayer(ChatColor.DARK_RED + "You have been removed from the Whitelist, please contact an admin if you believe this is an error.");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeConnection();
		}
		closeConnection();
		addvalues();
	}

	public synchronized void deleteOffline(String player, final CommandSender sender) {
		openConnection();
		try {
			// Matches on the Username column rather than the UUID, so it removes every row whose
			// stored name matches the argument.
			PreparedStatement ps = connection.prepareStatement("DELETE FROM `" + getConfig().getString("table") + "` WHERE `Username`=?;");
			ps.setString(1, player);
			ps.execute();
			ps.close();
			sender.sendMessage(ChatColor.GREEN + "Sucessfully removed " +  player + " from the Whitelist.");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			closeConnection();
		}
		closeConnection();
		addvalues();
	}
	
	public synchronized void updateName(String uuid, String name) {
		openConnection();
		try {
			// REPLACE INTO overwrites the row keyed by UUID with the current name and Played set
			// to true, so after the reload onLogin stops calling this for that player.
			PreparedStatement ps = connection.prepareStatement("REPLACE INTO `" + getConfig().getString("table") + "` (`UUID`, `Username`, `Played`) VALUES (?, ?, ?);");
			ps.setString(1, uuid);
			ps.setString(2, name);
			ps.setBoolean(3, true);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			closeConnection();
		}
		closeConnection();
		addvalues();
	}

	
 
	@EventHandler
	public synchronized void onLogin(AsyncPlayerPreLoginEvent event) {
		UUID uuid = event.getUniqueId();
		String name = event.getName();
		if (enabled) {
			if (!map.containsKey(uuid)) {
				event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, ChatColor.RED + "You are not on the Whitelist.\n" + ChatColor.GREEN +"To apply visit apply.example");
			}
			else {
				// Also triggered when a player keeps the same name but Played is false, as for a
				// row inserted by add, where Played takes its column default of false.
				if (!map.get(uuid).equals(name) || playedbefore.get(uuid) == false) {
					updateName(uuid.toString(), name);
				}
			}
		}
	}
}
