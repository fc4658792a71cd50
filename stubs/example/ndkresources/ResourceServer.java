// Stand-in for the NDK resource server: HTTPS on loopback port 443, with the key of -Djavax.net.ssl.keyStore.
// It serves the archives in a folder, and answers /resources with each archive's https URL,
// keyed by its name before ".tar." (v17_x64.tar.gz gives v17_x64).
package example.ndkresources;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

public class ResourceServer {
	public static HttpsServer start(final File folder) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			byte[] body;
			if (name.equals("resources")) {
				StringBuilder links = new StringBuilder();
				for (String archive : folder.list()) {
					if (archive.contains(".tar.")) {
						links.append(links.length() == 0 ? "\"" : ",\"").append(archive, 0, archive.indexOf(".tar."))
							.append("\":\"https://api.ndk-resources.example/").append(archive).append('"');
					}
				}
				body = ("{\"data\":{\"ndk\":{\"default\":{" + links + "}}}}").getBytes();
			} else if (Arrays.asList(folder.list()).contains(name)) {
				body = Files.readAllBytes(new File(folder, name).toPath());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]));
	}
}
