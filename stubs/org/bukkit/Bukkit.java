// Stand-in for the Bukkit server API.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Bukkit {
	private Bukkit() {
	}

	/** The stand-in server runs offline, so a name stands for its offline-mode UUID. */
	public static OfflinePlayer getOfflinePlayer(String name) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		return () -> uuid;
	}
}
