/*
 * Checked exception that keeps the expiry date. Its localized message puts that date, printed in
 * Joda's long date style, into the "exception.licenseExpired" text.
 */
package it.ralnelio.cm.platform;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public final class LicenseExpiredException extends Exception {
	private static final long serialVersionUID = -3885859821078380170L;
	private final LocalDate expireDate;
	
	public LicenseExpiredException(LocalDate expireDate) {
		this.expireDate = expireDate;
	}
	
	@Override
	public String getLocalizedMessage() {
		return PlatformUtil.getString("exception.licenseExpired", DateTimeFormat.longDate().print(expireDate));
	}
}
