// Stand-in for the Bukkit server API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
	/** Keeps each @EventHandler method of the listener, for the server to call with its event. */
	void registerEvents(Listener listener, Plugin plugin);
}
