// Stand-in for the BungeeCord proxy, which no registry serves: a mocked ProxyServer with the real PluginManager
// starts the plug-ins of a folder, then runs each typed line as a console command.
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.Scanner;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.PluginManager;

public class BungeeHost {
	public static void main(String[] args) {
		File folder = new File(args[0]);
		ProxyServer proxy = mock(ProxyServer.class, RETURNS_DEEP_STUBS);
		CommandSender console = mock(CommandSender.class);
		when(console.getName()).thenReturn("CONSOLE");
		when(console.hasPermission(anyString())).thenReturn(true);
		doAnswer(message -> {
			System.out.println(ChatColor.stripColor(message.getArgument(0)));
			return null;
		}).when(console).sendMessage(anyString());
		when(proxy.getLogger()).thenReturn(Logger.getLogger("BungeeHost"));
		PluginManager manager = new PluginManager(proxy);
		when(proxy.getPluginManager()).thenReturn(manager);
		when(proxy.getPluginsFolder()).thenReturn(folder);
		when(proxy.getConsole()).thenReturn(console);
		ProxyServer.setInstance(proxy);
		manager.detectPlugins(folder);
		manager.loadPlugins();
		manager.enablePlugins();
		Scanner input = new Scanner(System.in);
		while(input.hasNextLine()) {
			String line = input.nextLine();
			if(!manager.dispatchCommand(console, line)) System.out.println("No command takes: "+line);
		}
	}
}
