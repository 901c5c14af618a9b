// Stand-in for the Bukkit server API.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String node);

	Server getServer();
}
