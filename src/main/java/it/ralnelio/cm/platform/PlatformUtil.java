package it.ralnelio.cm.platform;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataMultiPart;

import it.ralnelio.cm.data.Language;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.printing.Printer;
import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.uncommons.maths.random.XORShiftRNG;

/**
 * Set of utility static methods.
 */
public final class PlatformUtil
{

	private static final int MIN_PORT_NUMBER = 1100;
	private static final int MAX_PORT_NUMBER = 49151;
	
	/**
	 * Matches the whole file name with a case-insensitive image extension and at least one
	 * character before the dot. "a.JPG" matches, while ".png" and "a.png.txt" do not.
	 */
	private static final String IMAGE_FILENAME_PATTERN = ".+(\\.(?i)(jpg|jpeg|png|gif|bmp))$";

	private static final Logger logger = LoggerFactory.getLogger(PlatformUtil.class);

	private static final Random random = new XORShiftRNG();

	private static ResourceBundle bundle = ResourceBundle.getBundle("platform");

	private static SSLSocketFactory sslSocketFactory;
	
	static {
        // Keeps ImageIO streams in memory instead of creating temporary cache files.
        ImageIO.setUseCache(false);
        
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are validated
            ctx.init(null, null, null);
            // If initialization fails, sslSocketFactory stays null and only a warning is logged.
            sslSocketFactory = ctx.getSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            logger.warn("Failed to initialize SSL context", ex);
        }
	}
	
	public static Random getRandom()
	{
		return random;
	}

	/** Reloads the translation ResourceBundle. */
	public static void reloadLocale()
	{
		if (bundle != null) {
			// Loads the bundle again so it reflects the current default locale.
			bundle = ResourceBundle.getBundle("platform");
		}
	}

	/**
	 * Gets a localized string from a message key.
	 */
	public static String getString(String key, Object... params)
	{
		// The bundle text is a MessageFormat pattern, so a literal apostrophe must be written as
		// two. A missing key throws MissingResourceException.
		return MessageFormat.format(bundle.getString(key), params);
	}

	/**
	 * Gets the path to the user directory for user application data.
	 * @return the path
	 * @throws IllegalStateException if the operating system could not be
	 * determined or the user data directory was not found
	 */
	public static Path getUserDataDirPath()
	{
		Path userDataDirPath;
		String osName = System.getProperty("os.name").toLowerCase();

		// Checked by substring of os.name in this order. Any OS other than Windows, Mac or Linux
		// throws. An unset APPDATA makes Paths.get throw NullPointerException rather than
		// IllegalStateException.
		if (osName.contains("win")) {
			userDataDirPath = Paths.get(System.getenv("APPDATA"));
		} else if (osName.contains("mac")) {
			userDataDirPath = Paths.get(System.getProperty("user.home"), "Library");
		} else if (osName.contains("nux")) {
			userDataDirPath = Paths.get(System.getProperty("user.home"), ".local", "share");
		} else {
			throw new IllegalStateException("Could not determine operating system");
		}

		if (!Files.isDirectory(userDataDirPath)) {
			throw new IllegalStateException("Could not find user data directory");
		}
		return userDataDirPath;
	}

	/**
	 * Gets the path to the local user directory for user application data.
	 * @return the path
	 * @throws IllegalStateException if the operating system could not be
	 * determined or the user data directory was not found
	 */
	public static Path getLocalUserDataDirPath()
	{
		Path userDataDirPath;
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.contains("win")) {
			// Differs from getUserDataDirPath only on Windows. Mac and Linux use the same
			// directory for both.
			userDataDirPath = Paths.get(System.getenv("LOCALAPPDATA"));
		} else if (osName.contains("mac")) {
			userDataDirPath = Paths.get(System.getProperty("user.home"), "Library");
		} else if (osName.contains("nux")) {
			userDataDirPath = Paths.get(System.getProperty("user.home"), ".local", "share");
		} else {
			throw new IllegalStateException("Could not determine operating system");
		}

		if (!Files.isDirectory(userDataDirPath)) {
			throw new IllegalStateException("Could not find user data directory");
		}
		return userDataDirPath;
	}

	/**
	 * Gets the path to the default temporary files directory.
	 * @return the path
	 */
	public static Path getTempDirPath()
	{
		return Paths.get(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Gets the path to the home directory of the executable jar or java class.
	 * @param clazz any class of the app
	 */
	public static Path getHomeDirPath(Class clazz) throws URISyntaxException
	{
		if (clazz == null) {
			throw new NullPointerException();
		}

		URI uri = clazz.getProtectionDomain().getCodeSource().getLocation().toURI();
		String loc = uri.getPath();

		// A jar location is reduced to its directory. If that directory is "lib", the result is
		// its parent, so /app/lib/x.jar gives /app. A classes directory location is returned
		// unchanged.
		if (loc.endsWith("jar")) {
			loc = loc.substring(0, loc.lastIndexOf('/'));
			if (loc.endsWith("lib")) {
				loc = loc.substring(0, loc.lastIndexOf('/'));
			}
		}
		return new File(loc).toPath();
	}
	
	public static Path getResourceBundleFilePath(Class clazz, String bundleName) throws URISyntaxException {

		if (clazz == null) {
			throw new NullPointerException();
		}

		// Only non-English default locales get a language suffix. For example, "platform" becomes
		// platform_it.properties under an Italian locale and platform.properties under an English
		// one.
		String fileName = bundleName;
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.ENGLISH.getLanguage())) {
			fileName += "_" + Locale.getDefault().getLanguage();
		}
		fileName += ".properties";

		URI uri = clazz.getProtectionDomain().getCodeSource().getLocation().toURI();
		String loc = uri.getPath();
		if (loc.endsWith("jar")) {
			loc = loc.substring(0, loc.lastIndexOf('/'));
			if (loc.endsWith("lib")) {
				loc = loc.substring(0, loc.lastIndexOf('/'));
			}
		}
		logger.debug("Home location: {}", loc);
		// A location containing "target" anywhere is treated as a build output directory. The path
		// is cut just before "/target" and then moved up one more level. For example,
		// /ws/proj/target/classes/ becomes /ws/proj and then /ws, so the bundle file is looked up
		// beside the project directory.
		if (loc.contains("target")) {
			loc = loc.substring(0, loc.indexOf("target") - 1);
			loc = loc.substring(0, loc.lastIndexOf("/"));
		}

		return new File(loc).toPath().resolve(fileName);
	}

	/**
	 * Gets the path to the roaming user directory for app data.
	 * @return the path
	 */
	public static Path getRoamingAppDataDirPath()
	{
		return getUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.dataDirName"));
	}
	
	public static Path getRoamingAppDataDirPath(String suffix) {
		return getUserDataDirPath().resolve(bundle.getString("app.vendor"))
                .resolve(bundle.getString("app.dataDirName") + "." + suffix );
	}

	/**
	 * Gets the path to the local user directory for app data.
	 * @return the path
	 */
	public static Path getLocalAppDataDirPath()
	{
		return getLocalUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.dataDirName"));
	}

	/**
	 * Gets the path to the local user directory for native libraries.
	 * @return the path
	 */
	public static Path getNativeLibsDirPath()
	{
		return getLocalUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.nativeDirName"));
	}

	/**
	 * Gets the path to the local user directory for log files.
	 * @return the path
	 */
	public static Path getLogsDirPath()
	{
		return getLocalUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.dataDirName"))
				.resolve(bundle.getString("app.logsDirName"));
	}

	/**
	 * Gets the path to the local log file.
	 * @return the path
	 */
	public static Path getServerLogFilePath()
	{
		return getLocalUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.dataDirName"))
				.resolve(bundle.getString("app.logsDirName"))
				.resolve(bundle.getString("app.logFileName"));
	}

	public static Path getDatabaseFilePath()
	{
		// The database lives under the roaming data directory, while logs and native libraries use
		// the local one.
		return getUserDataDirPath().resolve(bundle.getString("app.vendor"))
				.resolve(bundle.getString("app.dataDirName"))
                .resolve(bundle.getString("app.storeDirName"))
				.resolve(bundle.getString("app.storeFileName"));
	}

	/**
	 * Copies a resource file to a target pathname.
	 * @param clazz the class of any entity belonging to the desired package
	 * @param resourceName the file pathname of the resource file to be copied,
	 * relative to the classpath root
	 * @param destFile the path of the target file
	 * @throws IOException in case of file copy errors
	 */
	public static void extractResourceTo(Class clazz, String resourceName, Path destFile)
			throws IOException
	{
		if (clazz == null) {
			throw new NullPointerException();
		}
		if (resourceName == null || resourceName.isEmpty()) {
			throw new IllegalArgumentException();
		}
		if (destFile == null) {
			throw new NullPointerException();
		}

		// The leading "/" resolves the name from the classpath root, whatever the package of
		// clazz.
		InputStream is = clazz.getResourceAsStream("/" + resourceName);
		if (is == null) {
			throw new FileNotFoundException("Resource file not found.");
		}

		OutputStream os = null;
		byte[] buffer = new byte[4096];
		try {
			// Overwrites an existing file. The parent directory must already exist.
			os = new FileOutputStream(destFile.toFile());
			int readBytes;
			while ((readBytes = is.read(buffer)) > 0) {
				os.write(buffer, 0, readBytes);
			}
		}
		finally {
			is.close();
			if (os != null) {
				os.close();
			}
		}
	}

	/**
	 * Checks if a class resource file exists.
	 * @param clazz the class of any entity belonging to the desired package
	 * @param resourceName the file pathname of the resource file to be checked,
	 * relative to the classpath root
	 * @return true if the file exists, false otherwise
	 */
	public static boolean resourceExists(Class clazz, String resourceName)
	{
		if (clazz == null) {
			throw new NullPointerException();
		}
		if (resourceName == null || resourceName.isEmpty()) {
			throw new IllegalArgumentException();
		}
		// An IOException can only come from close(), and close() runs only when the stream was
		// non-null. In that case the resource exists, so true is the consistent answer.
		try {
			try (InputStream is = clazz.getResourceAsStream("/" + resourceName)) {
				return is != null;
			}
		}
		catch (IOException ex) {
			return true;
		}
	}

	/**
	 * Checks if a directory is empty.
	 * @param directory the PAth of the directory to be checked
	 * @return true if the directory is empty, false otherwise
	 * @throws IOException in the case the directory does not exist
	 */
	public static boolean isDirEmpty(Path directory) throws IOException
	{
		if (directory == null) {
			throw new NullPointerException();
		}
		// Throws if the path does not exist or is not a directory. An empty directory is not the
		// only way to get false.
		try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directory)) {
			return !dirStream.iterator().hasNext();
		}
	}

	/**
	 * Lists the first level subdirectories of the specified directory.
	 */
	public static List<File> listSubDirs(Path dirPath)
	{
		Preconditions.checkNotNull(dirPath);
		File[] subDirs = null;

		File dir = dirPath.toFile();
		if (dir.isDirectory()) {
			subDirs = dir.listFiles(File::isDirectory);
		}
		// listFiles returns null on an I/O error, which maps to an empty list. The returned list
		// cannot be resized in either case.
		return subDirs != null ? Arrays.asList(subDirs) : Collections.emptyList();
	}

	/**
	 * Lists all the files in a directory.
	 * @param directory the Path of the directory
	 * @return a list al the files found, an empty list if the directory does
	 * not exists
	 */
	public static List<Path> listFiles(Path directory)
	{
		Preconditions.checkNotNull(directory);
		// A path that exists but is not a readable directory throws inside the try. It is logged,
		// and an empty list is returned.
		if (!Files.exists(directory)) {
			return Collections.emptyList();
		}
		List<Path> filePaths = new ArrayList<>();
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
			for (Path path : directoryStream) {
				filePaths.add(path);
			}
		}
		catch (IOException ex) {
			logger.warn("Failed to list files in directory {}: {}", directory, ex.getMessage());
		}
		return filePaths;
	}

	/**
	 * Lists all the files in a directory that match a specified file pattern,
	 * possibly after being sorted using the specified comparator.
	 * @param dir The path of the directory
	 * @param fileNamePattern The predicate for file filtering
	 * @param comparator The comparator for file sorting
	 * @return The sorted list of files
	 */
	public static List<File> listFiles(Path dir, String fileNamePattern,
									   Comparator<File> comparator)
	{
		Preconditions.checkNotNull(dir);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fileNamePattern));
		List<File> resultList = new ArrayList<>();
		DirectoryStream<Path> stream = null;
		try {
			// The pattern uses glob syntax as in Files.newDirectoryStream, for example
			// "*.{jpg,png}". It is not a regex.
			stream = Files.newDirectoryStream(dir, fileNamePattern);
			for (Path entry : stream) {
				resultList.add(entry.toFile());
			}
		}
		catch (IOException ex) {
			logger.warn("Failed to read directory {}: {}", dir, ex.getMessage());
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				}
				catch (IOException ex) {
					logger.warn(null, ex);
				}
			}
		}
		// With a null comparator, files stay in directory order, which the file system does not
		// define.
		if (comparator != null) {
			Collections.sort(resultList, comparator);
		}
		return resultList;
	}

	/**
	 * Lists the image files in a directory.
	 */
	public static List<File> listImages(Path dirPath)
	{
		Preconditions.checkNotNull(dirPath);
		File[] images = null;

		File dir = dirPath.toFile();
		if (dir.isDirectory()) {
			images = dir.listFiles((File file) -> file.getName().matches(IMAGE_FILENAME_PATTERN));
		}
		return images != null ? Arrays.asList(images) : Collections.emptyList();
	}

	/**
	 * Makes a copy of the specified directory with all its files.
	 */
	public static void copyDir(final Path sourcePath, final Path targetPath)
	{
		Preconditions.checkNotNull(sourcePath);
		Preconditions.checkNotNull(targetPath);

		if (!Files.exists(sourcePath)) {
			return;
		}
		try {
			Files.walkFileTree(sourcePath, new SimpleFileVisitor<Path>()
					{
						@Override
						public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
						throws IOException
						{
							// Each target directory is created in preVisitDirectory, before any
							// file inside it is copied.
							Files.createDirectories(targetPath.resolve(sourcePath.relativize(dir)));
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
						throws IOException
						{
							// Without REPLACE_EXISTING, an existing target file throws
							// FileAlreadyExistsException. That stops the walk, is logged, and
							// leaves a partial copy behind.
							Files.copy(file, targetPath.resolve(sourcePath.relativize(file)));
							return FileVisitResult.CONTINUE;
						}
					});
		}
		catch (IOException ex) {
			logger.warn("Failed to copy directory {} to {}: {}",
						sourcePath, targetPath, ex.getMessage());
		}
	}

	/**
	 * Deletes a directory and all its content.
	 * @param path The Path of the directory to be deleted
	 */
	public static void deleteDir(Path path)
	{
		Preconditions.checkNotNull(path);
		if (!Files.exists(path)) {
			return;
		}
		try {
			Files.walkFileTree(path, new SimpleFileVisitor<Path>()
					{
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
						throws IOException
						{
							Files.delete(file);
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult postVisitDirectory(Path dir, IOException exc)
						throws IOException
						{
							// Directories are deleted after their contents, because Files.delete
							// fails on a non-empty directory. Any failure stops the walk and
							// leaves the rest of the tree in place.
							Files.delete(dir);
							return FileVisitResult.CONTINUE;
						}
					});
		}
		catch (IOException ex) {
			logger.warn("Failed to delete directory {}: {}",
						path, ex.getMessage());
		}
	}

	/**
	 * Create a zip file using the file specified.
	 * @param srcFile The File to be zipped.
	 * @param destFile The resulting zip File
	 * @throws java.io.IOException In case of an I/O error
	 */
	public static void zipFile(File srcFile, File destFile)
	throws IOException
	{
		BufferedInputStream srcStream = null;
		ZipOutputStream destStream = null;
		
		try {
			final int BUFFER = 2048;

			// Create input stream of the file to be zipped
			srcStream = new BufferedInputStream(
					new FileInputStream(srcFile), BUFFER);
			// Create out stream of the zip file
			destStream = new ZipOutputStream(
					new BufferedOutputStream(new FileOutputStream(destFile)));

			// Add the file to the resulting zip file
			ZipEntry entry = new ZipEntry(srcFile.getName());
			destStream.putNextEntry(entry);

			// Write file to the zip file
			int count;
			byte[] data = new byte[BUFFER];
			while ((count = srcStream.read(data, 0, BUFFER)) != -1) {
				destStream.write(data, 0, count);
			}
			// Closing the zip stream writes the central directory, so its failure is thrown.
			destStream.close();
		}
		finally {
			if (srcStream != null) {
				try {
					 srcStream.close();
				}
				catch (IOException e) {
					logger.info(null, e);
				}
			}
			// After an earlier failure the zip stream is closed here, and a close failure is only
			// logged. A second close does nothing.
			if (destStream != null) {
				try {
					destStream.close();
				}
				catch (IOException e) {
					logger.info(null, e);
				}
			}
		}

	}

	/**
	 * Saves the content of the InputStream to a relative path of a base
	 * directory and closes the stream.
	 * @param inputStream The InputStream to be saved to file.
	 * @param destDirPath The base directory of the relative path.
	 * @param destFileName The relative path of the new file. 
	 * @return the File object of the new file.
	 */
	public static File saveToFileAndCloseStream(InputStream inputStream,
												String destDirPath,
												String destFileName)
	{
		Preconditions.checkNotNull(inputStream);
		Preconditions.checkArgument(!Strings.isNullOrEmpty(destDirPath));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(destFileName));

		// Slashes in destFileName become subdirectories, which mkdirs creates.
		Path destFilePath = Paths.get(destDirPath, destFileName.replace("/", File.separator));
		File destDir = destFilePath.getParent().toFile();
		// mkdirs also returns false when the directory already exists, so this is only logged at
		// debug level.
		if (!destDir.mkdirs()) {
			logger.debug("Directory {} was not created.", destDir.getAbsolutePath());
		}

		OutputStream os = null;

		try {
			os = new FileOutputStream(destFilePath.toFile());
			int length;
			byte[] buffer = new byte[4096];
			while ((length = inputStream.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
		}
		catch (IOException ex) {
			logger.warn("Failed to save stream to file {}: {}", destFilePath, ex.getMessage());
			// Returns null on a write failure. The input stream is closed either way.
			return null;
		}
		finally {
			try {
				inputStream.close();
			} catch (IOException e1) {
				logger.info(null, e1);
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					logger.info(null, e);
				}
			}
		}

		return destFilePath.toFile();
	}

	/**
	 * Copies a file to a directory.
	 */
	public static boolean copyFile(File source, File dest)
	{
		Preconditions.checkNotNull(source);
		Preconditions.checkNotNull(dest);
		// dest is the target file, not a directory. Its parent is created even when the source
		// turns out to be missing.
		File destDir = dest.toPath().getParent().toFile();
		
		if (!destDir.mkdirs()) {
			logger.debug("Directory {} was not created.", destDir.getAbsolutePath());
		}
		
		if (!Files.exists(source.toPath())) {
			logger.warn("Cannot copy file {} to directory {} because it not exists.",
						source.getName(), destDir.getAbsolutePath());
			return false;
		}

		InputStream is = null;
		OutputStream os = null;
		
		try {
			is = new FileInputStream(source);
			os = new FileOutputStream(dest);

			byte[] buffer = new byte[4096];
			int length;

			while ((length = is.read(buffer)) > 0) {
				os.write(buffer, 0, length);
			}
			
		}
		catch (IOException ex) {
			logger.warn("Failed to copy file {} to directory {}: {}",
						source.getName(), destDir.getAbsolutePath(), ex.getMessage());
			return false;
		}
		finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.info(null, e);
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					logger.info(null, e);
				}
			}
		}

		return true;
	}

	/**
	 * Copies a file to a directory.
	 */
	public static boolean copyFile(String srcDirPath,
								   String destDirPath,
								   String fileName)
	{
		Preconditions.checkArgument(!Strings.isNullOrEmpty(srcDirPath));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(destDirPath));
		Preconditions.checkArgument(!Strings.isNullOrEmpty(fileName));

		Path srcFilePath = Paths.get(srcDirPath, fileName);
		Path destFilePath = Paths.get(destDirPath, fileName);

		return copyFile(srcFilePath.toFile(), destFilePath.toFile());
	}

	/**
	 * Deletes a file.
	 * @param path The Path of the file to be deleted
	 * @return true if the file was deleted or did not exist, else false
	 */
	public static boolean deleteFile(Path path)
	{
		Preconditions.checkNotNull(path);
		if (Files.exists(path)) {
			try {
				Files.delete(path);
			}
			catch (IOException ex) {
				logger.warn("Failed to delete file {}: {}",
							path, ex.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the IP address of the current host to be used for clients to find
	 * the web service.
	 */
	public static String getIpAddress()
	{
		// Connecting a UDP socket sends no packet. It only makes the OS pick the local interface
		// that would route to the given address, so this finds the outbound address without any
		// network traffic.
		try (final DatagramSocket socket = new DatagramSocket()) {
			socket.connect(InetAddress.getByName("8.8.8.8"), 10002);
			final String ipAddr = socket.getLocalAddress().getHostAddress();
			// A wildcard result means the OS picked no concrete interface, so fall back to
			// scanning the interfaces.
			if (!"0.0.0.0".equals(ipAddr)) {
				logger.debug("Using outbound IP address: {}", ipAddr);
				return ipAddr;
			}
		}
		catch (SocketException | UnknownHostException | UncheckedIOException ex) {
			logger.warn("Could not get the outbound IP address.", ex);
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface intf = interfaces.nextElement();
				Enumeration<InetAddress> inetAddresses = intf.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddress = inetAddresses.nextElement();
					// The first non-loopback IPv4 address in enumeration order wins. On a
					// multi-homed host this may not be the interface that clients can reach.
					if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
						final String ipAddr = inetAddress.getHostAddress();
						logger.debug("Using IP address: {}", ipAddr);
						return ipAddr;
					}
				}
			}
		}
		catch (SocketException ex) {
			logger.warn("Could not get the IP address.", ex);
		}
		// Used only when neither method above finds an address, so clients on other hosts cannot
		// reach this value.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * Checks that the port number is in range and both a ServerSocket
	 * and DatagramSocket on that port can be opened.
	 * @param port Port to check for availability
	 * @return boolean <b>true</b> if the specified port is available else <b>false</b>
	 */
	public static boolean portIsAvailable(int port) throws IllegalArgumentException
	{
		// Accepts only ports 1100 through 49151 inclusive. Both a TCP and a UDP bind must succeed,
		// and either failure gives false.
		if ((port < MIN_PORT_NUMBER) || (port > MAX_PORT_NUMBER)) {
			throw new IllegalArgumentException("Invalid port: " + port);
		}

		boolean result = false;
		try (ServerSocket ss = new ServerSocket(port)) {
			ss.setReuseAddress(true);
			try (DatagramSocket ds = new DatagramSocket(port)) {
				ds.setReuseAddress(true);
				result = true;
			}
		} catch (IOException ignored) {}
		return result;
	}

	/**
	 * Converts an Image to a centered square, then scales that
	 * image to given size x size pixels.
	 * @param image The Image to scale.  This image is not changed.
	 * @param size The target width/height, in pixels.
	 * @return An Image scaled to size x size pixels.
	 */
	public synchronized static BufferedImage toScaledSquare(BufferedImage image, int size)
	{
		// Crops the largest centered square before scaling. An 800x600 image gives min 600, x 100
		// and y 0, then the square is resized to size x size.
		int min = Math.min(image.getWidth(), image.getHeight());
		int x = image.getWidth() > min ? (image.getWidth() - min) / 2 : 0;
		int y = image.getHeight() > min ? (image.getHeight() - min) / 2 : 0;
		BufferedImage cropped = Scalr.crop(image, x, y, min, min);
		return Scalr.resize(cropped, size);
	}
	
	public static Language loadServerLanguage(String baseUrl) {
		String host = "127.0.0.1";
		int port = 8080;
		String contextPath = "";
		if (baseUrl == null) {
			baseUrl = String.format("http://%s:%d/%s", host, port, contextPath);
		}
		// A trailing slash is enforced so the resource path is appended as a child segment.
		if (!baseUrl.endsWith("/")) {
			baseUrl = baseUrl + "/";
		}
		
		ClientConfig config = new DefaultClientConfig();
        config.getFeatures().put("com.sun.jersey.api.json.POJOMappingFeature", Boolean.TRUE);
        Client client = Client.create(config);
        
        String resourcePath = "api/v2/lang";
		ClientResponse response = client.resource(baseUrl)
				.path(resourcePath)
				.accept(MediaType.APPLICATION_JSON)
				.get(ClientResponse.class);
        // A non-200 status is only logged. The body is still read and parsed as a language tag
        // below.
        if (response.getStatus() != 200) {
            if (response.getStatusInfo() != null) {
                Response.StatusType statusInfo = response.getStatusInfo();
                logger.warn("Error {} loading language from server: {}",
                            statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
            }
            else {
                logger.warn("Error {} loading language from server: {}",
                            response.getStatus(), response.toString());
            }
        }
        Language lang = Language.fromLanguageTag(response.getEntity(String.class));
		client.destroy();
		return lang;
	}
	
	/**
	 * Upload an image to a URL.
	 * @param url Where to upload
	 * @param extension Extension of the file.
	 * @return the response of the server
	 */
	public synchronized static String uploadImageTo(String url, BufferedImage image, String extension) {
		InputStream is;
        try {
            is = toInputStream(image, extension);
        } catch (IOException e) {
            logger.warn("Failed to write the image to a stream.");
            // An empty string signals that the image could not be encoded. Otherwise the result is
            // the server body or an error message from the upload.
            return "";
        }
		String result;
        try {
            result = multiPartFileUpload(url, null, extension, is);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
                logger.warn("Error closing input stream.", ex);
            }
        }
		return result;
	}

	public static String uploadFileTo(String url, String fileName, InputStream inputStream) {
		String fileExt = "";
		// The extension is the text after the last dot. "photo.tar.gz" gives "gz". A leading dot,
		// as in ".profile", or no dot at all gives an empty extension. A null fileName throws
		// NullPointerException.
		int i = fileName.lastIndexOf('.');
		if (i > 0) {
			fileExt = fileName.substring(i+1);
		}
		
		return multiPartFileUpload(url, fileName, fileExt, inputStream);
	}
	
	static synchronized BufferedImage generateBarcode(String text, int targetWidth, int targetHeight, boolean showHumanReadable) throws WriterException {
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hintMap.put(EncodeHintType.MARGIN, 1);
		
		int margin = 3;

		Code128Writer barcodeWriter = new Code128Writer();
		// Asks for a width of three times the height. Code128Writer may return a wider matrix if
		// the text needs more modules.
		BitMatrix byteMatrix = barcodeWriter.encode(text, 
				BarcodeFormat.CODE_128, targetHeight * 3, targetHeight, hintMap);
		int width = byteMatrix.getWidth();
		int height = byteMatrix.getHeight();
		// Adds a fixed 3-pixel quiet border on every side. A 300x100 matrix becomes a 306x106
		// image before the final resize.
		BufferedImage image = new BufferedImage(width + margin * 2, height + margin * 2, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.BLACK);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (byteMatrix.get(i, j)) {
					graphics.fillRect(i + margin, j + margin, 1, 1);
				}
			}
		}
		if (showHumanReadable) {
			// The font size scales with the requested height. For example, targetHeight 120 gives
			// a 20-point font. The white band is painted first so the text does not overlap the
			// bars.
			graphics.setFont(new Font("Arial", Font.PLAIN, targetHeight / 6));
			int textWidth = graphics.getFontMetrics().stringWidth(text);
			int textHeight = graphics.getFontMetrics().getHeight();
			graphics.setColor(Color.WHITE);
			graphics.fillRect(0, image.getHeight() - textHeight - margin * 2, image.getWidth(), textHeight + margin * 2);
			graphics.setColor(Color.BLACK);
			graphics.drawString(text, (image.getWidth() - textWidth) / 2,
					image.getHeight() - margin * 2);
		}
		graphics.dispose();
		// FIT_EXACT stretches the image to exactly targetWidth x targetHeight, ignoring aspect
		// ratio, so narrow bars can be distorted.
		return Scalr.resize(image, Scalr.Method.QUALITY,
				Scalr.Mode.FIT_EXACT, targetWidth, targetHeight);
	}
	
	static synchronized BufferedImage generateQr(String text, int targetSize) throws WriterException {
		Map<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
		hintMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hintMap.put(EncodeHintType.MARGIN, 1);
		// Level H lets the code survive the most damage, at the cost of a denser symbol for the
		// same text.
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix byteMatrix = qrCodeWriter.encode(text, 
				BarcodeFormat.QR_CODE, targetSize, targetSize, hintMap);
		int width = byteMatrix.getWidth();
		int height = byteMatrix.getHeight();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(Color.BLACK);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (byteMatrix.get(i, j)) {
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		graphics.dispose();
		// FIT_EXACT on a square matrix keeps the result square at targetSize x targetSize.
		return Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT,
				targetSize, targetSize);
	}

	/**
	 * Cancels a started print job before any page is printed, then disposes the images made for it
	 * (null ones are skipped) and the printer.
	 */
	static void cancelPrintJob(Printer printer, Image... images) {
		printer.cancelJob();
		for (Image image : images) {
			if (image != null) {
				image.dispose();
			}
		}
		printer.dispose();
	}
	
	private static String multiPartFileUpload(String url, String fileName, String fileExt, InputStream inputStream) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.field("extension", fileExt);
		FormDataBodyPart bodyPart = new FormDataBodyPart("file",
				inputStream, MediaType.APPLICATION_OCTET_STREAM_TYPE);
		// Without a file name, the part carries no filename in its Content-Disposition and the
		// server sees only the "extension" field.
		if (fileName != null && !fileName.isEmpty()) {
			bodyPart.setContentDisposition(FormDataContentDisposition.name("file").fileName(fileName).build());
		}
		form.bodyPart(bodyPart);
		Client client = Client.create();
		WebResource resource = client.resource(url);
		try {
			ClientResponse response = resource.type("multipart/form-data").post(ClientResponse.class, form);
			return response.getEntity(String.class);
		} catch (Exception ex) {
			logger.error("Failed to upload multi-part file to {}: {} {}",
						 url, ex.getClass(), ex.getMessage());
			// On failure, the exception message is returned in place of the response body. Callers
			// cannot tell a server reply from a local error by the value alone.
			return ex.getMessage();
		} finally {
			client.destroy();
		}
	}
	
	/**
	 * Encodes the image in the given ImageIO format name, such as "png", into memory. Returns an
	 * empty stream if no writer exists for that format, because ImageIO.write then returns false
	 * without throwing.
	 */
	private static InputStream toInputStream(BufferedImage image, String extension) throws IOException {
		// toByteArray is overridden to hand back the internal buffer without copying it. The
		// buffer is usually larger than the data written, so the reader below must be bounded by
		// size(). For example, 5000 bytes written into an 8192-byte buffer gives a stream of
		// exactly 5000 bytes.
		ByteArrayOutputStream output = new ByteArrayOutputStream() {
			@Override
			public synchronized byte[] toByteArray() {
				return buf;
			}
		};
		ImageIO.write(image, extension, output);
		return new ByteArrayInputStream(output.toByteArray(), 0, output.size());
	}
}
