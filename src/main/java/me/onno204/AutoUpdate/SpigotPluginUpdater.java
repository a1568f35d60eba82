/*
 * Checks a plugin's version against a text page whose first line is the latest version and whose
 * second line is a download URL, then overwrites the plugin's own jar with that download. update
 * uses the download URL stored by an earlier needsUpdate call. Logging happens only after
 * enableOut.
 */
package me.onno204.AutoUpdate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import net.md_5.bungee.api.plugin.Plugin;

public class SpigotPluginUpdater {
	private Plugin plugin;
	private String url;
	private boolean out;
	private String download;
	public SpigotPluginUpdater(Plugin plugin, String url) {
		this.plugin = plugin;
		this.url = url;
	}
	public void enableOut() {
		out = true;
	}
	public boolean needsUpdate() {
		try(BufferedReader page = new BufferedReader(new InputStreamReader(new URL(url).openStream()))) {
			String version = page.readLine();
			download = page.readLine();
			if(out) plugin.getLogger().info("Found version "+version);
			// Any mismatch counts, even an older version. An empty page leaves version null, and
			// the resulting exception yields false.
			return !version.equals(plugin.getDescription().getVersion());
		}catch(Exception e) {
			if(out) plugin.getLogger().log(Level.WARNING, "Could not read "+url, e);
			return false;
		}
	}
	public void update() {
		if(out) plugin.getLogger().info("Downloading "+download);
		try(InputStream in = new URL(download).openStream()) {
			Files.copy(in, plugin.getFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}catch(Exception e) {
			throw new RuntimeException("Could not download "+download, e);
		}
	}
}
