package it.ralnelio.cm.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * HTTP server on 127.0.0.1 that stands in, in the tests, for the club server, the upload service
 * and the web site.
 */
final class Loopback {

	interface Answer {
		String body(HttpExchange exchange) throws IOException;
	}

	private Loopback() {
	}

	/** Starts a server on the port, or on a free one for 0. */
	static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers every request below the path with the answer's body. */
	static void serve(HttpServer server, String path, Answer answer) {
		server.createContext(path, ex -> {
			byte[] bytes = answer.body(ex).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	/** The request body of a multipart form, one char a byte. */
	static String form(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	/** The content of the form's part with that name, or null. */
	static String part(String form, String name) {
		int header = form.indexOf("name=\"" + name + "\"");
		if (header < 0) {
			return null;
		}
		int start = form.indexOf("\r\n\r\n", header) + 4;
		return form.substring(start, form.indexOf("\r\n--", start));
	}
}
