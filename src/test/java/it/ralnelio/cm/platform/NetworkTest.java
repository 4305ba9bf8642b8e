/*
 * Runs PlatformUtil's network calls and the shared RemoteURL against a loopback HTTP server. A new
 * server starts on a free port before each test and stops after it. It answers a language code
 * under a club path and replies to uploads with what it found in the multipart form, so each
 * assertion shows which parts a request sent.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import it.ralnelio.cm.data.Language;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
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

	@BeforeEach
	void startServer() throws IOException {
		server = Loopback.start(0);
		// loadServerLanguage gets only the base ending in /club, so it has to add the api/v2/lang
		// path itself, and the answer "it" maps to ITALIAN.
		Loopback.serve(server, "/club/api/v2/lang", ex -> "it");
		Loopback.serve(server, "/upload", ex -> {
			String form = Loopback.form(ex);
			String extension = Loopback.part(form, "extension");
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"; name=\"file\"").matcher(form);
			// The reply gives away the form's shape: "bad form" if the extension or file part is
			// missing, "stored-" plus the name when the header has filename before name="file",
			// and otherwise "image." plus the extension.
			if (extension == null || Loopback.part(form, "file") == null) {
				return "bad form";
			}
			return fileName.find() ? "stored-" + fileName.group(1) : "image." + extension;
		});
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void serverLanguageIsReadFromTheClubServer() {
		assertEquals(Language.ITALIAN, PlatformUtil.loadServerLanguage(Loopback.url(server, "/club")));
	}

	@Test
	void imageAndFileAreUploadedAsMultipartForms() {
		// The image upload must not match the filename pattern, so png gives image.png, while the
		// file upload must carry photo.jpg as its file name and still send an extension part.
		assertEquals("image.png", PlatformUtil.uploadImageTo(Loopback.url(server, "/upload"),
				new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png"));
		assertEquals("stored-photo.jpg", PlatformUtil.uploadFileTo(Loopback.url(server, "/upload"), "photo.jpg",
				new ByteArrayInputStream(new byte[] { 1, 2, 3 })));
	}

	@Test
	void uploadToAClosedPortReturnsTheErrorMessage() throws IOException {
		int port;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the upload should be refused and is expected to return the error text instead of
		// throwing.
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
		// With no encryptor registered, get gives null, and the same instance decrypts once one is
		// registered, so the bean is looked up on each call.
		assertNull(remoteURL.get());
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setPassword("cm-platform");
		AppContext.registerBean("stringEncryptor", encryptor);
		assertEquals("http://127.0.0.1:8090/prod/", remoteURL.get());
		// The schema and host keep the scheme and address but drop the port and the path.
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
			// The upload time set while unreachable is not kept, and exactly four notifications
			// must arrive with these arguments in this order.
			assertEquals(first, remoteURL.getLastUpload());
			assertEquals(List.of(true, true, false, false), told);
		} finally {
			// RemoteURL is shared through AppContext, so the observer is removed in finally or it
			// would keep writing to this list in later tests.
			remoteURL.deleteObserver(observer);
		}
	}

	@Test
	void portInUseIsNotAvailable() throws IOException {
		ServerSocket socket = null;
		// Scans upward from 20000 until a socket binds, so the port is surely in use while that
		// socket stays open.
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
		// Both ports are refused with IllegalArgumentException and are not probed.
		assertThrows(IllegalArgumentException.class, () -> PlatformUtil.portIsAvailable(1099));
		assertThrows(IllegalArgumentException.class, () -> PlatformUtil.portIsAvailable(49152));
	}
}
