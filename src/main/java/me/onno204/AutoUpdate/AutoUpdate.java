/*
 * Proxy plugin entry point: when enabled, it registers a new Update command with the proxy's
 * plugin manager.
 */
package me.onno204.AutoUpdate;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class AutoUpdate extends Plugin {
	@Override
	public void onEnable() {
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new Update());
	}
}
