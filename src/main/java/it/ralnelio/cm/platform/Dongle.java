package it.ralnelio.cm.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jasypt.digest.StandardStringDigester;
import org.jasypt.digest.StringDigester;

/**
 * Bridge to the dongle driver, which is loaded by name so that the library builds without it.
 */
final class Dongle {

	private static final String DRIVER_CLASS_NAME = "Rockey4ND";

	/**
	 * Checks the bytes read from a dongle against a Base64 SHA-1 digest, with no salt and one
	 * iteration.
	 */
	static final StringDigester digester = createDigester();

	private final Class<?> driverClass;
	private final Method method;

	Dongle() throws ClassNotFoundException, NoSuchMethodException {
		driverClass = Class.forName(DRIVER_CLASS_NAME);
		method = driverClass.getMethod("Rockey", short.class, short[].class, int[].class, int[].class,
				short[].class, short[].class, short[].class, short[].class, byte[].class);
	}

	Object newInstance() throws InstantiationException, IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		return driverClass.getDeclaredConstructor().newInstance();
	}

	Method getMethod() {
		return method;
	}

	private static StringDigester createDigester() {
		StandardStringDigester result = new StandardStringDigester();
		result.setAlgorithm("SHA-1");
		result.setSaltSizeBytes(0);
		result.setIterations(1);
		return result;
	}
}
