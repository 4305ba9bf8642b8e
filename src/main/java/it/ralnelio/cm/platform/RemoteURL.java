/*
 * Holds the remote server URL, whether it is reachable and when the last upload happened,
 * notifying Observers with the reachable flag. get resolves the URL lazily: it uses the production
 * key by default, but when a dongle is present with debug enabled it uses a dev key for one UID
 * and otherwise a stage key. The stage key is dropped if the club code differs from the dongle
 * UID, and the chosen value is decrypted with the "stringEncryptor" bean and cached.
 */
package it.ralnelio.cm.platform;

import it.ralnelio.cm.data.Club;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Observable;

import org.jasypt.encryption.StringEncryptor;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RemoteURL extends Observable {

	private static final Logger logger = LoggerFactory.getLogger(RemoteURL.class);

	private String url = null;
	private boolean reachable = false;
	private DateTime lastUpload = null;

	RemoteURL() {
	}

	public String getSchemaAndHost() {
		if (url != null) {
			URI uri = null;
			try {
				uri = new URI(url);
			} catch (URISyntaxException ex) {
				logger.error(url, ex);
			}
			if (uri != null) {
				return uri.getScheme() + "://" + uri.getHost();
			}
		}
		return "";
	}

	/**
	 * A null result is not cached, so resolution reruns on every call until a URL is found or
	 * set() assigns one.
	 */
	public String get() {
		if (url == null) {
			String encodedUrl = PlatformUtil.getString("network.prod.url");
			if (DongleHelper.getDongleHid() != null && DongleHelper.isDebugEnabled()) {
				// Disable network observer for some dongle if not identified
				if ("43543031".equals(DongleHelper.getUidAsString())) {
					encodedUrl = PlatformUtil.getString("network.dev.url");
				} else {
					encodedUrl = PlatformUtil.getString("network.stage.url");

					ClubService clubService = (ClubService) AppContext.getBean("clubService");
					if (clubService != null) {
						Club club = clubService.get();
						// On a mismatch encodedUrl becomes null, so no URL is decrypted or stored.
						if (club != null && !club.getCode().equals(DongleHelper.getUidAsString())) {
							logger.info("Club code mismatch: skipping network uploads!");
							encodedUrl = null;
						}
					}
				}
			}
			if (encodedUrl != null) {
				StringEncryptor encryptor = (StringEncryptor) AppContext.getBean("stringEncryptor");
				// Without the encryptor bean the URL stays null and is retried on the next call.
				if (encryptor != null) {
					url = encryptor.decrypt(encodedUrl);
				}
			}
		}
		return url;
	}

	public void set(String url) {
		this.url = url;
	}

	public boolean isReachable() {
		return reachable;
	}

	public void setReachable(boolean reachable) {
		// Observers hear only real transitions, receiving the new boolean value.
		if (reachable != this.reachable) {
			logger.debug("Changing remote reachable property from {} to {}.", this.reachable, reachable);
			this.reachable = reachable;
			setChanged();
			notifyObservers(reachable);
		}
	}

	public DateTime getLastUpload() {
		return lastUpload;
	}

	/**
	 * The time is stored only while reachable, yet observers are notified on every call with the
	 * current flag.
	 */
	public void setLastUpload(DateTime lastUpload) {
		if (reachable) {
			this.lastUpload = lastUpload;
		}
		setChanged();
		notifyObservers(reachable);
	}
}
