package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Configuration;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/*****************************************
 * Stand-in for the Bukkit server API: the plug-in's main class,
 * with its data folder, config.yml and server.
 *****************************************/

public abstract class JavaPlugin
{
	private Server server = null;
	private Server.Description description = null;
	private File dataFolder = null;
	private URLClassLoader loader = null;
	private Configuration config = null;
	
	/*
	 * Called by the server before onEnable
	 */
	public void init(Server server, Server.Description description, File dataFolder, URLClassLoader loader)
	{
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		this.loader = loader;
	}
	
	public void onEnable()
	{
	}
	
	public void onDisable()
	{
	}
	
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
	
	public Logger getLogger()
	{
		return Logger.getLogger(description.getName());
	}
	
	public Server.Description getDescription()
	{
		return description;
	}
	
	public File getDataFolder()
	{
		return dataFolder;
	}
	
	public Server getServer()
	{
		return server;
	}
	
	public Server getPluginLoader()
	{
		return server;
	}
	
	/*
	 * Copy config.yml out of the plug-in's jar when the data folder has none
	 */
	public void saveDefaultConfig()
	{
		File file = new File(dataFolder, "config.yml");
		if(file.exists())
			return;
		dataFolder.mkdirs();
		try (InputStream in = loader.findResource("config.yml").openStream()) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			getLogger().severe("Could not save config.yml: " + e);
		}
	}
	
	/*
	 * Read the data folder's config.yml on first use
	 */
	public Configuration getConfig()
	{
		// Unlike Bukkit, the jar's config.yml is not added as defaults, so missing keys stay
		// missing.
		if(config == null)
			config = new Configuration(new File(dataFolder, "config.yml"));
		return config;
	}
	
	public void saveConfig()
	{
		try {
			getConfig().save();
		} catch (IOException e) {
			getLogger().severe("Could not save config.yml: " + e);
		}
	}
}
