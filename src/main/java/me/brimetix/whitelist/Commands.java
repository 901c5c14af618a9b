/*
 * Handles the /whitelist command by dispatching on the first argument to on, off, list, add or
 * remove, each gated by its own whitelist.* permission. The on and off subcommands write the
 * enabled flag to both the plugin config and the plugin's in-memory field, then save. The add and
 * remove subcommands hand the database work to the plugin. The list subcommand copies the plugin's
 * cached names under the plugin's lock, sorts them and pages through them ten at a time. Every
 * path returns true, so Bukkit never prints the plugin.yml usage text.
 */
package me.brimetix.whitelist;

import java.util.ArrayList;
import java.util.Collections;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class Commands implements CommandExecutor {
	
	/**
	 * Plugin instance that owns the config, the enabled flag, the cached name map and the database
	 * helpers this executor calls.
	 */
	Main plugin;
	public Commands(Main instance){
		plugin = instance;
	}
	
	/**
	 * Sent whenever a permission is missing; it reads like the server's own unknown-command reply
	 * rather than a permission error.
	 */
	String nopermissions = ChatColor.AQUA + "" + ChatColor.BOLD + ">> " + ChatColor.RED + "Unknown command. Type \"/help\" for help.";
	
	  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args)
	  {
		  // Only the whitelist label is handled; any other label falls through to the final return
		  // true with no reply.
		  if (commandLabel.equalsIgnoreCase("whitelist"))
		    {
		      if (args.length >= 1)
		      {
		        if (args[0].equalsIgnoreCase("add"))
		        {
		          if (!sender.hasPermission("whitelist.add"))
	              {
	                sender.sendMessage(nopermissions);
	                return true;
	              }
		          if (args.length == 2) {
		        	  String name = args[1];
		        	  // Resolves the typed name to a UUID through the server's offline-player
		        	  // lookup, so the row is keyed by UUID while the name as typed is stored as
		        	  // the username.
		        	  plugin.add(Bukkit.getOfflinePlayer(name).getUniqueId().toString(), sender, name);
		          }
		          else {
		        	  sender.sendMessage(ChatColor.RED + "Usuage: " + ChatColor.GRAY + "/whitelist add <player>");
		          }
		        }
		        
		        else if (args[0].equalsIgnoreCase("remove")) {
			          if (!sender.hasPermission("whitelist.remove"))
		              {
		                sender.sendMessage(nopermissions);
		                return true;
		              }
			          if (args.length == 2) {
			        	  // An online player is removed by UUID and kicked; otherwise the row is
			        	  // matched on the stored username text, so the argument must match the
			        	  // name saved in the table.
			        	  if(sender.getServer().getPlayerExact(args[1]) != null) {
			        		  plugin.deleteOnline(sender.getServer().getPlayerExact(args[1]), sender);
			        	  }
			        	  else {
			        		  plugin.deleteOffline(args[1], sender);
			        	  }
			          }
			          else {
			        	  sender.sendMessage(ChatColor.RED + "Usuage: " + ChatColor.GRAY + "/whitelist remove <player>");
			          }
		        }
		        
		        else if (args[0].equalsIgnoreCase("on")) {
		          if (!sender.hasPermission("whitelist.enable"))
	              {
	                sender.sendMessage(nopermissions);
	                return true;
	              }
		          // Both values are set because they serve different readers: the field is what
		          // the login check reads, and the config value carries the state across restarts
		          // through onEnable.
		          plugin.getConfig().set("enabled", true);
				  plugin.enabled = true;
				  plugin.saveConfig();
		          sender.sendMessage(ChatColor.GREEN + "Whitelist has been enabled");
		        }
		        
		        else if (args[0].equalsIgnoreCase("off")) {
		          if (!sender.hasPermission("whitelist.disable"))
	              {
	                sender.sendMessage(nopermissions);
	                return true;
	              }
		          plugin.getConfig().set("enabled", false);
		          plugin.enabled = false;
		          plugin.saveConfig();
		          sender.sendMessage(ChatColor.RED + "Whitelist has been disabled");
		        }
		        
		        else if (args[0].equalsIgnoreCase("list")) {
		          if (!sender.hasPermission("whitelist.list"))
	              {
	                sender.sendMessage(nopermissions);
	                return true;
	              }
		          
		          // A missing second argument throws ArrayIndexOutOfBoundsException and a
		          // non-number throws NumberFormatException; both fall back to page 1. The value
		          // is then turned into a zero-based index.
		          int page = 1;
		          try {
		        	    page = Integer.parseInt(args[1]);
		        	} catch(Exception ex) {
		        	     page = 1;
		        	     
		        	}
		          if (page < 1) {
		        	  page = 1;
		          }
		          page --;
		          
		          ArrayList<String> users = new ArrayList<String>();
		          // Copies the names while holding the plugin's monitor, the same lock addvalues
		          // holds while clearing and refilling the map, so the copy is not taken from a
		          // half-rebuilt map.
		          synchronized (plugin) { users.addAll(plugin.map.values()); }
		          Collections.sort(users);
		          if (users.size() == 0) {
		        	  sender.sendMessage(ChatColor.WHITE + "There are currently no whitelisted players");
		        	  return true;
		          }
		          
		          // Rejects a page whose first index is past the end; for example, 25 names and
		          // page 4 give index 3, and 3 × 10 = 30 is at least 25.
		          if ((page * 10) >= users.size()) {
		        	  sender.sendMessage(ChatColor.RED + "Invalid page (Note: 10 users = 1 page)");
		        	  return true;
		          }
		          
		          // The page total is the integer part of the decimal string of 1 + 0.1 × (size −
		          // 1). For example, 25 names give 3.4, shown as 3, and 10 names give 1.9, shown
		          // as 1.
		          double pagecount = 1 + 0.1 * (users.size() - 1);
		          String[] pagecountparts = String.valueOf(pagecount).split("\\.");
		          sender.sendMessage(ChatColor.GREEN + "There are currently " + ChatColor.GOLD + users.size() + ChatColor.GREEN + " whitelisted players: Page (" + (page + 1) + "/" + pagecountparts[0] + ")");
		          // Prints up to ten names and stops at the first index past the end, which
		          // happens on a last page that is only partly filled.
		          for (int i = 0; i < 10; i ++) {
		        	  try {
			        	  String name = users.get((page * 10) + i);
			        	  sender.sendMessage(ChatColor.GOLD + name);
		        	  }
		        	  catch(IndexOutOfBoundsException ex) {
		        		  //Index out of range, breaking
		        		  break;
		        	  }
		          }
		          return true;
		        }
		        
		      }
		      else {
		    	  // Reached only with no arguments; an unrecognised first argument matches no
		    	  // branch and gets no reply.
		    	  if (!sender.hasPermission("whitelist.help"))
	              {
	                sender.sendMessage(nopermissions);
	                return true;
	              }
		    	  sender.sendMessage(ChatColor.RED + "Usuage: " + ChatColor.GRAY + "/whitelist <on|off|list|add|remove>");
		      }
		    }
		  return true;
	  }
}
