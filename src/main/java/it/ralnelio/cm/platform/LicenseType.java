package it.ralnelio.cm.platform;

/**
 * The licence type, stored as one byte on the dongle.
 */
public enum LicenseType {
	DEMO((byte) 0);

	private final byte value;

	private LicenseType(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Gives the type with that value, or DEMO for a value that no type has.
	 */
	public static LicenseType fromValue(byte value) {
		for (LicenseType t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return DEMO;
	}
}
