package it.ralnelio.cm.data;

/**
 * The club that runs the program. RemoteURL compares its code with the dongle UID.
 */
public class Club {

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
