/*
 * Tests PlatformUtil's local helpers: localised text, application folders derived from user.home,
 * the home folder of a jar, classpath resources, file and folder operations with their edge cases,
 * and square scaling of pictures. Tests that change the default locale or user.home restore it in
 * finally, because PlatformUtil reads these globals and later tests depend on them. Each test
 * works inside a fresh JUnit temporary folder.
 */
package it.ralnelio.cm.platform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.ralnelio.cm.data.Club;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformUtilTest {

	@TempDir
	Path dir;

	@Test
	void localisedTextFillsParametersAndNamesExpiryDate() {
		// The two arguments fill the label's parameters in order.
		assertEquals("From table 4, seat 2", PlatformUtil.getString("print.sourceTableLabel", 4, 2));
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.UK);
		try {
			// The text is loaded again after the default locale changes, so the UK setting gives
			// the expiry date in the long day-month-year form.
			PlatformUtil.reloadLocale();
			assertEquals("The licence expired on 17 December 2026.",
					new LicenseExpiredException(new LocalDate(2026, 12, 17)).getLocalizedMessage());
		} finally {
			Locale.setDefault(saved);
			// Reloading after the restore puts back the original locale's texts for the tests that
			// follow.
			PlatformUtil.reloadLocale();
		}
	}

	@Test
	void applicationFoldersLieUnderUserHome() throws Exception {
		String savedHome = System.getProperty("user.home");
		// Every application folder below is derived from user.home, so pointing it at the
		// temporary folder keeps the test off the real home.
		System.setProperty("user.home", dir.toString());
		try {
			// the user data folder must exist
			assertThrows(IllegalStateException.class, PlatformUtil::getUserDataDirPath);
			// Once .local/share exists, each path is built from it, as the assertions below show.
			Path share = Files.createDirectories(dir.resolve(".local/share"));
			Path data = share.resolve("ralnelio/cm");
			assertEquals(share, PlatformUtil.getLocalUserDataDirPath());
			assertEquals(data, PlatformUtil.getRoamingAppDataDirPath());
			// The roaming and local app-data folders are the same folder. A suffix such as "test"
			// is joined to it with a dot, and the native libraries sit in a sibling folder ending
			// in "-native".
			assertEquals(share.resolve("ralnelio/cm.test"), PlatformUtil.getRoamingAppDataDirPath("test"));
			assertEquals(data, PlatformUtil.getLocalAppDataDirPath());
			assertEquals(share.resolve("ralnelio/cm-native"), PlatformUtil.getNativeLibsDirPath());
			assertEquals(data.resolve("logs"), PlatformUtil.getLogsDirPath());
			assertEquals(data.resolve("logs/server.log"), PlatformUtil.getServerLogFilePath());
			assertEquals(data.resolve("store/cm.db"), PlatformUtil.getDatabaseFilePath());
			// The temporary folder comes from java.io.tmpdir and is not affected by the changed
			// user.home.
			assertEquals(Paths.get(System.getProperty("java.io.tmpdir")), PlatformUtil.getTempDirPath());
		} finally {
			System.setProperty("user.home", savedHome);
		}
	}

	@Test
	void homeFolderOfAJarInLibIsItsParent() throws Exception {
		Path jar = Files.createDirectories(dir.resolve("app/lib")).resolve("cm.jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			out.putNextEntry(new JarEntry("it/ralnelio/cm/data/Club.class"));
			out.write(Club.class.getResourceAsStream("Club.class").readAllBytes());
		}
		Locale saved = Locale.getDefault();
		// Using the platform loader as parent makes Club load from cm.jar and not from the test
		// classpath, so its code source is the jar in app/lib.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() },
				ClassLoader.getPlatformClassLoader())) {
			Class<?> clazz = loader.loadClass(Club.class.getName());
			// The jar lies in a lib folder, so home is the folder above it.
			assertEquals(dir.resolve("app"), PlatformUtil.getHomeDirPath(clazz));
			Locale.setDefault(Locale.ENGLISH);
			// An English default gives the base properties file with no suffix, while Italian adds
			// "_it".
			assertEquals(dir.resolve("app/platform.properties"), PlatformUtil.getResourceBundleFilePath(clazz, "platform"));
			Locale.setDefault(Locale.ITALIAN);
			assertEquals(dir.resolve("app/platform_it.properties"), PlatformUtil.getResourceBundleFilePath(clazz, "platform"));
		} finally {
			Locale.setDefault(saved);
		}
	}

	@Test
	void classpathResourceIsExtractedAndAMissingOneRefused() throws Exception {
		Path png = dir.resolve("camera.png");
		// A name given without a leading slash must give the same bytes as the root-level
		// "/resources/camera.png".
		PlatformUtil.extractResourceTo(PlatformUtil.class, "resources/camera.png", png);
		assertArrayEquals(PlatformUtil.class.getResourceAsStream("/resources/camera.png").readAllBytes(),
				Files.readAllBytes(png));
		assertTrue(PlatformUtil.resourceExists(PlatformUtil.class, "platform.properties"));
		assertFalse(PlatformUtil.resourceExists(PlatformUtil.class, "missing.txt"));
		// A missing resource fails with FileNotFoundException and does not leave an empty file
		// behind.
		assertThrows(FileNotFoundException.class,
				() -> PlatformUtil.extractResourceTo(PlatformUtil.class, "missing.txt", dir.resolve("x")));
	}

	@Test
	void folderTreeIsCopiedZippedListedAndDeleted() throws Exception {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("sub"));
		// Each name tests a filter: an upper-case extension, a name that is only an extension, and
		// a file inside a subfolder.
		for (String name : new String[] { "a.png", "b.JPG", "notes.txt", ".png", "sub/c.gif" }) {
			Files.write(src.resolve(name), name.getBytes());
		}
		Path empty = Files.createDirectory(dir.resolve("empty"));
		assertTrue(PlatformUtil.isDirEmpty(empty));
		assertFalse(PlatformUtil.isDirEmpty(src));
		assertEquals(List.of(src.resolve("sub").toFile()), PlatformUtil.listSubDirs(src));
		assertEquals(5, PlatformUtil.listFiles(src).size());
		// b.JPG is listed, so image extensions match without regard to case, while neither ".png"
		// nor sub/c.gif is listed.
		assertEquals(Set.of("a.png", "b.JPG"), Set.copyOf(names(PlatformUtil.listImages(src))));
		// "?*" needs at least one character before the dot, which drops ".png". The lower-case
		// glob misses b.JPG, and reversed name order puts notes.txt before a.png.
		assertEquals(List.of("notes.txt", "a.png"),
				names(PlatformUtil.listFiles(src, "?*.{png,txt}", Comparator.comparing(File::getName).reversed())));

		Path copy = dir.resolve("copy");
		PlatformUtil.copyDir(src, copy);
		assertEquals("sub/c.gif", Files.readString(copy.resolve("sub/c.gif")));

		File zip = dir.resolve("notes.zip").toFile();
		PlatformUtil.zipFile(src.resolve("notes.txt").toFile(), zip);
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			// The entry is named after the file alone, not its path.
			assertEquals("notes.txt", in.getNextEntry().getName());
			assertEquals("notes.txt", new String(in.readAllBytes()));
		}

		File saved = PlatformUtil.saveToFileAndCloseStream(new ByteArrayInputStream("x".getBytes()),
				dir.toString(), "new/dir/x.txt");
		assertEquals("x", Files.readString(saved.toPath()));
		// The copy creates the missing target folder, and the three-argument form copies a named
		// file between two folders.
		assertTrue(PlatformUtil.copyFile(saved, dir.resolve("other/x.txt").toFile()));
		assertTrue(PlatformUtil.copyFile(dir.resolve("other").toString(), dir.resolve("third").toString(), "x.txt"));
		assertEquals("x", Files.readString(dir.resolve("third/x.txt")));
		// A missing source gives false and does not throw.
		assertFalse(PlatformUtil.copyFile(dir.resolve("none.txt").toFile(), dir.resolve("y.txt").toFile()));

		assertTrue(PlatformUtil.deleteFile(saved.toPath()));
		assertFalse(Files.exists(saved.toPath()));
		// Removes the whole tree, including the non-empty subfolder.
		PlatformUtil.deleteDir(copy);
		assertFalse(Files.exists(copy));
	}

	@Test
	void fileRulesAtTheEdges() throws Exception {
		Path src = Files.createDirectory(dir.resolve("src"));
		Files.writeString(src.resolve("a.txt"), "new");
		Path target = Files.createDirectory(dir.resolve("target"));
		Files.writeString(target.resolve("a.txt"), "old");
		// an existing file stops the copy and stays as it was
		PlatformUtil.copyDir(src, target);
		assertEquals("old", Files.readString(target.resolve("a.txt")));
		// Deleting a file that is not there still counts as success.
		assertTrue(PlatformUtil.deleteFile(dir.resolve("missing.txt")));
		// A missing folder lists as empty and does not throw.
		assertTrue(PlatformUtil.listFiles(dir.resolve("missing")).isEmpty());
		// a zip that cannot be finished, as on a full disk, fails
		assertThrows(IOException.class, () -> PlatformUtil.zipFile(src.resolve("a.txt").toFile(), new File("/dev/full")));
	}

	@Test
	void pictureBecomesACentredScaledSquare() {
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 800, 600);
		g.setColor(Color.BLUE);
		// Leaves a red margin 100 pixels wide on each side of a blue 600 by 600 centre.
		g.fillRect(100, 0, 600, 600);
		g.dispose();
		// The blue pixels at both edges of the middle row show that the 600-pixel centre was cut
		// out and scaled down by five to 120, so the red margins are gone.
		BufferedImage square = PlatformUtil.toScaledSquare(image, 120);
		assertEquals(120, square.getWidth());
		assertEquals(120, square.getHeight());
		assertEquals(Color.BLUE.getRGB(), square.getRGB(0, 60));
		assertEquals(Color.BLUE.getRGB(), square.getRGB(119, 60));
	}

	private static List<String> names(List<File> files) {
		return files.stream().map(File::getName).collect(Collectors.toList());
	}
}
