/*
 * Drives the updater end to end. An UpdateServer serves the temp folder over HTTP and is set as
 * the JVM's HTTP proxy, a BungeeHost loads the plugins folder, and the real main class named in
 * bungee.yml is enabled against it. Each plugin exists as a 1.0 jar in plugins and as a 2.0 jar
 * plus a version page under plugins/<name>. Tests send uv commands and check the console's
 * messages and the manager's state.
 */
package me.onno204.AutoUpdate;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.jar.*;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import net.md_5.bungee.api.*;
import net.md_5.bungee.api.plugin.*;

class UpdateTest {
	static PluginManager manager;
	/**
	 * One mock is shared by all tests, so verify also counts messages sent during earlier tests.
	 */
	static CommandSender console;
	@TempDir
	static File folder;

	@BeforeAll
	static void start() throws Exception {
		int port;
		// Binding port 0 lets the OS pick a free port, which is then released for UpdateServer to
		// take.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		run("UpdateServer", folder.getPath(), ""+port);
		// Every http URL now goes to UpdateServer, which maps the request path onto the folder;
		// for example, a request for /plugins/Foo/Foo.html serves folder/plugins/Foo/Foo.html.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ""+port);

		Files.writeString(new File(folder, "Foo.java").toPath(), "public class Foo extends net.md_5.bungee.api.plugin.Plugin {}");
		compile(folder+"/Foo.java");
		for(String name : new String[] {"Foo", "AutoUpdate", "Baz"}) {
			new File(folder, "plugins/"+name).mkdirs();
			jar(new File(folder, "plugins/"+name+".jar"), name, "1.0");
			jar(new File(folder, "plugins/"+name+"/"+name+".jar"), name, "2.0");
			// Page format read by SpigotPluginUpdater: the version on line one, the download URL
			// on line two.
			Files.writeString(new File(folder, "plugins/"+name+"/"+name+".html").toPath(), "2.0\nhttp://updates.example/plugins/"+name+"/"+name+".jar\n");
		}
		// Empty stdin ends BungeeHost's console loop at once, so run returns.
		System.setIn(new ByteArrayInputStream(new byte[0]));
		run("BungeeHost", folder+"/plugins");
		manager = ProxyServer.getInstance().getPluginManager();
		console = ProxyServer.getInstance().getConsole();
		String main = new Yaml().loadAs(UpdateTest.class.getResourceAsStream("/bungee.yml"), PluginDescription.class).getMain();
		((Plugin) mock(Class.forName(main), CALLS_REAL_METHODS)).onEnable();
	}

	static void compile(String source) {
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", folder.getPath(), "-cp", System.getProperty("java.class.path"), source);
	}

	static void run(String stub, String... args) throws Exception {
		compile("stubs/"+stub+".java");
		new URLClassLoader(new URL[] {folder.toURI().toURL()}).loadClass(stub).getMethod("main", String[].class).invoke(null, (Object) args);
	}

	static void jar(File file, String name, String version) throws Exception {
		try(JarOutputStream jar = new JarOutputStream(new FileOutputStream(file))) {
			jar.putNextEntry(new JarEntry("bungee.yml"));
			jar.write(("name: "+name+"\nmain: Foo\nversion: "+version).getBytes());
			jar.putNextEntry(new JarEntry("Foo.class"));
			jar.write(Files.readAllBytes(new File(folder, "Foo.class").toPath()));
		}
	}

	@Test
	void startRegistersTheCommand() {
		manager.dispatchCommand(console, "uv");
		verify(console).sendMessage(contains("/UpdatePlugin <Plugin>"));
	}

	@Test
	void updatesAPluginToItsNewVersion() {
		Plugin old = manager.getPlugin("Foo");
		manager.dispatchCommand(console, "uv Foo");
		verify(console).sendMessage(contains("Succesfully updated!"));
		assertEquals("2.0", manager.getPlugin("Foo").getDescription().getVersion());
		// A null resource shows the old plugin's class loader was closed during the update.
		assertNull(old.getClass().getClassLoader().getResource("Foo.class"));

		manager.dispatchCommand(console, "uv Foo");
		verify(console).sendMessage(contains("theyr was no update!"));
	}

	@Test
	void answersWhatItCannotUpdate() throws Exception {
		manager.dispatchCommand(console, "uv Bar");
		verify(console).sendMessage(contains("'Bar' was not found"));
		// Bar has no page, so the 404 makes needsUpdate return false.
		assertFalse(new SpigotPluginUpdater(manager.getPlugin("Foo"), "http://updates.example/plugins/Bar/Bar.html").needsUpdate());

		CommandSender player = mock(CommandSender.class);
		when(player.getName()).thenReturn("Stranger");
		when(player.hasPermission(anyString())).thenReturn(true);
		manager.dispatchCommand(player, "uv Foo");
		verify(player).sendMessage(contains("You suck"));

		Plugin self = manager.getPlugin("AutoUpdate");
		manager.dispatchCommand(console, "uv AutoUpdate");
		verify(console).sendMessage(contains("plss Restart bungeecord"));
		assertSame(self, manager.getPlugin("AutoUpdate"));
		// mismatch returns -1 for identical files: the running plugin's jar was overwritten with
		// the 2.0 download, but the instance was not reloaded.
		assertEquals(-1, Files.mismatch(new File(folder, "plugins/AutoUpdate/AutoUpdate.jar").toPath(), self.getFile().toPath()));

		new File(folder, "plugins/Baz/Baz.jar").delete();
		manager.dispatchCommand(console, "uv Baz");
		verify(console).sendMessage(contains("internal error"));
		new JarOutputStream(new FileOutputStream(new File(folder, "plugins/Baz/Baz.jar"))).close();
		// An empty jar downloads fine but has no descriptor to load, and the command must still
		// finish within nine seconds.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(9), () -> manager.dispatchCommand(console, "uv Baz"));
		verify(console, times(24)).sendMessage(contains("AN ERROR"));
	}
}
