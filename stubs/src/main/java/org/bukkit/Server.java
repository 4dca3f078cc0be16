package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/*****************************************
 * Stand-in for the Bukkit server: loads a plug-in through its
 * plugin.yml, reads "<player> /<command> [args]" lines, fires each
 * as a PlayerCommandPreprocessEvent and then runs the command.
 * It is also the plug-in manager and the plug-in loader.
 *****************************************/

public class Server
{
	private final File folder;
	private final PrintStream out;
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final List<JavaPlugin> plugins = new ArrayList<JavaPlugin>();
	private final Map<JavaPlugin, List<Listener>> listeners = new HashMap<JavaPlugin, List<Listener>>();
	
	public Server(File folder, PrintStream out, List<String> operators)
	{
		this.folder = folder;
		this.out = out;
		for(String name : operators)
			players.put(name, new Player(name, true, out));
	}
	
	/*
	 * The start: java -jar bukkit-stub.jar <plug-in jar or classes folder> [operator names...]
	 */
	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new File("."),
				new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"),
				Arrays.asList(args).subList(1, args.length));
		server.load(new File(args[0]));
		
		// One line of input a command, until the input ends
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line = null;
		while((line = in.readLine()) != null)
		{
			try {
				server.type(line);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.stop();
	}
	
	/*
	 * Load a plug-in from its jar or classes folder and enable it
	 */
	public JavaPlugin load(File file) throws Exception
	{
		// Read plugin.yml from the plug-in itself
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> yml = null;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			yml = new Yaml().load(in);
		}
		
		// Create its main class and hand it its data folder
		JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(this, new Description(yml), new File(folder, "plugins/" + yml.get("name")), loader);
		plugins.add(plugin);
		plugin.onEnable();
		return plugin;
	}
	
	/*
	 * A player types a line
	 */
	@SuppressWarnings("unchecked")
	public void type(String line) throws Exception
	{
		String[] parts = line.split(" ", 2);
		if(parts.length < 2)
			return;
		// Unlike Bukkit, any name that types a line becomes a player, online until the server
		// stops.
		Player player = players.computeIfAbsent(parts[0], name -> new Player(name, false, out));
		player.join();
		
		// Fire the event to the listeners of every enabled plug-in
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, parts[1]);
		for(JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins))
			for(Listener listener : listeners.getOrDefault(plugin, new ArrayList<Listener>()))
				for(Method method : listener.getClass().getMethods())
					if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
						method.invoke(listener, event);
		
		// Run the message as the listeners left it
		String[] args = event.getMessage().substring(1).split(" ");
		String label = args[0];
		String name = label.toLowerCase();
		args = Arrays.copyOfRange(args, 1, args.length);
		for(JavaPlugin plugin : plugins)
		{
			Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) plugin.getDescription().yml.get("commands");
			// Unlike Bukkit, plugin.yml aliases are not looked up.
			if(commands != null && commands.containsKey(name))
			{
				if(!plugin.onCommand(player, new Command(name), label, args))
					player.sendMessage((String) commands.get(name).get("usage"));
				return;
			}
		}
		player.sendMessage("Unknown command.");
	}
	
	/*
	 * The end: disable every plug-in
	 */
	public void stop()
	{
		for(JavaPlugin plugin : new ArrayList<JavaPlugin>(plugins))
			disablePlugin(plugin);
	}
	
	/**
	 * Unlike Bukkit, the server is its own plug-in manager.
	 */
	public Server getPluginManager()
	{
		return this;
	}
	
	public void registerEvents(Listener listener, JavaPlugin plugin)
	{
		listeners.computeIfAbsent(plugin, key -> new ArrayList<Listener>()).add(listener);
	}
	
	/*
	 * No more events or commands reach a disabled plug-in
	 */
	public void disablePlugin(JavaPlugin plugin)
	{
		if(plugins.remove(plugin))
			plugin.onDisable();
	}
	
	public List<Player> getOnlinePlayers()
	{
		return players.values().stream().filter(Player::isOnline).collect(Collectors.toList());
	}
	
	/*
	 * The operators, online or not
	 */
	public List<Player> getOperators()
	{
		return players.values().stream().filter(Player::isOp).collect(Collectors.toList());
	}
	
	/*
	 * What plugin.yml says of a plug-in
	 */
	public static class Description
	{
		private final Map<String, Object> yml;
		
		private Description(Map<String, Object> yml)
		{
			this.yml = yml;
		}
		
		public String getName()
		{
			return String.valueOf(yml.get("name"));
		}
		
		public String getVersion()
		{
			return String.valueOf(yml.get("version"));
		}
	}
}
