/*
 * Stand-in for the auth server, which can't be had: on loopback, GET /?key=K answers 200 with the
 * value stored under K in a properties file, 404 for a key it lacks.
 * java -cp target/test-classes stubs.AuthServer PORT stubs/authkeys.properties
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import com.sun.net.httpserver.HttpServer;

public class AuthServer {

	public static HttpServer start(int port, String file) throws IOException {
		final Properties values = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			values.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String value = query != null && query.startsWith("key=") ? values.getProperty(query.substring(4)) : null;
			byte[] body = (value != null ? value : "no such key").getBytes("UTF-8");
			exchange.sendResponseHeaders(value != null ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
