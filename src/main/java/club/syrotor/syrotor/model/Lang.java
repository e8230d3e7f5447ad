package club.syrotor.syrotor.model;

import java.util.Locale;

public class Lang {
	private String iso;
	private String title;

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The title in capitals, as the language button shows it.
	 */
	public String getBigTitle() {
		return title.toUpperCase(Locale.getDefault());
	}
}
