package org.bukkit.event;

/*****************************************
 * Stand-in for the Bukkit server API: a class
 * with @EventHandler methods.
 *****************************************/

public interface Listener
{
}
