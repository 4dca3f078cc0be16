package org.bukkit.command;

/*****************************************
 * Stand-in for the Bukkit server API: whoever sends
 * a command and gets messages back.
 *****************************************/

public interface CommandSender
{
	public String getName();
	
	public void sendMessage(String message);
	
	public boolean isOp();
	
	public boolean hasPermission(String permission);
}
