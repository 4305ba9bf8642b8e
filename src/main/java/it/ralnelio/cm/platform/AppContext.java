package it.ralnelio.cm.platform;

import com.github.sarxos.webcam.Webcam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static context of the program: the beans its other parts register, the library version, the
 * webcams and the one RemoteURL.
 */
public final class AppContext {

	private static final Map<String, Object> beans = new ConcurrentHashMap<>();

	private static final RemoteURL remoteURL = new RemoteURL();

	private AppContext() {
	}

	/**
	 * Registers a bean under a name, replacing the one registered before.
	 */
	public static void registerBean(String name, Object bean) {
		beans.put(name, bean);
	}

	/**
	 * @return the bean registered under that name, or null
	 */
	public static Object getBean(String name) {
		return beans.get(name);
	}

	/**
	 * @return this library's version, filled in by the build
	 */
	public static String getVersion() {
		return PlatformUtil.getString("app.version");
	}

	public static List<Webcam> getWebcams() {
		return Webcam.getWebcams();
	}

	public static RemoteURL getRemoteURL() {
		return remoteURL;
	}
}
