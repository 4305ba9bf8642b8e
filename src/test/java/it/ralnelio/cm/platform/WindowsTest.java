/*
 * Exercises the platform library's windows on the test thread's Display: the licence dialog, the
 * update check and the webcam dialog. Dialogs whose open() blocks are driven by timerExec
 * callbacks scheduled beforehand, which poll the open shells and then press a button, post keys or
 * close the window. A loopback HTTP server serves the version file and receives webcam uploads.
 * After each test the server is stopped and every shell disposed, so titles looked up by findShell
 * come only from the current test.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDevice;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WindowsTest {

	private HttpServer server;
	/**
	 * Volatile because the server's request handler reads it, possibly on another thread, while
	 * checkVersion rewrites it before each check.
	 */
	private volatile String versionFile;

	@AfterEach
	void cleanUp() {
		if (server != null) {
			server.stop(0);
		}
		disposeShells();
	}

	@Test
	void licenceWindowShowsTextWithTwoLinks() {
		Shell parent = new Shell(Swt.display());
		new LicenseDialog(parent, null).open();
		Shell shell = shell("Licence");
		// Relies on the licence StyledText being the shell's first child.
		StyledText text = (StyledText) shell.getChildren()[0];
		String licence = PlatformUtil.getString("license.text");
		assertEquals(licence, text.getText());
		StyleRange[] links = text.getStyleRanges();
		assertEquals(2, links.length);
		// Each link range must start where its link text first occurs in the licence, link1 before
		// link2.
		assertEquals(licence.indexOf(PlatformUtil.getString("license.link1")), links[0].start);
		assertEquals(licence.indexOf(PlatformUtil.getString("license.link2")), links[1].start);
		assertEquals(SWT.UNDERLINE_LINK, links[1].underlineStyle);
	}

	@Test
	void updateWindowOpensForANewerVersion() throws Exception {
		assertTrue(checkVersion("9.1.0"));
		Shell dialog = shell("Update");
		List<String> texts = texts(dialog);
		assertTrue(texts.contains("9.1.0"), texts.toString());
		assertTrue(texts.contains("Faster printing"), texts.toString());
		// checkVersion disposes all shells first, so the Update window from the first call cannot
		// make this call return true.
		assertFalse(checkVersion("0.9.9"));
	}

	@Test
	void versionRulesComparePartsInOrder() throws Exception {
		// the library's version is 1.0.0
		assertTrue(checkVersion("1.0.1"));
		// Against 1.0.0, "1.1" counts as newer even with fewer parts, because its second part 1
		// beats 0.
		assertTrue(checkVersion("1.1"));
		assertFalse(checkVersion("1.0-beta"));
		assertFalse(checkVersion("one.two"));
	}

	@Test
	void webcamSnapshotIsUploadedAndNamed() throws Exception {
		// The dummy driver gives two cameras; index 1 is taken below so the dialog must open the
		// camera named to it rather than the first one.
		Webcam.setDriver(new WebcamDummyDriver(2));
		List<String> uploaded = new ArrayList<>();
		server = Loopback.start(0);
		Loopback.serve(server, "/photo", ex -> {
			// The PNG bytes travel as an ISO-8859-1 string, which maps each byte to one char, so
			// getBytes with the same charset restores them exactly.
			String png = Loopback.part(Loopback.form(ex), "file");
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.getBytes(StandardCharsets.ISO_8859_1)));
			uploaded.add(image.getWidth() + "x" + image.getHeight());
			return "photo-17.png";
		});
		Webcam camera = AppContext.getWebcams().get(1);
		// Set only once a frame arrives, so the picture is taken after the camera is actually
		// streaming.
		AtomicBoolean streaming = new AtomicBoolean();
		camera.addWebcamListener(new WebcamListener() {
			@Override
			public void webcamImageObtained(WebcamEvent we) {
				streaming.set(true);
			}

			@Override
			public void webcamOpen(WebcamEvent we) {
			}

			@Override
			public void webcamClosed(WebcamEvent we) {
			}

			@Override
			public void webcamDisposed(WebcamEvent we) {
			}
		});
		long deadline = System.currentTimeMillis() + 10_000;
		// WebcamDialog.open() below runs its own event loop, so this callback polls every 100 ms
		// from inside it until it can press the take-picture button.
		Swt.display().timerExec(100, new Runnable() {
			@Override
			public void run() {
				Shell shell = findShell("Webcam");
				if (shell != null && streaming.get()) {
					// the named camera streams: take the picture
					shell.getChildren()[1].notifyListeners(SWT.Selection, new Event());
				} else if (System.currentTimeMillis() > deadline) {
					// Past the deadline the window is closed so open() returns and the assertions
					// report the failure instead of hanging.
					shell.close();
				} else {
					Swt.display().timerExec(100, this);
				}
			}
		});
		String name = new WebcamDialog(new Shell(Swt.display()), null, camera.getName(),
				Loopback.url(server, "/photo")).open();
		assertEquals("photo-17.png", name);
		assertEquals(List.of("320x320"), uploaded);
	}

	@Test
	void webcamFailuresAreShownAndCloseTheWindow() throws Exception {
		Shell parent = new Shell(Swt.display());
		// a snapshot before the camera is open
		Webcam.setDriver(brokenCamera(false));
		// The painter is built when the method reference is evaluated; snapshot() then runs before
		// any open.
		assertThrows(WebcamException.class, new WebcamPainter(parent, new Canvas(parent, SWT.NONE), null, 240)::snapshot);
		// the camera cannot be opened, as when another program holds it; then it opens, but a grab fails
		for (boolean opens : new boolean[] { false, true }) {
			Webcam.setDriver(brokenCamera(opens));
			AtomicBoolean shown = new AtomicBoolean();
			AtomicBoolean stuck = new AtomicBoolean();
			AtomicBoolean done = new AtomicBoolean();
			long deadline = System.currentTimeMillis() + 10_000;
			Swt.display().timerExec(100, new Runnable() {
				@Override
				public void run() {
					// Stops the polling chain once open() has returned, so it cannot act during
					// the next loop pass.
					if (done.get()) {
						return;
					}
					// This callback runs inside MessageBox.open()'s nested loop only while the box
					// is shown, so a MessageBox frame on the stack means the error box is up;
					// getAndSet presses it at most once.
					if (Arrays.stream(Thread.currentThread().getStackTrace())
							.anyMatch(f -> f.getClassName().equals(MessageBox.class.getName())) && !shown.getAndSet(true)) {
						// the error box is open: press its button
						for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
							Event key = new Event();
							key.type = type;
							key.keyCode = SWT.CR;
							key.character = SWT.CR;
							// Posted as native key events, Enter down then up, so the box's
							// default button handles them.
							Swt.display().post(key);
						}
					} else if (System.currentTimeMillis() > deadline) {
						stuck.set(true);
						findShell("Webcam").close();
						return;
					}
					Swt.display().timerExec(100, this);
				}
			});
			// A failed camera makes the dialog return an empty name.
			assertEquals("", new WebcamDialog(parent, null, null, null).open());
			done.set(true);
			assertTrue(shown.get());
			assertFalse(stuck.get());
			assertFalse(Webcam.getDefault().isOpen());
		}
	}

	/**
	 * One dummy device whose grabs always fail; when opens is false, open() fails too.
	 */
	private static WebcamDriver brokenCamera(boolean opens) {
		WebcamDevice device = new WebcamDummyDevice(0) {
			@Override
			public void open() {
				if (!opens) {
					throw new IllegalStateException("busy");
				}
				super.open();
			}

			@Override
			public BufferedImage getImage() {
				throw new IllegalStateException("unplugged");
			}
		};
		return new WebcamDriver() {
			@Override
			public List<WebcamDevice> getDevices() {
				return List.of(device);
			}

			@Override
			public boolean isThreadSafe() {
				return false;
			}
		};
	}

	/** Serves the version file, runs the check off the UI thread and tells whether it offered an update. */
	private boolean checkVersion(String version) throws Exception {
		if (server == null) {
			// Started only on the first call; later calls only replace versionFile.
			server = Loopback.start(18080);
			Loopback.serve(server, "/download/version.properties", ex -> versionFile);
		}
		versionFile = "version.value=" + version + "\nversion.description=Faster printing\n"
				+ "version.url.win=http://127.0.0.1/cm.exe\nversion.url.mac=http://127.0.0.1/cm.dmg\n";
		// Earlier windows are cleared so the result reflects only this check.
		disposeShells();
		Thread checker = new Thread(new VersionChecker(null, "CM", "version{0}.properties", false));
		checker.start();
		Swt.spinUntil(() -> !checker.isAlive());
		// The thread has ended, but its posts to the UI thread may still be queued;
		// readAndDispatch returns false once the queue is empty.
		while (Swt.display().readAndDispatch()) {
			// runs what the checker posted to the UI thread
		}
		return findShell("Update") != null;
	}

	private static void disposeShells() {
		for (Shell shell : Swt.display().getShells()) {
			shell.dispose();
		}
	}

	private static Shell findShell(String title) {
		return Arrays.stream(Swt.display().getShells()).filter(s -> title.equals(s.getText())).findFirst().orElse(null);
	}

	private static Shell shell(String title) {
		// Fails through spinUntil if no such shell appears within ten seconds.
		Swt.spinUntil(() -> findShell(title) != null);
		return findShell(title);
	}

	/**
	 * Collects only direct children; labels inside nested composites are not searched.
	 */
	private static List<String> texts(Composite parent) {
		List<String> texts = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				texts.add(((Label) c).getText());
			} else if (c instanceof StyledText) {
				texts.add(((StyledText) c).getText());
			}
		}
		return texts;
	}
}
