// Stand-in for the Bukkit server API: fired before a player joins.
package org.bukkit.event.player;

import java.util.UUID;

/**
 * Unlike Bukkit, Result holds only ALLOWED and KICK_WHITELIST, and the constructor takes no
 * address.
 */
public class AsyncPlayerPreLoginEvent {
	public enum Result {
		ALLOWED, KICK_WHITELIST
	}

	private final String name;
	private final UUID uniqueId;
	private Result result = Result.ALLOWED;
	private String kickMessage = "";

	public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
		this.name = name;
		this.uniqueId = uniqueId;
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public Result getLoginResult() {
		return result;
	}

	public String getKickMessage() {
		return kickMessage;
	}

	public void disallow(Result result, String message) {
		this.result = result;
		kickMessage = message;
	}
}
