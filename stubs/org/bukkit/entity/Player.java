// Stand-in for the Bukkit server API.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, OfflinePlayer {
	String getName();

	/** Takes the player offline and shows them the message. */
	void kickPlayer(String message);
}
