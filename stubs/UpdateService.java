/*
 * Stand-in for the journal's update web service, which can't be had here. Serves the files under
 * stubs/update-service/ on localhost port 8765 by the request's path, also when the request line
 * carries a whole URL, as a request sent through a proxy does. A path that is not there gets 404.
 * Start it from the project's root: java stubs/UpdateService.java
 */

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class UpdateService {

	public static void main(String[] args) throws Exception {
		Path pthRoot = Path.of("stubs", "update-service").toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		server.createContext("/", exchange -> {
			Path pthFile = pthRoot.resolve("." + exchange.getRequestURI().getPath()).normalize();
			if (Files.isRegularFile(pthFile)) {
				byte[] bytContent = Files.readAllBytes(pthFile);
				exchange.sendResponseHeaders(200, bytContent.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(bytContent);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Update service stand-in on http://localhost:8765 serving " + pthRoot);
	}
}
