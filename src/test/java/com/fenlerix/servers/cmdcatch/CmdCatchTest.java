/*
 * Tests the CmdCatch plug-in end to end: each test makes a Server in a new temporary folder, loads
 * the plug-in from target/classes and has Alice type /cmdcatch, which on a fresh folder makes her
 * a catcher. Tests then feed "<player> /<command>" lines through type, which returns all text the
 * players were sent. Assertions check either that text or the files the plug-in writes under
 * plugins/CmdCatch. The output buffer is shared, and type resets it on each call, so an assertion
 * sees only the replies to the latest call. Some tests call stop and start themselves to restart
 * in the same folder.
 */
package com.fenlerix.servers.cmdcatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

import org.bukkit.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*****************************************
 * The jobs of CmdCatch, run on the server stand-in as the start
 * runs them: Alice is an operator and catching, players type lines.
 *****************************************/

public class CmdCatchTest
{
	/**
	 * Each test gets a new empty root, so lists and settings never carry over between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	/**
	 * Every player message lands here through the PrintStream handed to Server.
	 */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private Server server = null;
	
	@Before
	public void start() throws Exception
	{
		// Load the plug-in from target/classes through its plugin.yml
		server = new Server(folder.getRoot(), new PrintStream(out, true, "UTF-8"), Arrays.asList("Alice"));
		// plugin.yml and config.yml are read from this folder, so the classes must be built before
		// the tests run.
		server.load(new File("target/classes"));
		// The restart test types /cmdcatch again after its second start, to undo this toggle.
		type("Alice /cmdcatch");
	}
	
	@After
	public void stop()
	{
		server.stop();
	}
	
	// Type lines as players; returns what they were sent, without colours
	private String type(String... lines) throws Exception
	{
		// Without the reset, replies to earlier calls would appear in the returned text and break
		// the exact comparisons.
		out.reset();
		for(String line : lines)
			server.type(line);
		// Drops '§' and the code character after it, the form ChatColor prints, so "§a[CC]"
		// compares as "[CC]".
		return out.toString("UTF-8").replaceAll("\u00a7.", "");
	}
	
	private String read(String file) throws IOException
	{
		return new String(Files.readAllBytes(new File(folder.getRoot(), "plugins/CmdCatch/" + file).toPath()), "UTF-8");
	}
	
	private boolean caught(String line) throws Exception
	{
		// Only an alert to a catcher contains this text; a reply of just "Unknown command." gives
		// false.
		return type(line).contains("issued command");
	}
	
	@Test
	public void startLogsVersionAndMakesItsFiles() throws Exception
	{
		// Start again with a handler on the plug-in's logger
		server.stop();
		// The first plug-in is stopped above, so only the one started below logs and handles
		// lines.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(log, new SimpleFormatter());
		Logger logger = Logger.getLogger("CmdCatch");
		logger.addHandler(handler);
		start();
		// StreamHandler buffers its records, so the log is empty until flushed.
		handler.flush();
		logger.removeHandler(handler);
		assertTrue(log.toString().contains("This is CmdCatch v1.0"));
		for(String file : new String[] { "config.yml", "command.txt", "watch.txt", "players.txt", "log.txt" })
			assertTrue(file, new File(folder.getRoot(), "plugins/CmdCatch/" + file).exists());
		assertTrue(read("config.yml").contains("watch-list-type: white"));
	}
	
	@Test
	public void catchAlertsTheCatchers() throws Exception
	{
		type("Alice /addwatch Bob");
		// The alert comes first because listeners run before the command, and /home is declared by
		// no plug-in, so Bob also gets "Unknown command.".
		assertEquals("[Alice] [CC]Bob issued command: /home a \n[Bob] Unknown command.\n", type("Bob /home a"));
	}
	
	@Test
	public void logWritesCaughtCommands() throws Exception
	{
		type("Alice /addwatch Bob", "Bob /home a");
		// The whole file must match, so it holds exactly one timestamped line for the one caught
		// command.
		assertTrue(read("log.txt"), read("log.txt").matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d Bob: /home a\\R"));
	}
	
	@Test
	public void cmdcatchTogglesOwnCatching() throws Exception
	{
		// Set by the toggle that start makes.
		assertTrue(read("players.txt").contains("Alice"));
		assertEquals("[Alice] [CC]You are not watching now!\n", type("Alice /cmdcatch"));
		assertFalse(read("players.txt").contains("Alice"));
		assertEquals("[Alice] [CC]You are watching now!\n", type("Alice /cmdcatch"));
		
		// Bob is no operator and may not catch
		assertEquals("[Bob] [CC] You are not allowed to do that!\n", type("Bob /cmdcatch"));
		assertFalse(read("players.txt").contains("Bob"));
	}
	
	@Test
	public void helpListsCommands() throws Exception
	{
		String help = type("Alice /cmdcatch help");
		assertTrue(help.contains("/addignore <command> add a command to the ignore list\n"));
		assertTrue(help.contains("/delignore <command> delete a command from the ignore list\n"));
		assertTrue(help.contains("/viewlist <command|watch|catcher|ignore> show a list\n"));
	}
	
	@Test
	public void listTypeIsSetAndSaved() throws Exception
	{
		assertEquals("[Alice] [CC]OK!\n", type("Alice /cmdcatch cmd white"));
		type("Alice /cmdcatch watch black");
		assertTrue(read("config.yml").contains("cmd-list-type: white"));
		assertTrue(read("config.yml").contains("watch-list-type: black"));
	}
	
	// Add Bob with /add<list>, then delete him with /del<list>; Bob may do neither
	private void assertAddAndDel(String list, String file) throws Exception
	{
		type("Bob /add" + list + " Bob");
		// Bob is no operator, so his add is refused and nothing is written.
		assertFalse(read(file).contains("Bob"));
		type("Alice /add" + list + " Bob", "Bob /del" + list + " Bob");
		// Bob's delete was refused too, so Alice's add still stands.
		assertTrue(read(file).contains("Bob"));
		type("Alice /del" + list + " Bob");
		assertFalse(read(file).contains("Bob"));
	}
	
	@Test
	public void addAndDelCommand() throws Exception
	{
		assertAddAndDel("command", "command.txt");
	}
	
	@Test
	public void addAndDelWatch() throws Exception
	{
		assertAddAndDel("watch", "watch.txt");
	}
	
	@Test
	public void addAndDelCatcher() throws Exception
	{
		assertAddAndDel("catcher", "players.txt");
	}
	
	@Test
	public void addAndDelIgnore() throws Exception
	{
		// The ignore list is kept in config.yml, not in a text file of its own.
		assertAddAndDel("ignore", "config.yml");
		
		// A command added twice is deleted at once
		type("Alice /addignore home", "Alice /addignore home", "Alice /delignore home");
		// Both copies go with one delete, so no "home" is left.
		assertFalse(read("config.yml").contains("home"));
	}
	
	@Test
	public void viewlistShowsList() throws Exception
	{
		assertEquals("[Alice] [CC]Commands in watch list:\nNone\n", type("Alice /viewlist watch"));
		String list = type("Alice /addignore home", "Alice /addignore spawn", "Alice /viewlist ignore");
		// endsWith, because the replies to the two adds come first; each entry is followed by a
		// space.
		assertTrue(list.endsWith("[Alice] [CC]Commands in ignore list:\nhome spawn \n"));
	}
	
	@Test
	public void listsAndSettingsAreKeptOnRestart() throws Exception
	{
		type("Alice /addwatch Bob", "Alice /addcommand home", "Alice /addignore tp", "Alice /cmdcatch cmd white");
		server.stop();
		start();
		// Alice's toggle on start stopped her catching
		type("Alice /cmdcatch");
		assertTrue(caught("Bob /home"));
		// The white command list holds only home, so spawn is not caught.
		assertFalse(caught("Bob /spawn"));
		assertEquals("[Alice] [CC]Commands in ignore list:\ntp\n", type("Alice /viewlist ignore"));
	}
	
	@Test
	public void watchListWhiteAndBlack() throws Exception
	{
		// The default white watch list is empty, so no one is watched.
		assertFalse(caught("Bob /home"));
		type("Alice /addwatch Bob", "Alice /cmdcatch watch black");
		assertFalse(caught("Bob /home"));
		// With the black list, Bob is excluded and Carol, not on it, is caught.
		assertTrue(caught("Carol /home"));
	}
	
	@Test
	public void commandListWhiteAndBlack() throws Exception
	{
		type("Alice /addwatch Bob", "Alice /addcommand home");
		// The command list starts black, so the listed home is excluded.
		assertFalse(caught("Bob /home"));
		type("Alice /cmdcatch cmd white");
		assertTrue(caught("Bob /home"));
		assertFalse(caught("Bob /spawn"));
	}
	
	@Test
	public void ignoredCommandIsNotCaught() throws Exception
	{
		type("Alice /addwatch Bob", "Alice /addignore home");
		assertFalse(caught("Bob /home"));
	}
	
	@Test
	public void onlyOtherOnlineCatchersAreAlerted() throws Exception
	{
		// Carol is online but no catcher, Dave is a catcher but has typed nothing and so is
		// offline, and Bob does the typing; Alice is the only one alerted.
		type("Carol /list", "Alice /addwatch Bob", "Alice /addcatcher Bob", "Alice /addcatcher Dave");
		assertEquals("[Alice] [CC]Bob issued command: /home \n[Bob] Unknown command.\n", type("Bob /home"));
	}
	
	@Test
	public void wrongValuesAreRefused() throws Exception
	{
		assertEquals("[Alice] [CC] Didn't get that!\n", type("Alice /cmdcatch cmd grey"));
		// The refused value leaves the saved setting at its default.
		assertTrue(read("config.yml").contains("cmd-list-type: black"));
		assertEquals("[Alice] [CC]I didn't get that!\n", type("Alice /viewlist nothing"));
	}
	
	@Test
	public void wrongArgumentCountGetsUsage() throws Exception
	{
		// The server prints the usage from plugin.yml when onCommand returns false.
		assertEquals("[Alice] /addwatch <player>\n", type("Alice /addwatch"));
		assertEquals("[Alice] /viewlist <command|watch|catcher|ignore>\n", type("Alice /viewlist a b"));
	}
}
