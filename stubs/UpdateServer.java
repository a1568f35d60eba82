// Stand-in for the server behind updates.example: serves a folder's files by path on 127.0.0.1, else 404.
// Usage: java stubs/UpdateServer.java <folder> <port>
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			File file = new File(args[0], exchange.getRequestURI().getPath());
			if(file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}else exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
	}
}
