package localserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Stands in for the app's server: the data set of the local server (areas, stations, daily
 * schedules, genres, ads, settings, read from the data folder) and the replies computed from it.
 * Program times are made for the requested day from the schedules, so the data never goes out of
 * date. Times are the local wall-clock time of Vietnam (+0700), as the app's parsers read them.
 */
final class LocalData {

	static final ZoneOffset VIETNAM = ZoneOffset.ofHours(7);
	/** The area id of a search over all land areas (the app's AppConstants.ALL_AREAS_ID). */
	static final int ALL_AREAS = 9999;
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** The app's prefecture index (1 to 47) to the code that PopupDialogs.mapChannelNumber gives it. */
	private static final int[] PREFECTURE_CODES = { 10, 22, 20, 17, 18, 19, 21, 26, 28, 25, 29, 27, 23, 24,
			31, 37, 34, 36, 32, 30, 39, 35, 33, 38, 45, 41, 40, 42, 44, 43, 49, 48, 47, 46, 50, 53, 52, 51,
			54, 55, 61, 57, 56, 60, 59, 58, 62 };

	static final class Station {
		int id;
		String channel;
		int channel2;
		String label;
	}

	static final class Area {
		int code;
		String label;
		String labelFull;
		boolean listed;
		/** Station id to the channel it has in this area, in column order. */
		final Map<Integer, String> channels = new LinkedHashMap<Integer, String>();
	}

	static final class Genre {
		int id;
		String name;
		String color;
		String bgColor;
	}

	static final class Program {
		int station;
		int day;
		int start; // minutes from 00:00 of the broadcast date, 300 to 1740
		int end;
		int genre;
		String title;
		String description;
		String credits;
		String content;
	}

	/** A program placed on a date. */
	static final class Showing {
		Program program;
		LocalDateTime start;
		LocalDateTime end;
		String keyword;
		String exclude;
	}

	static final class Ad {
		String feed;
		int tag;
		int rgb;
		String text;
	}

	final File dir;
	final Map<Integer, Station> stations = new TreeMap<Integer, Station>();
	final Map<Integer, Area> areas = new LinkedHashMap<Integer, Area>();
	final Map<Integer, Genre> genres = new LinkedHashMap<Integer, Genre>();
	final List<Program> programs = new ArrayList<Program>();
	final List<Ad> ads = new ArrayList<Ad>();
	final Properties settings = new Properties();
	int days;

	LocalData(File dir) throws IOException {
		this.dir = dir;
		for (String[] f : rows("stations.tsv")) {
			Station s = new Station();
			s.id = Integer.parseInt(f[0]);
			s.channel = f[1];
			s.channel2 = Integer.parseInt(f[2]);
			s.label = f[3];
			stations.put(s.id, s);
		}
		for (String[] f : rows("areas.tsv")) {
			Area a = new Area();
			a.code = Integer.parseInt(f[0]);
			a.label = f[1];
			a.labelFull = f[2];
			a.listed = "1".equals(f[3]);
			for (String entry : f[4].split(",")) {
				String[] p = entry.split(":");
				int id = Integer.parseInt(p[0].trim());
				a.channels.put(id, p.length > 1 ? p[1].trim() : stations.get(id).channel);
			}
			areas.put(a.code, a);
		}
		for (String[] f : rows("genres.tsv")) {
			Genre g = new Genre();
			g.id = Integer.parseInt(f[0]);
			g.name = f[1];
			g.color = f[2];
			g.bgColor = f[3];
			genres.put(g.id, g);
		}
		for (String[] f : rows("programs.tsv")) {
			Program p = new Program();
			p.station = Integer.parseInt(f[0]);
			p.day = Integer.parseInt(f[1]);
			p.start = minutes(f[2]);
			p.end = minutes(f[3]);
			p.genre = Integer.parseInt(f[4]);
			p.title = f[5];
			p.description = f.length > 6 ? f[6] : "";
			p.credits = f.length > 7 ? f[7] : "";
			p.content = f.length > 8 ? f[8] : "";
			programs.add(p);
			days = Math.max(days, p.day);
		}
		for (String[] f : rows("ads.tsv")) {
			Ad ad = new Ad();
			ad.feed = f[0];
			ad.tag = Integer.parseInt(f[1]);
			ad.rgb = Integer.parseInt(f[2], 16);
			ad.text = f[3];
			ads.add(ad);
		}
		Reader in = new InputStreamReader(Files.newInputStream(file("app_setting.properties").toPath()),
				StandardCharsets.UTF_8);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
	}

	File file(String name) {
		return new File(dir, name);
	}

	private List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(file(name).toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	int setting(String name, int defval) {
		try {
			return Integer.parseInt(settings.getProperty(name, "").trim());
		} catch (NumberFormatException e) {
			return defval;
		}
	}

	// ---- days and programs

	/** The broadcast day (05:00 to 05:00, Vietnam time) that is running now. */
	static LocalDate today() {
		return LocalDateTime.now(VIETNAM).minusHours(5).toLocalDate();
	}

	/** Accepts yyyyMMdd and yyyy-MM-dd; null for anything else. */
	static LocalDate parseDate(String s) {
		if (s == null) {
			return null;
		}
		String d = s.trim().replace("-", "");
		if (d.length() != 8) {
			return null;
		}
		try {
			return LocalDate.of(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)),
					Integer.parseInt(d.substring(6, 8)));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Schedule day served for a date: 1 for today, 2 for tomorrow, ..., cycling both ways. */
	int scheduleDay(LocalDate date) {
		long offset = date.toEpochDay() - today().toEpochDay();
		return (int) Math.floorMod(offset, (long) days) + 1;
	}

	List<Showing> showings(int stationId, LocalDate date) {
		List<Showing> list = new ArrayList<Showing>();
		int day = scheduleDay(date);
		LocalDateTime midnight = date.atStartOfDay();
		for (Program p : programs) {
			if (p.station == stationId && p.day == day) {
				Showing s = new Showing();
				s.program = p;
				s.start = midnight.plusMinutes(p.start);
				s.end = midnight.plusMinutes(p.end);
				list.add(s);
			}
		}
		return list;
	}

	// ---- areas

	/**
	 * The area of a pglist code. pglist_bscs_url also takes a code below 100 (MainScreen sends 5 for
	 * its first satellite class): the BS/CS code 100 more if known, else the all-BS/CS area 100.
	 */
	Area pglistArea(String code, boolean bscs) {
		try {
			int n = Integer.parseInt(code.trim());
			Area a = area(n);
			if (a == null && bscs && n < 100) {
				a = areas.containsKey(n + 100) ? areas.get(n + 100) : areas.get(100);
			}
			return a;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The area of a code: its own code (a land area's is the app's prefecture index), or the code
	 * that PopupDialogs.mapChannelNumber gives a land area (MainScreen's pglist, SearchScreen's search).
	 */
	Area area(int n) {
		Area a = areas.get(n);
		for (int i = 0; a == null && i < PREFECTURE_CODES.length; i++) {
			if (PREFECTURE_CODES[i] == n) {
				a = areas.get(i + 1);
			}
		}
		return a;
	}

	/**
	 * The area of a plain area id in a search. In the GET (legacyWaves), 1 to 9 are SearchScreen's
	 * wave codes (BS1 = 1 for 101, CS = 4 for 104); other ids are codes as area() takes them.
	 */
	Area searchArea(int n, boolean legacyWaves) {
		if (legacyWaves && n >= 1 && n <= 9) {
			return areas.get(n + 100);
		}
		return area(n);
	}

	/**
	 * A station of a custom area entry "major-minor": minor is the station id; major is the area
	 * code, or a BS/CS area sent without its 100 (MainScreen, SearchScreen), which gives the channel.
	 */
	Station entryStation(int major, int minor, String[] channel) {
		Station s = stations.get(minor);
		if (s != null) {
			channel[0] = s.channel;
			for (int code : new int[] { major, major + 100 }) {
				Area a = areas.get(code);
				if (a != null && a.channels.containsKey(minor)) {
					channel[0] = a.channels.get(minor);
					break;
				}
			}
		}
		return s;
	}

	// ---- replies

	static String error(String message) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ErrorResponse><Error");
		attr(sb, "message", message);
		return sb.append("/></ErrorResponse>").toString();
	}

	/** E1: the stations of an area and their programs of one broadcast day. */
	String programList(String code, String date, boolean bscs) {
		Area area = code == null ? null : pglistArea(code, bscs);
		LocalDate day = parseDate(date);
		if (area == null || day == null) {
			return error(area == null ? "Unknown area" : "Bad date");
		}
		Map<Station, String> list = new LinkedHashMap<Station, String>();
		for (Map.Entry<Integer, String> e : area.channels.entrySet()) {
			list.put(stations.get(e.getKey()), e.getValue());
		}
		return stationPrograms(area.code, area.label, list, day);
	}

	/** E2: the stations of a custom area ("major-minor,..." in its order) and one broadcast day. */
	String myArea(String entries, String date) {
		LocalDate day = parseDate(date);
		Map<Station, String> list = new LinkedHashMap<Station, String>();
		if (entries != null) {
			for (String entry : entries.split(",")) {
				String[] p = entry.trim().split("-");
				try {
					String[] channel = new String[1];
					Station s = entryStation(Integer.parseInt(p[0]), Integer.parseInt(p[1]), channel);
					if (s != null && !list.containsKey(s)) {
						list.put(s, channel[0]);
					}
				} catch (RuntimeException e) {
					// not a "major-minor" entry
				}
			}
		}
		if (list.isEmpty() || day == null) {
			return error(day == null ? "Bad date" : "Unknown area");
		}
		return stationPrograms(0, "", list, day);
	}

	private String stationPrograms(int areaId, String areaLabel, Map<Station, String> list, LocalDate day) {
		List<Showing> shows = new ArrayList<Showing>();
		for (Station s : list.keySet()) {
			shows.addAll(showings(s.id, day));
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><R><Area");
		attr(sb, "id", areaId);
		attr(sb, "label", areaLabel);
		sb.append(">");
		stationsXml(sb, list);
		programsXml(sb, shows, false);
		return sb.append("</Area></R>").toString();
	}

	/** E4: one station's programs of channel_days broadcast days from the requested one. */
	String channelWeek(String channel, String date) {
		LocalDate day = parseDate(date);
		Station station = null;
		try {
			station = stations.get(Integer.parseInt(channel.trim()));
		} catch (RuntimeException e) {
			// unknown below
		}
		if (station == null || day == null) {
			return error(station == null ? "Unknown station" : "Bad date");
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><R><Area");
		attr(sb, "id", station.id);
		attr(sb, "label", station.label);
		sb.append(">");
		for (int i = 0; i < setting("channel_days", 7); i++) {
			LocalDate d = day.plusDays(i);
			sb.append("<Programs");
			attr(sb, "date", d.toString());
			attr(sb, "channel", station.channel);
			attr(sb, "channel2", station.channel2);
			sb.append(">");
			for (Showing s : showings(station.id, d)) {
				programXml(sb, s, false);
			}
			sb.append("</Programs>");
		}
		return sb.append("</Area></R>").toString();
	}

	/**
	 * E5: the areas of init_url (codes below 100) or init_bscs_url (codes from 100), id = code. The
	 * editors keep a station as "area id, station id" and take an area id below 80 as terrestrial.
	 */
	String initialData(boolean bscs) {
		List<Area> list = new ArrayList<Area>();
		Set<Integer> ids = new TreeSet<Integer>();
		int relations = 0;
		for (Area a : areas.values()) {
			if (a.listed && (a.code >= 100) == bscs) {
				list.add(a);
				ids.addAll(a.channels.keySet());
				relations += a.channels.size();
			}
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitialDataResponse");
		attr(sb, "count", list.size() + ids.size() + relations);
		sb.append("><Areas");
		attr(sb, "count", list.size());
		sb.append(">");
		for (Area a : list) {
			sb.append("<Area");
			attr(sb, "id", a.code);
			attr(sb, "label", a.label);
			sb.append("/>");
		}
		sb.append("</Areas><Stations");
		attr(sb, "count", ids.size());
		sb.append(">");
		for (int id : ids) {
			stationXml(sb, stations.get(id), stations.get(id).channel);
		}
		sb.append("</Stations><Relations");
		attr(sb, "count", relations);
		sb.append(">");
		for (Area a : list) {
			for (Map.Entry<Integer, String> e : a.channels.entrySet()) {
				sb.append("<Entry");
				attr(sb, "area", a.code);
				attr(sb, "station", e.getKey());
				attr(sb, "channel", e.getValue());
				attr(sb, "channel2", stations.get(e.getKey()).channel2);
				sb.append("/>");
			}
		}
		return sb.append("</Relations></InitialDataResponse>").toString();
	}

	/** E6: every area as a wave. */
	String waves() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><R>");
		for (Area a : areas.values()) {
			sb.append("<Area");
			attr(sb, "id", a.code);
			attr(sb, "label", a.label);
			attr(sb, "label_full", a.labelFull);
			sb.append("/>");
		}
		return sb.append("</R>").toString();
	}

	/**
	 * E3 and E7: programs of search_days broadcast days from today that have not ended and match a
	 * condition. Each parameter holds one tab-separated column per condition (the GET has one).
	 * With keywords, each program names the word and exclusions of the first condition it matched.
	 */
	String search(Map<String, String> params, boolean legacyWaves, boolean keywords) {
		String[] words = columns(params.get("w"));
		long now = Instant.now().toEpochMilli();
		LocalDate today = today();
		Map<String, Showing> found = new LinkedHashMap<String, Showing>();
		Map<Station, String> used = new LinkedHashMap<Station, String>();
		for (int i = 0; i < words.length; i++) {
			String word = words[i].trim().replace('\u3000', ' ');
			if (word.length() == 0) {
				continue;
			}
			Map<Station, String> targets = searchStations(column(params, "a", i), legacyWaves);
			Set<Integer> excluded = new HashSet<Integer>();
			for (String entry : column(params, "excludeSt", i).split(",")) {
				String[] p = entry.trim().split("-");
				if (p.length == 2) {
					excluded.add(toInt(p[1], -1));
				}
			}
			Set<Integer> genreIds = intSet(column(params, "g", i));
			Set<Integer> noDays = intSet(column(params, "excludeDay", i));
			Set<Integer> fields = intSet(column(params, "o", i));
			String s = column(params, "s", i);
			boolean exact = fields.remove(0) || "1".equals(s) || "true".equalsIgnoreCase(s);
			if (fields.isEmpty()) {
				fields.add(1);
				fields.add(2);
				fields.add(3);
			}
			String nega = column(params, "n", i);
			for (int d = 0; d < setting("search_days", 2); d++) {
				LocalDate date = today.plusDays(d);
				// excludeDay: 0 = Sunday ... 6 = Saturday of the broadcast day
				if (noDays.contains(date.getDayOfWeek().getValue() % 7)) {
					continue;
				}
				for (Map.Entry<Station, String> t : targets.entrySet()) {
					if (excluded.contains(t.getKey().id)) {
						continue;
					}
					for (Showing show : showings(t.getKey().id, date)) {
						Program p = show.program;
						String key = p.station + " " + show.start;
						if (found.containsKey(key) || show.end.toInstant(VIETNAM).toEpochMilli() <= now
								|| (!genreIds.isEmpty() && !genreIds.contains(p.genre))
								|| !matches(p, word, exact, fields) || excludes(p, nega)) {
							continue;
						}
						show.keyword = word;
						show.exclude = nega;
						found.put(key, show);
						if (!used.containsKey(t.getKey())) {
							used.put(t.getKey(), t.getValue());
						}
					}
				}
			}
		}
		List<Showing> shows = new ArrayList<Showing>(found.values());
		shows.sort((x, y) -> x.start.equals(y.start) ? x.program.station - y.program.station
				: x.start.compareTo(y.start));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><R><Area");
		attr(sb, "id", 0);
		attr(sb, "label", "search");
		sb.append(">");
		stationsXml(sb, used);
		programsXml(sb, shows, keywords);
		return sb.append("</Area></R>").toString();
	}

	private Map<Station, String> searchStations(String areaList, boolean legacyWaves) {
		Map<Station, String> list = new LinkedHashMap<Station, String>();
		for (String token : areaList.split(",")) {
			token = token.trim();
			if (token.length() == 0) {
				continue;
			}
			String[] p = token.split("-");
			if (p.length == 2) {
				String[] channel = new String[1];
				Station s = entryStation(toInt(p[0], -1), toInt(p[1], -1), channel);
				if (s != null && !list.containsKey(s)) {
					list.put(s, channel[0]);
				}
			} else {
				List<Area> found = new ArrayList<Area>();
				if (toInt(token, -1) == ALL_AREAS) {
					// The search tab's "all" area (AppConstants.ALL_AREAS_ID) is every land area;
					// the satellite waves are chosen apart from it.
					for (Area a : areas.values()) {
						if (a.code < 100) {
							found.add(a);
						}
					}
				} else if (searchArea(toInt(token, -1), legacyWaves) != null) {
					found.add(searchArea(toInt(token, -1), legacyWaves));
				}
				for (Area a : found) {
					for (Map.Entry<Integer, String> e : a.channels.entrySet()) {
						if (!list.containsKey(stations.get(e.getKey()))) {
							list.put(stations.get(e.getKey()), e.getValue());
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * Fields: 1 title, 2 description and content, 3 credits. Without exact, every word of the
	 * keyword (split at spaces) must be found; with it, the whole keyword. Case is ignored.
	 */
	private static boolean matches(Program p, String word, boolean exact, Set<Integer> fields) {
		StringBuilder text = new StringBuilder();
		if (fields.contains(1)) {
			text.append(p.title).append('\n');
		}
		if (fields.contains(2)) {
			text.append(p.description).append('\n').append(p.content).append('\n');
		}
		if (fields.contains(3)) {
			text.append(p.credits).append('\n');
		}
		String haystack = text.toString().toLowerCase(Locale.ROOT);
		String needle = word.toLowerCase(Locale.ROOT);
		if (exact) {
			return haystack.contains(needle);
		}
		for (String part : needle.split("\\s+")) {
			if (part.length() > 0 && !haystack.contains(part)) {
				return false;
			}
		}
		return true;
	}

	/** The exclusions (split at spaces and commas) found anywhere in the program. */
	private static boolean excludes(Program p, String nega) {
		String text = (p.title + '\n' + p.description + '\n' + p.content + '\n' + p.credits).toLowerCase(Locale.ROOT);
		for (String part : nega.toLowerCase(Locale.ROOT).split("[\\s,\u3000]+")) {
			if (part.length() > 0 && text.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static String[] columns(String value) {
		return value == null ? new String[0] : value.split("\t", -1);
	}

	private static String column(Map<String, String> params, String name, int index) {
		String[] c = columns(params.get(name));
		return index < c.length ? c[index].trim() : "";
	}

	private static Set<Integer> intSet(String csv) {
		Set<Integer> set = new HashSet<Integer>();
		for (String token : csv.split(",")) {
			int n = toInt(token, Integer.MIN_VALUE);
			if (n != Integer.MIN_VALUE) {
				set.add(n);
			}
		}
		return set;
	}

	static int toInt(String s, int defval) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return defval;
		}
	}

	/** E10: the genre colours. */
	String colorGenes() {
		StringBuilder sb = new StringBuilder("{\"genreList\":[");
		boolean first = true;
		for (Genre g : genres.values()) {
			sb.append(first ? "{" : ",{");
			first = false;
			sb.append("\"id\":").append(g.id).append(",\"gene\":").append(json(g.name)).append(",\"code\":")
					.append(json(g.color)).append(",\"bgcode\":").append(json(g.bgColor))
					.append(",\"active\":\"true\"}");
		}
		return sb.append("],\"default\":{\"code\":\"000000\"}}").toString();
	}

	/** E11: the app settings; status "0" removes the ads. */
	String appSetting(boolean shared, String base) {
		StringBuilder sb = new StringBuilder("{");
		for (String name : new String[] { "time", "show_when_add_key", "show_when_search", "number_item_show_ad",
				"api_load_setting", "api_load_setting_twitter", "guide_share_app_vn", "guide_share_app_en",
				"share_content_en", "share_content_vn" }) {
			String value = settings.getProperty(name);
			if (value != null) {
				if (value.startsWith("/")) {
					value = base + value;
				}
				sb.append(json(name)).append(':').append(json(value)).append(',');
			}
		}
		return sb.append("\"status\":\"").append(shared ? 0 : 1).append("\"}").toString();
	}

	/** E15: one ad feed; the pictures and links are on this server. */
	String adFeed(String feed, String base) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><R>");
		for (Ad ad : ads) {
			if (ad.feed.equals(feed)) {
				sb.append("<Advertisement><tag>").append(ad.tag).append("</tag><description>");
				text(sb, base + "/ads/link?tag=" + ad.tag);
				sb.append("</description><url>");
				text(sb, base + "/ads/img/" + ad.feed + ad.tag + ".png");
				sb.append("</url></Advertisement>");
			}
		}
		return sb.append("</R>").toString();
	}

	Ad ad(String feed, int tag) {
		for (Ad ad : ads) {
			if ((feed == null || ad.feed.equals(feed)) && ad.tag == tag) {
				return ad;
			}
		}
		return null;
	}

	// ---- XML and JSON writing

	private void stationsXml(StringBuilder sb, Map<Station, String> list) {
		sb.append("<Stations");
		attr(sb, "count", list.size());
		sb.append(">");
		for (Map.Entry<Station, String> e : list.entrySet()) {
			stationXml(sb, e.getKey(), e.getValue());
		}
		sb.append("</Stations>");
	}

	private static void stationXml(StringBuilder sb, Station s, String channel) {
		sb.append("<Station");
		attr(sb, "id", s.id);
		attr(sb, "channel", channel);
		attr(sb, "channel2", s.channel2);
		attr(sb, "label", s.label);
		sb.append("/>");
	}

	private void programsXml(StringBuilder sb, List<Showing> shows, boolean keywords) {
		sb.append("<Programs");
		attr(sb, "count", shows.size());
		sb.append(">");
		for (Showing s : shows) {
			programXml(sb, s, keywords);
		}
		sb.append("</Programs>");
	}

	/** Title first (the parsers clear the other texts at it); no empty elements. */
	private void programXml(StringBuilder sb, Showing s, boolean keywords) {
		Program p = s.program;
		Genre g = genres.get(p.genre);
		sb.append("<Program");
		attr(sb, "station", p.station);
		attr(sb, "start", TIME.format(s.start));
		attr(sb, "end", TIME.format(s.end));
		attr(sb, "genre", p.genre);
		if (g != null) {
			attr(sb, "color", "#" + g.color);
			attr(sb, "bgcolor", "#" + g.bgColor);
		}
		if (keywords) {
			attr(sb, "keyword", s.keyword);
			attr(sb, "exclude", s.exclude);
		}
		sb.append(">");
		element(sb, "title", p.title);
		element(sb, "description", p.description);
		element(sb, "credits", p.credits);
		element(sb, "content", p.content);
		sb.append("</Program>");
	}

	private static void element(StringBuilder sb, String name, String value) {
		if (value != null && value.length() > 0) {
			sb.append('<').append(name).append('>');
			text(sb, value);
			sb.append("</").append(name).append('>');
		}
	}

	private static void attr(StringBuilder sb, String name, Object value) {
		sb.append(' ').append(name).append("=\"");
		text(sb, String.valueOf(value));
		sb.append('"');
	}

	private static void text(StringBuilder sb, String value) {
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
	}

	/** A JSON string, ASCII only (one of the app's readers decodes with the platform charset). */
	static String json(String value) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : value.toCharArray()) {
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
