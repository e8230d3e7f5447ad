/*
 * One ORMLite row per QR code, its id. setNow is the only writer of last: it stores
 * System.currentTimeMillis(), which moves the row ahead of every row stamped earlier.
 */
package club.syrotor.syrotor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A stored conference code with what the list shows of it; "last" orders the list, newest first.
 */
@DatabaseTable(tableName = "small_conf_info")
public class SmallConfInfo {
	@DatabaseField(id = true)
	private String qrCode;
	@DatabaseField
	private String name;
	@DatabaseField
	private String lector;
	@DatabaseField
	private String logo;
	/**
	 * A plain int, unlike ConferenceNew's Integer: a missing value reads as 0.
	 */
	@DatabaseField
	private int minApi;
	@DatabaseField
	private long last;

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLector(String lector) {
		this.lector = lector;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getMinApi() {
		return minApi;
	}

	public void setNow() {
		last = System.currentTimeMillis();
	}
}
