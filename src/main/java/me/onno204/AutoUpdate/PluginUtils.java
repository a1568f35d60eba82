/*
 * Unloads a running proxy plugin and loads one from a jar at runtime, reaching into private
 * PluginManager and class loader fields by reflection. Unloading tears down the plugin's hooks
 * before dropping its records and closing its loader. Loading feeds only the jar's parsed
 * descriptor to the manager, then enables the result. Both methods log failures instead of
 * throwing.
 */
package me.onno204.AutoUpdate;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.yaml.snakeyaml.Yaml;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUtils {
	public static void unloadPlugin(Plugin plugin) {
		PluginManager manager = ProxyServer.getInstance().getPluginManager();
		plugin.onDisable();
		manager.unregisterCommands(plugin);
		manager.unregisterListeners(plugin);
		ProxyServer.getInstance().getScheduler().cancel(plugin);
		// Dropping the name from the private plugins map makes getPlugin stop finding it.
		// allLoaders is static, hence get(null). If the loader is not Closeable, the cast fails
		// into the warning below.
		try {
			((Map<?, ?>) field(PluginManager.class, "plugins").get(manager)).remove(plugin.getDescription().getName());
			ClassLoader loader = plugin.getClass().getClassLoader();
			((Set<?>) field(loader.getClass(), "allLoaders").get(null)).remove(loader);
			((Closeable) loader).close();
		}catch(Exception e) {
			ProxyServer.getInstance().getLogger().log(Level.WARNING, "Could not unload "+plugin.getDescription().getName(), e);
		}
	}
	public static boolean loadPlugin(File file) {
		PluginManager manager = ProxyServer.getInstance().getPluginManager();
		try(JarFile jar = new JarFile(file)) {
			JarEntry entry = jar.getJarEntry("bungee.yml");
			if(entry == null) entry = jar.getJarEntry("plugin.yml");
			PluginDescription description;
			try(InputStream in = jar.getInputStream(entry)) {
				description = ((Yaml) field(PluginManager.class, "yaml").get(manager)).loadAs(in, PluginDescription.class);
			}
			description.setFile(file);
			// A mutable single-entry map, so loadPlugins handles just this description.
			field(PluginManager.class, "toLoad").set(manager, new HashMap<>(Map.of(description.getName(), description)));
			manager.loadPlugins();
			Plugin plugin = manager.getPlugin(description.getName());
			if(plugin == null) return false;
			plugin.onEnable();
			return true;
		}catch(Throwable t) {
			ProxyServer.getInstance().getLogger().log(Level.WARNING, "Could not load plugin from "+file, t);
			return false;
		}
	}
	/**
	 * getDeclaredField sees only fields declared on that exact class, not inherited ones.
	 */
	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
