package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import it.ralnelio.cm.data.Language;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NetworkTest {

	private HttpServer server;
	private String baseUrl;

	@BeforeEach
	void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/club/api/v2/lang", ex -> answer(ex, "it"));
		server.createContext("/upload", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			Matcher extension = Pattern.compile("name=\"extension\"\r\n\r\n([^\r]*)").matcher(form);
			Matcher file = Pattern.compile("form-data; (filename=\"([^\"]*)\"; )?name=\"file\"\r\n\r\n.").matcher(form);
			if (!extension.find() || !file.find()) {
				answer(ex, "bad form");
			} else {
				answer(ex, file.group(2) != null ? "stored-" + file.group(2) : "image." + extension.group(1));
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void serverLanguageIsReadFromTheClubServer() {
		assertEquals(Language.ITALIAN, PlatformUtil.loadServerLanguage(baseUrl + "club"));
	}

	@Test
	void imageAndFileAreUploadedAsMultipartForms() {
		assertEquals("image.png", PlatformUtil.uploadImageTo(baseUrl + "upload",
				new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png"));
		assertEquals("stored-photo.jpg", PlatformUtil.uploadFileTo(baseUrl + "upload", "photo.jpg",
				new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
	}

	@Test
	void uploadToAClosedPortReturnsTheErrorMessage() throws IOException {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String result = PlatformUtil.uploadFileTo("http://127.0.0.1:" + port + "/", "a.txt",
				new ByteArrayInputStream(new byte[1]));
		assertTrue(result.contains("Connection refused"), result);
	}

	@Test
	void remoteUrlIsDecryptedWithTheCallersEncryptor() {
		RemoteURL remoteURL = AppContext.getRemoteURL();
		assertNull(remoteURL.get());
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword("cm-platform");
		AppContext.registerBean("stringEncryptor", encryptor);
		assertEquals("http://127.0.0.1:8090/prod/", remoteURL.get());
		assertEquals("http://127.0.0.1", remoteURL.getSchemaAndHost());
	}

	@Test
	void remoteUrlObserversAreToldOfChanges() {
		RemoteURL remoteURL = AppContext.getRemoteURL();
		List<Object> told = new ArrayList<>();
		Observer observer = (o, arg) -> told.add(arg);
		remoteURL.addObserver(observer);
		try {
			remoteURL.setReachable(true);
			remoteURL.setReachable(true);
			DateTime first = DateTime.now();
			remoteURL.setLastUpload(first);
			remoteURL.setReachable(false);
			remoteURL.setLastUpload(first.plusMinutes(1));
			assertEquals(first, remoteURL.getLastUpload());
			assertEquals(List.of(true, true, false, false), told);
		} finally {
			remoteURL.deleteObserver(observer);
		}
	}

	@Test
	void portInUseIsNotAvailable() throws IOException {
		ServerSocket socket = null;
		for (int port = 20000; socket == null; port++) {
			try {
				socket = new ServerSocket(port);
			} catch (IOException ex) {
				// try the next port
			}
		}
		int port = socket.getLocalPort();
		assertFalse(PlatformUtil.portIsAvailable(port));
		socket.close();
		assertTrue(PlatformUtil.portIsAvailable(port));
		assertThrows(IllegalArgumentException.class, () -> PlatformUtil.portIsAvailable(1099));
		assertThrows(IllegalArgumentException.class, () -> PlatformUtil.portIsAvailable(49152));
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
