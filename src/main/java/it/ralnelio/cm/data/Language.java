package it.ralnelio.cm.data;

import java.util.Locale;

/**
 * The languages the program is translated into.
 */
public enum Language {
	ENGLISH(Locale.ENGLISH),
	ITALIAN(Locale.ITALIAN);

	private final Locale locale;

	private Language(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Maps a language tag by its primary language, so "it-IT" gives ITALIAN. A null or unknown
	 * tag gives null.
	 */
	public static Language fromLanguageTag(String tag) {
		if (tag == null) {
			return null;
		}
		String language = Locale.forLanguageTag(tag.trim()).getLanguage();
		for (Language l : values()) {
			if (l.locale.getLanguage().equals(language)) {
				return l;
			}
		}
		return null;
	}
}
