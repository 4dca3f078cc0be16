/*
 * Reads config.yml once into nested maps and resolves dotted paths through them; a missing path
 * gives null, false or an empty list with no fallback to defaults, unlike Bukkit, whose plug-in
 * config falls back to the bundled config.yml.
 */
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/*****************************************
 * Stand-in for the Bukkit server API: a plug-in's config.yml,
 * read and set on dotted paths such as "catching.ignore".
 *****************************************/

public class Configuration
{
	private final File file;
	private Map<String, Object> root = null;
	
	public Configuration(File file)
	{
		this.file = file;
		if(file.exists())
		{
			try (Reader in = new FileReader(file, StandardCharsets.UTF_8)) {
				root = new Yaml().load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if(root == null)
			root = new LinkedHashMap<String, Object>();
	}
	
	private Object get(String path)
	{
		Object value = root;
		for(String key : path.split("\\."))
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		return value;
	}
	
	public String getString(String path)
	{
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public boolean getBoolean(String path)
	{
		return Boolean.TRUE.equals(get(path));
	}
	
	/*
	 * A new list each call, which the caller may change
	 */
	public List<String> getStringList(String path)
	{
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		if(value instanceof List)
			for(Object item : (List<?>) value)
				list.add(String.valueOf(item));
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public void set(String path, Object value)
	{
		// Make the sections on the way when they are missing
		Map<String, Object> section = root;
		String[] keys = path.split("\\.");
		for(int i = 0; i < keys.length - 1; i++)
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
		section.put(keys[keys.length - 1], value);
	}
	
	public void save() throws IOException
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml(options).dump(root, out);
		}
	}
}
