package org.bukkit;

import org.bukkit.entity.Player;

/*****************************************
 * Stand-in for the Bukkit server API: a player known
 * to the server, online or not.
 *****************************************/

public interface OfflinePlayer
{
	public boolean isOnline();
	
	public Player getPlayer();
}
