package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/*****************************************
 * Stand-in for the Bukkit server API: a player, whose messages
 * are printed on the server's output as "[<player>] <message>".
 *****************************************/

public class Player implements CommandSender, OfflinePlayer
{
	private final String name;
	private final boolean op;
	private final PrintStream out;
	private boolean online = false;
	
	public Player(String name, boolean op, PrintStream out)
	{
		this.name = name;
		this.op = op;
		this.out = out;
	}
	
	/*
	 * The player is online from their first line on
	 */
	public void join()
	{
		online = true;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void sendMessage(String message)
	{
		out.println("[" + name + "] " + message);
	}
	
	public boolean isOp()
	{
		return op;
	}
	
	/*
	 * An operator holds every permission
	 */
	public boolean hasPermission(String permission)
	{
		return op;
	}
	
	public boolean isOnline()
	{
		return online;
	}
	
	public Player getPlayer()
	{
		return this;
	}
}
