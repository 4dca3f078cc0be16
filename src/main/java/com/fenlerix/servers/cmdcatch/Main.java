/*
 * Bukkit plugin that sees every player command before it runs and, for players and commands chosen
 * by its lists, writes a log line and alerts each online catcher. onEnable reads the list types,
 * prefix, ignore list and logging settings from config.yml, opens the log file in append mode if
 * logging is on, and then loads three line-based ConfigHandler lists from the data folder.
 * onPlayerCommand uses all of this state for each command, and onCommand edits it, saving every
 * change to disk at once so a restart keeps it.
 */
package com.fenlerix.servers.cmdcatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;

/*****************************************
 * CmdCatch. Catches commands from player "x" and alerts the OPs.
 *****************************************/

public class Main extends JavaPlugin implements Listener 
{
	
	// Lists for command and player
	private ConfigHandler commands = null;
	/**
	 * Player names from watch.txt; whether a listed player is monitored or exempt depends on
	 * watchWhite.
	 */
	private ConfigHandler watch = null;
	/**
	 * Names from players.txt that receive alerts; lookups are exact, case-sensitive HashSet
	 * matches.
	 */
	private ConfigHandler catchers = null;
	/**
	 * Loaded from the catching.ignore key; a command named here skips every other check, and each
	 * edit is written back to the same key.
	 */
	private List<String> ignore = null;
	
	// Message prefixes
	private String prefix = "[CC]";
	
	// Logging
	private String loggingPattern = "";
	/**
	 * Stays null unless logging is enabled and the file opens; onDisable tests for null before
	 * closing.
	 */
	private BufferedWriter logWriter = null;
	
	// Type 
	private boolean cmdWhite = false; // Is command.txt a whitelist?
	/**
	 * True means only listed players are monitored; false means every player except the listed
	 * ones.
	 */
	private boolean watchWhite = false; // Is watch.txt a whitelist?
	/**
	 * Set back to false if the log file cannot be opened, so log() never writes to a null writer.
	 */
	private boolean logging = false; // Is logging enabled?
	
	/**
	 * Any list-type value other than "black", ignoring case, is treated as a whitelist.
	 */
	@Override
	public void onEnable()
	{
		// Info message
		this.getLogger().info("This is CmdCatch v"+this.getDescription().getVersion());
		
		// Init configfile
		this.saveDefaultConfig();
		
		// Get ingore list
		this.ignore = this.getConfig().getStringList("catching.ignore");
		
		// Type of cmd
		if(this.getConfig().getString("catching.cmd-list-type").equalsIgnoreCase("black"))
			this.cmdWhite = false;
		else
			this.cmdWhite = true;
		
		// Type of watch
		if(this.getConfig().getString("catching.watch-list-type").equalsIgnoreCase("black"))
			this.watchWhite = false;
		else
			this.watchWhite = true;
		
		// Set out message prefix
		this.prefix = this.getConfig().getString("catching.prefix");
		
		// Register Events
		this.getServer().getPluginManager().registerEvents(this, this);
		
		// Get data for logging
		this.logging = this.getConfig().getBoolean("logging.enable");
		
		if(logging)
		{
			this.getLogger().info("Enable logging in sperate file . . .");
			// The format may hold %DATE, %PLAYER and %CMD, which log() replaces for each line.
			this.loggingPattern = this.getConfig().getString("logging.format");
			
			try {
				// The true flag appends, so lines from earlier runs are kept; the file lies in the
				// data folder under the name from logging.file.
				this.logWriter = new BufferedWriter(
									new FileWriter(
										new File(getDataFolder().getAbsolutePath()+
												 "/"+this.getConfig().getString("logging.file"))
												   ,true));
			} catch (IOException e) {
				this.getLogger().severe("Failed to open logfile!");
				e.printStackTrace();
				// Logging is turned off for the rest of this run instead of failing on each
				// command.
				this.logging = false;
			}
		}
		
		// Init config file
		try {
			// Each handler creates the data folder and file if needed, then loads every line not
			// starting with "#".
			commands = new ConfigHandler(this.getDataFolder(), "command.txt");
			watch = new ConfigHandler(this.getDataFolder(), "watch.txt");
			catchers = new ConfigHandler(this.getDataFolder(), "players.txt");
		} 
				
				catch (IOException e) {
					this.getLogger().severe("Error initializing . . .");
					e.printStackTrace();
					// Any failure disables the plugin; a handler after the failing one stays null.
					this.getPluginLoader().disablePlugin(this);
				}
		
	}
	
	/**
	 * Closing the writer flushes any buffered log text to the file.
	 */
	public void onDisable() 
	{
		// The log file is only open when logging is enabled
		if(logWriter == null)
			return;
		try {
			logWriter.close();
		} catch (IOException e) {
			this.getLogger().warning("Error disabling CmdCatch");
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: "/tp Steve" becomes "/tp Steve ", the first space is at index 3, so cmd is "tp";
	 * for "/spawn" the added space keeps indexOf from returning -1. The changed message, trailing
	 * space included, is what the server and the log then see. A command is reported when the
	 * player is monitored (listed under a whitelist, or unlisted under a blacklist) and the
	 * command is chosen by the same rule against command.txt.
	 */
	@EventHandler
	public void onPlayerCommand(PlayerCommandPreprocessEvent e)
	{
		// Add a space so the command name can be cut at the first space
		e.setMessage(e.getMessage()+" ");
		
		// Create shortcommand
		String cmd = e.getMessage().substring(1, e.getMessage().indexOf(" "));
		
		// Look in ignore list
		if(ignore.contains(cmd))
			return;
		
		// What to do?
		if(watchWhite && watch.contains(e.getPlayer().getName())) // Check - are we having a white list?
		{
			// Under a whitelist only commands named in command.txt, case-sensitive and without the
			// slash, are reported.
			if(cmdWhite && commands.contains(cmd)) // Command.txt is whitelist.
			{
				// Log this command
				log(e.getPlayer().getName(), e.getMessage());
				// Toggle a message
				for(Player p : this.getServer().getOnlinePlayers())
				{
					// Catchers are matched exactly, but the issuer is skipped ignoring case, so a
					// player never gets an alert about their own command.
					if(catchers.contains(p.getName()) && !p.getName().equalsIgnoreCase(e.getPlayer().getName())) // Avoid spamming the source of command with message.
					{
						p.sendMessage(
								ChatColor.DARK_GREEN+prefix+
								ChatColor.YELLOW+e.getPlayer().getName()+
								ChatColor.DARK_GREEN+" issued command: "+
								ChatColor.GREEN+e.getMessage());
						
					}
				}
			}
			else if(!cmdWhite && !commands.contains(cmd)) // Command.txt is blacklist
			{
				// log
				log(e.getPlayer().getName(), e.getMessage());
				
				// Toggle message
				for(Player p : this.getServer().getOnlinePlayers())
				{
					if(catchers.contains(p.getName()) && !p.getName().equalsIgnoreCase(e.getPlayer().getName())) // Avoid spamming the source of command with message.
					{
						p.sendMessage(
								ChatColor.DARK_GREEN+prefix+
								ChatColor.YELLOW+e.getPlayer().getName()+
								ChatColor.DARK_GREEN+" issued command: "+
								ChatColor.GREEN+e.getMessage());
						
					}
				}
			}
		}
		else if(!watchWhite && !watch.contains(e.getPlayer().getName())) // watch.txt is blacklist
		{
			// Example with both lists black: a player not in watch.txt running a command not in
			// command.txt is reported.
			if(cmdWhite && commands.contains(cmd)) // command.txt is whitelist
			{
				// log command
				log(e.getPlayer().getName(), e.getMessage());
				
				// Toggle message
				for(Player p : this.getServer().getOnlinePlayers())
				{
					if(catchers.contains(p.getName()) && !p.getName().equalsIgnoreCase(e.getPlayer().getName())) // Avoid spamming the source of command with message
					{
						p.sendMessage(
								ChatColor.DARK_GREEN+prefix+
								ChatColor.YELLOW+e.getPlayer().getName()+
								ChatColor.DARK_GREEN+" issued command: "+
								ChatColor.GREEN+e.getMessage());
						
					}
				}
			}
			else if(!cmdWhite && !commands.contains(cmd)) // command.txt is blacklist
			{
				// log command
				log(e.getPlayer().getName(), e.getMessage());
				
				// Toggle message
				for(Player p : this.getServer().getOnlinePlayers())
				{
					if(catchers.contains(p.getName()) && !p.getName().equalsIgnoreCase(e.getPlayer().getName())) // Avoid spamming the source of command with message.
					{
						p.sendMessage(
								ChatColor.DARK_GREEN+prefix+
								ChatColor.YELLOW+e.getPlayer().getName()+
								ChatColor.DARK_GREEN+" issued command: "+
								ChatColor.GREEN+e.getMessage());
						
					}
				}
			}
		}
		
		
		
	}
	
	/**
	 * Routes by command name: cmdcatch takes zero to two arguments, every other command needs
	 * exactly one, and returning false lets Bukkit print the usage. An IOException from any
	 * saveFile call ends here and is reported to the sender.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String cmdLabel, String[] args)
	{
		
		try{
		if(cmd.getName().equalsIgnoreCase("cmdcatch"))
		{
			
			// Check permissions
			if(!isAllowed(sender, "cmdcatch.catch"))
				return true;
			
			// Switch count of arguments.
			switch(args.length)
			{
			case 0:// Toggle
				// Toggling uses the sender's own name, then rewrites players.txt.
				if(catchers.contains(sender.getName()))
				{
					// Turn off
					catchers.del(sender.getName());
					
					// Send message
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.GREEN+"You are not watching now!");
					
				}
				else
				{
					// Turn on
					catchers.add(sender.getName());
					
					//Send message
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.GREEN+"You are watching now!");
				}
				
				// Save config
				catchers.saveFile();
				
				break;
			case 1: // help-function
				
				// The first line is shown to everyone allowed past cmdcatch.catch; the break stops
				// the rest for senders who are neither op nor hold cmdcatch.admin.
				if(args[0].equalsIgnoreCase("help"))
				{
					// Write some basic help
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/cmdcatch "+
							ChatColor.GREEN+"toggle your watching status");
					
					// Some more help
					if(!sender.isOp() && !sender.hasPermission("cmdcatch.admin"))
						break;
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/cmdcatch cmd <black|white> "+
							ChatColor.GREEN+"toggle cmd-list-type");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/cmdcatch watch <black|white> "+
							ChatColor.GREEN+"toggle watch-list-type");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/addcommand <command> "+
							ChatColor.GREEN+"add a command to the command list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/delcommand <command> "+
							ChatColor.GREEN+"delete a command from the command list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/addwatch <player> "+
							ChatColor.GREEN+"add a player to the watch list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/delwatch <player> "+
							ChatColor.GREEN+"delete a player from the watch list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/addignore <command> "+
							ChatColor.GREEN+"add a command to the ignore list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/delignore <command> "+
							ChatColor.GREEN+"delete a command from the ignore list");
					sender.sendMessage(
							ChatColor.DARK_GREEN+prefix+
							ChatColor.YELLOW+"/viewlist <command|watch|catcher|ignore> "+
							ChatColor.GREEN+"show a list");
					
				}
				else
				{
					// Bad command!
					sender.sendMessage(
							ChatColor.DARK_RED+prefix+ChatColor.RED +" Didn't get that!");
				}
				
				break;
			// The type is changed in memory and in config.yml, the same keys onEnable reads, so it
			// survives a restart. A first argument other than cmd or watch sends no message.
			case 2: // Set type
				if(args[0].equalsIgnoreCase("cmd"))
				{
					if(args[1].equalsIgnoreCase("black"))
					{
						cmdWhite = false;
						this.getConfig().set("catching.cmd-list-type", "black");
						this.saveConfig();
						sender.sendMessage(ChatColor.DARK_GREEN+prefix+"OK!");
					}
					else if(args[1].equalsIgnoreCase("white"))
					{
						cmdWhite = true;
						this.getConfig().set("catching.cmd-list-type", "white");
						this.saveConfig();
						sender.sendMessage(ChatColor.DARK_GREEN+prefix+"OK!");
					}
					else
					{
						sender.sendMessage(
								ChatColor.DARK_RED+prefix+
								ChatColor.RED +" Didn't get that!");
						return true;
					}
				}
				else if(args[0].equalsIgnoreCase("watch"))
				{
					if(args[1].equalsIgnoreCase("black"))
					{
						watchWhite = false;
						this.getConfig().set("catching.watch-list-type", "black");
						this.saveConfig();
						sender.sendMessage(ChatColor.DARK_GREEN+prefix+"OK!");
					}
					else if(args[1].equalsIgnoreCase("white"))
					{
						watchWhite = true;
						this.getConfig().set("catching.watch-list-type", "white");
						this.saveConfig();
						sender.sendMessage(ChatColor.DARK_GREEN+prefix+"OK!");
					}
					else
					{
						sender.sendMessage(
								ChatColor.DARK_RED+prefix+
								ChatColor.RED +" Didn't get that!");
					}
				}
				break;
			// Three or more arguments are rejected here.
			default:
				sender.sendMessage(
						ChatColor.DARK_RED+prefix+
						ChatColor.RED +" Didn't get that!");
			}
			
		}
		else if(args.length == 1)
		{
			
			
			// Let's look what we have! :-)
			if(cmd.getName().equalsIgnoreCase("addcommand"))
			{
				// Check permissions!
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Add to commands!
				commands.add(args[0]);
				
				// Save
				commands.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Command "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" added to command list!");
			}
			else if(cmd.getName().equalsIgnoreCase("delcommand"))
			{
				// Check permissions!
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Remove from commands!
				commands.del(args[0]);
				
				// Save
				commands.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Command "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" deleted from command list!");
			}
			else if(cmd.getName().equalsIgnoreCase("addwatch"))
			{
				// saveFile rewrites the whole file from the current set, one entry per line, so
				// the file's "#" header line is not written back.
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Add to watch!
				watch.add(args[0]);
				
				// Save
				watch.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Player "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" added to watch list!");
			}
			else if(cmd.getName().equalsIgnoreCase("delwatch"))
			{
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Remove from watch!
				watch.del(args[0]);
				
				// Save
				watch.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Player "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" deleted from watch list!");
			}
			else if(cmd.getName().equalsIgnoreCase("addcatcher"))
			{
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Add to catchers!
				catchers.add(args[0]);
				
				// Save
				catchers.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Player "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" is catching now!");
			}
			else if(cmd.getName().equalsIgnoreCase("delcatcher"))
			{
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Remove from catchers!
				catchers.del(args[0]);
				
				// Save
				catchers.saveFile();
				
				// Put out message
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Player "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" is not catching now!");
			}
			else if(cmd.getName().equalsIgnoreCase("addignore"))
			{
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// The ignore list is a List, so adding the same command twice stores it twice.
				ignore.add(args[0]);
				
				// Writing the list back to config.yml keeps the change across restarts.
				this.getConfig().set("catching.ignore", ignore);
				this.saveConfig();
				
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Command "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" added to ignore list!");
			}
			else if(cmd.getName().equalsIgnoreCase("delignore"))
			{
				if(!isAllowed(sender, "cmdcatch.admin"))
					return true;
				
				// Removing through a singleton collection drops every copy, for example both
				// entries after two addignore calls.
				ignore.removeAll(Collections.singleton(args[0]));
				
				this.getConfig().set("catching.ignore", ignore);
				this.saveConfig();
				
				sender.sendMessage(
						ChatColor.DARK_GREEN+prefix+
						"Command "+ChatColor.YELLOW+args[0]+
						ChatColor.DARK_GREEN+" deleted from ignore list!");
			}
			else if(cmd.getName().equalsIgnoreCase("viewlist"))
			{
				if(args[0].equalsIgnoreCase("command"))
				{
					sender.sendMessage(getAll("command", commands.getArray()));
				}
				else if(args[0].equalsIgnoreCase("watch"))
				{
					sender.sendMessage(getAll("watch", watch.getArray()));
				}
				else if(args[0].equalsIgnoreCase("catcher"))
				{
					sender.sendMessage(getAll("catcher", catchers.getArray()));
				}
				else if(args[0].equalsIgnoreCase("ignore"))
				{
					// getAll takes an array, so the ignore list is copied into one in list order.
					String[] array = new String[ignore.size()];
					int i = 0;
					
					for(String item : ignore)
						array[i++] = item;
					
					sender.sendMessage(getAll("ignore", array));
				}
				else
				{
					sender.sendMessage(ChatColor.DARK_GREEN+prefix+ChatColor.RED+"I didn't get that!");
				}
			}
			else
			{
				// Reached only for a command name this method does not handle.
				return false;
			}
			
		}
		else
		{
			// Any command other than cmdcatch given zero or several arguments.
			return false;
		}
		}catch(IOException e)
		{
			// Sends the exception text to the sender; no further steps of the failed command run.
			sender.sendMessage(ChatColor.DARK_RED+prefix+"An error occured! "+e.getMessage());
			return  false;
		}
		return true;
	}
	
	/*
	 * Get all entries + prefix + list name in one string.
	 * in: String Listname
	 * in: String array - all entries
	 * return: String
	 */
	private String getAll(String listname, String[] array)
	{
		// Builds a single message: a header line, then the entries.
		StringBuffer sb = new StringBuffer();
		sb.append(ChatColor.DARK_GREEN+prefix+"Commands in "+
				listname+" list:\n");
		
		int size = array.length;
		boolean schalter = false;
		
		if(size == 0)
		{
			// An empty list shows "None" instead of a blank line.
			sb.append(ChatColor.AQUA.toString()+"None");
		}
		else if(size == 1)
		{
			sb.append(ChatColor.AQUA.toString()+array[0]);
		}
		else
		{
			// Example: ["a","b","c"] gives DARK_AQUA a, AQUA b, DARK_AQUA c, each followed by a
			// space; for file lists the order is whatever the HashSet yields.
			for(String item : array)
			{
				if(schalter)
					sb.append(ChatColor.AQUA.toString());
				else 
					sb.append(ChatColor.DARK_AQUA.toString());
				
				schalter = !schalter;
				
				sb.append(item+" ");
			}
		}
		
		return sb.toString();
	}
	
	/*
	 * Has the sender this permission? If not, tell them.
	 * in: CommandSender sender
	 * in: String permission
	 * return: boolean
	 */
	private boolean isAllowed(CommandSender sender, String permission)
	{
		// Ops pass every check without holding the permission node.
		if(sender.isOp() || sender.hasPermission(permission))
			return true;
		
		sender.sendMessage(
				ChatColor.DARK_RED+prefix+
				ChatColor.RED +" You are not allowed to do that!");
		return false;
	}
	
	/*
	 * Write the log-file!
	 * in: String player
	 * in: String command
	 */
	@SuppressWarnings("deprecation")
	public void log(String player, String command)
	{
		// With logging off, or after the file failed to open, commands are not logged.
		if(logging)
		{
			// Time?!?Date
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			Date currentTime = new Date();
			String date = formatter.format(currentTime);
			// Replace stuff
			String line = loggingPattern;
			// replaceAll reads "%DATE" as a regex, which matches it literally; the formatted date
			// holds only digits, dots, colons and a space, so the replacement text has no special
			// characters.
			line = line.replaceAll("%DATE", date);
			// Plain replace inserts the player name and command literally, even if they hold "$"
			// or "\".
			line = line.replace("%PLAYER", player);
			line = line.replace("%CMD", command);
			// Removes one trailing space, the one added in onPlayerCommand, when %CMD ends the
			// pattern; for "%PLAYER: %CMD" and "/tp Steve " the line becomes "Steve: /tp Steve".
			if(line.endsWith(" "))
				line = line.substring(0, line.length()-1);
				
			
			// Write line in logfile
			try {
				logWriter.append(line);
				logWriter.newLine();
				// Flushing each line puts it in the file at once rather than when the writer
				// closes.
				logWriter.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// Send error message to ops
				for(OfflinePlayer op : this.getServer().getOperators())
				{
					// A write failure is reported to every operator who is online; offline ones
					// get nothing.
					if(op.isOnline())
					{
						op.getPlayer().sendMessage(ChatColor.RED+"Error in CmdCatch! "+e);
					}
				}
			}
		}
	}
}
