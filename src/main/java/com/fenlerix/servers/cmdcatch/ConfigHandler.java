package com.fenlerix.servers.cmdcatch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;

/**************************************************
 * Saves the whole config. Keeps the list of catchers
 * the list of monitored commands the list of 
 * monitored players.
 **************************************************/

public class ConfigHandler
{
	/**
	 * Target file for this list; set by the constructor and never reassigned.
	 */
	private File datafile = null;
	/**
	 * Entries are held in a set, so duplicates collapse and saved order follows hash order, not
	 * insertion order.
	 */
	private HashSet<String> set = new HashSet<String>();
	
	/**
	 * Create and open file in the given filepath, 
	 * if necessary. 
	 * @param path Filepath.
	 * @param file Filename.
	 * @throws IOException
	 */
	public ConfigHandler(File path, String file) throws IOException 
	{
		if(!path.exists())
		{
			path.mkdir();	
		}
		
		// The file name is joined to the folder with "/", e.g. folder "plugins/CmdCatch" and
		// "watch.txt" give "plugins/CmdCatch/watch.txt".
		datafile = new File(path.getAbsolutePath()+"/"+file);
		mkFile();
		readFile();
	}
	
	
	private void mkFile() throws IOException
	{
		assert datafile != null;
		if(datafile.exists())
		{
			return;
		} 
		else{
			datafile.createNewFile();
			BufferedWriter bw = new BufferedWriter(new FileWriter(datafile));
			// The header starts with "#" so readFile skips it.
			bw.write("# Enter the names (one each line)");
			bw.close();
		}
	}
	
	private void readFile() throws IOException 
	{
		assert datafile != null;
		assert datafile.exists();
		
		BufferedReader br = new BufferedReader(new FileReader(datafile));
		String line = null;
		while((line = br.readLine()) != null)
		{
			// Only lines starting with "#" are skipped; blank lines and surrounding spaces are
			// kept as entries.
			if(!line.startsWith("#"))
				set.add(line);
		}
		br.close();
	}
	
	
	/*
	 * Add an entry
	 */
	public void add(String entry)
	{
		set.add(entry);
	}
	
	/*
	 * Delete Entry
	 */
	public void del(String entry)
	{
		set.remove(entry);
	}
	
	/*
	 * Saved the configfile
	 */
	public void saveFile() throws IOException
	{
		assert datafile != null;
		assert datafile.exists();
		
		// Rewrites the whole file from the set, so the "#" header is not written back.
		BufferedWriter bw = new BufferedWriter(new FileWriter(datafile));
		for(String entry : set)
		{
			bw.write(entry+System.lineSeparator());
		}
		bw.close();
	}
	
	/*
	 * Contains the config file the entry?
	 */
	public boolean contains(String entry)
	{
		return set.contains(entry);
	}
	
	/*
	 * Size of config file?
	 */
	public int size()
	{
		return set.size();
	}
	
	/*
	 * Get all contains in config file.
	 */
	public String[] getArray()
	{
		String[] array = new String[set.size()];
		int i = 0;
		
		for(String entry : set)
		{
			array[i++] = entry;
		}
		
		return array;
	}
	
	
}
