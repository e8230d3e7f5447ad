package club.syrotor.syrotor.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One language room of a conference: the media provider ("agora" or another, OpenTok) and where to
 * join it.
 */
@DatabaseTable(tableName = "room_new")
public class RoomNew {
	@DatabaseField(id = true)
	private Integer id;
	@DatabaseField
	private String langId;
	@DatabaseField
	private String mediaProvider;
	@DatabaseField
	private String appId;
	@DatabaseField
	private String token;
	@DatabaseField
	private String channel;

	public String getLangId() {
		return langId;
	}

	public String getMediaProvider() {
		return mediaProvider;
	}

	public String getAppId() {
		return appId;
	}

	public String getToken() {
		return token;
	}

	public String getChannel() {
		return channel;
	}
}
