package org.bukkit;

/*****************************************
 * Stand-in for the Bukkit server API: the chat colours,
 * each written as '§' and its code.
 *****************************************/

public enum ChatColor
{
	/**
	 * Bukkit has more colours.
	 */
	DARK_GREEN('2'), YELLOW('e'), GREEN('a'), DARK_RED('4'), RED('c'), AQUA('b'), DARK_AQUA('3');
	
	private final char code;
	
	private ChatColor(char code)
	{
		this.code = code;
	}
	
	@Override
	public String toString()
	{
		return "\u00a7" + code;
	}
}
