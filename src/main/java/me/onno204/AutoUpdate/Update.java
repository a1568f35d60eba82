/*
 * A proxy command that lets a permitted sender update another installed plugin by name and then
 * hot-reload it. execute checks the sender with isAuthorized, then looks up the plugin, asks a
 * SpigotPluginUpdater built from an update URL whether a newer build exists, and if so applies it.
 * The old instance is then unloaded and reloaded from the same jar file through PluginUtils, in
 * that order. Every outcome, including refusal, bad arguments and an unknown plugin, is reported
 * to the sender as chat text prefixed with the shared title.
 */
package me.onno204.AutoUpdate;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;

public class Update extends Command {
	/**
	 * Coloured prefix put in front of every message this command sends, so all replies read as
	 * coming from the updater.
	 */
	private String title = ChatColor.YELLOW+"["+ChatColor.AQUA+"UPDATER!"+ChatColor.YELLOW+"]"+ChatColor.GRAY;
	public Update(){
		// The arguments are the command name, the permission node the proxy checks, and three
		// aliases, so /vu Foo and /UpdatePlugin Foo run the same code.
		super ("UpdatePlugin", "AutoUpdate.update", "VersionUpdate", "vu", "uv");
	}
	/**
	 * The string form of sendMessage used throughout is deprecated in the BungeeCord API, hence
	 * the suppression.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		// This name and permission check runs in addition to the node given to the constructor,
		// which is why the sender is rejected here with a message rather than silently.
		if(!isAuthorized(sender.getName())) sender.sendMessage(title+"You suck, you can't even update a plugin!");
		else if(args.length!=1) sender.sendMessage(title+"/UpdatePlugin <Plugin>"+ChatColor.RED+"ONLY for Plugins made by PluginOwner!");
		else {
			// The plugin name is used as both the folder and the page name, so the argument Foo
			// points at Foo/Foo.html under the updates path.
			String url = "http://updates.example/plugins/"+args[0]+"/"+args[0]+".html";
			// The lookup uses the raw argument, so a misspelt name yields null and falls through
			// to the not-found reply.
			Plugin pl = ProxyServer.getInstance().getPluginManager().getPlugin(args[0]);
				if(pl != null) {
					SpigotPluginUpdater spu = new SpigotPluginUpdater(pl,url);
						// Output is enabled before needsUpdate so that the check and the download
						// can report their progress.
						spu.enableOut();
						if(spu.needsUpdate()) {
							spu.update();
							// When the updated plugin is this one, the new file is already in
							// place but the running code cannot unload itself, so the command
							// stops and asks for a proxy restart.
							if(pl.getDescription().getName().equalsIgnoreCase("AutoUpdate")) {
								sender.sendMessage(title+"I'm Srry! you can't Reload this plugin!");
								sender.sendMessage(title+"plss Restart bungeecord to have it updated!!");
								return;
								}
							// Unloading must come before loading, otherwise the same plugin would
							// be registered twice; the jar path is read from the old instance,
							// which is why pl is still used after unloading.
							PluginUtils.unloadPlugin(pl);
							boolean success = PluginUtils.loadPlugin(pl.getFile());
							// A failed load leaves the plugin unloaded with no working instance,
							// so the error is pushed many times to the console to stand out, then
							// once more to the sender.
							if(!success) { 
								sender.sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								ProxyServer.getInstance().getConsole().sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								sender.sendMessage(title+ChatColor.DARK_RED+pl.getDescription().getName()+" AN ERROR! ! YOU NEED TO RESTART AS FAST AS POSSIBLE! ! ! ! !");
								return;
								}
							sender.sendMessage(title+"Succesfully updated!");
						}else sender.sendMessage(title+pl.getDescription().getName()+" wasn't succesfully updated because theyr was no update!");
				}else sender.sendMessage(title+"The plugin: '"+args[0]+"' was not found, did u mis type maybe?");
			}
	}
	/**
	 * Returns true for a fixed list of account names compared case-insensitively, for the console
	 * sender, or for an online player whose permission set contains VersionUpdate.update.
	 */
	public boolean isAuthorized (String name) {
		if(name.equalsIgnoreCase("PluginOwner")) return true;
		if(name.equalsIgnoreCase("HelperOne")) return true;
		if(name.equalsIgnoreCase("HelperTwo")) return true;
		if(name.equalsIgnoreCase("HelperThree")) return true;
		if(name.equalsIgnoreCase("HelperFour")) return true;
		// The console reports its name as CONSOLE, which lets server operators run the command
		// without any player lookup.
		if(name.equalsIgnoreCase("CONSOLE")) return true;
		// Reached only when no listed name matched, so the player lookup and permission check run
		// only for those other senders.
		if(ProxyServer.getInstance().getPlayer(name).getPermissions().contains("VersionUpdate.update")) return true;
		return false;
	}
}
