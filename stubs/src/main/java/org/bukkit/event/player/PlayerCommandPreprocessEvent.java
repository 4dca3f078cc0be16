package org.bukkit.event.player;

import org.bukkit.entity.Player;

/*****************************************
 * Stand-in for the Bukkit server API: a player typed a command,
 * fired before the server runs the message.
 *****************************************/

public class PlayerCommandPreprocessEvent
{
	/**
	 * Cannot be cancelled here, unlike Bukkit.
	 */
	private final Player player;
	private String message;
	
	public PlayerCommandPreprocessEvent(Player player, String message)
	{
		this.player = player;
		this.message = message;
	}
	
	public Player getPlayer()
	{
		return player;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
}
