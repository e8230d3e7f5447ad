/*
 * Gson fills these fields from the server's answer, and ORMLite keeps one row per QR code, its id
 * column. rooms has no DatabaseField, so an object read back from the table has it null.
 */
package club.syrotor.syrotor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A conference as the server gives it. Its rooms are not stored here: RoomNewDAO keeps them.
 */
@DatabaseTable(tableName = "conference_new")
public class ConferenceNew {
	@DatabaseField(id = true)
	private String qrCode;
	@DatabaseField
	private String name;
	@DatabaseField
	private String logo;
	@DatabaseField
	private String lector;
	/**
	 * An Integer, so it stays null when the server leaves it out.
	 */
	@DatabaseField
	private Integer minApi;
	@DatabaseField
	private boolean resonanceSecured;

	private List<RoomNew> rooms;

	public String getQrCode() {
		return qrCode;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getLector() {
		return lector;
	}

	public Integer getMinApi() {
		return minApi;
	}

	public boolean getResonanceSecured() {
		return resonanceSecured;
	}

	public List<RoomNew> getRooms() {
		return rooms;
	}
}
