/*
 * Combines the three DAOs, which are fetched from HelperFactory's helper when an instance is
 * built, so that helper must exist first. save spreads one conference over all three tables, the
 * list and get methods read them back, and the language methods turn the stored rooms' language
 * ids into Lang entries with readable titles.
 */
package club.syrotor.syrotor.dao;

import club.syrotor.syrotor.misc.HelperFactory;
import club.syrotor.syrotor.model.ConferenceNew;
import club.syrotor.syrotor.model.Lang;
import club.syrotor.syrotor.model.RoomNew;
import club.syrotor.syrotor.model.SmallConfInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DAOService {

	private String LOG_TAG = getClass().getCanonicalName();

	private SmallConfInfoDAO smallConfInfoDAO =
			HelperFactory.getHelper().getSmallConfInfoDAO();
	private ConferenceNewDAO conferenceNewDAO =
			HelperFactory.getHelper().getConferenceNewDAO();
	private RoomNewDAO roomNewDAO =
			HelperFactory.getHelper().getRoomNewDAO();

	public void save(ConferenceNew conferenceNew) {

		// The summary row is upserted first, then the conference and its rooms replace whatever
		// was stored before.
		updateSmallConf(conferenceNew);
		conferenceNewDAO.save(conferenceNew);
		roomNewDAO.save(conferenceNew.getRooms());
	}

	private void updateSmallConf(ConferenceNew c) {
		smallConfInfoDAO.save(c);

	}

	public void updateSmallConf(List<SmallConfInfo> smallConfInfos) {
		smallConfInfoDAO.save(smallConfInfos);
	}

	public List<String> getAllQrCodes() {
			return smallConfInfoDAO.getCodes();
	}

	public List<SmallConfInfo> listSmallConfInfo() {
		return smallConfInfoDAO.list();
	}

	public Lang getLangByISO(String iso) {
		Lang lang;
		// The language name is given in that language itself with its first letter capitalised,
		// e.g. "fr" gives "français" and then "Français"; "org" gets the fixed title instead.
		Locale locale = new Locale(iso);
		String displayLanguage = locale.getDisplayLanguage(locale);
		String name = displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1);

		lang = new Lang();
		lang.setIso(iso);
		if (iso.equals("org")) {
			lang.setTitle("Original");
		} else {


			lang.setTitle(name);
		}

		return lang;
	}

	public List<Lang> getLangForConference() {
		List<Lang> langs = new ArrayList<Lang>();
		List<RoomNew> rooms = roomNewDAO.list();
		Lang org = null;
		Lang all = null;
		// Rooms whose id contains "@" add nothing, and each other ISO id adds one entry per room,
		// so a repeated id gives repeated entries.
		for (RoomNew room : rooms) {
			// 'org' stands for the original language and is not an ISO code
			if( room.getLangId().toLowerCase().equals("all")) {
				Lang ml = new Lang();
				ml.setIso("All");
				all=ml;
				ml.setTitle("All");
			} else if (room.getLangId().toLowerCase().equals("org")) {
				Lang ml = new Lang();
				ml.setIso("org");
				org=ml;
				ml.setTitle("Original");

			} else if(!room.getLangId().contains("@")){
				Lang ml = getLangByISO(room.getLangId());
				langs.add(ml);
			}
		}
		// Original and All are held back and appended last, in that order, each at most once
		// however many rooms carry them.
		if(org!=null) langs.add(org);
		if(all!=null) langs.add(all);
		return langs;
	}

	public ConferenceNew getConference() {
		return conferenceNewDAO.get();
	}

	public List<RoomNew> getRooms(){
		return roomNewDAO.list();
	}
}
