// Stand-in for the Bukkit server API: only the colours that the plug-in uses.
package org.bukkit;

public enum ChatColor {
	AQUA('b'), BOLD('l'), DARK_RED('4'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00a7" + code;
	}
}
