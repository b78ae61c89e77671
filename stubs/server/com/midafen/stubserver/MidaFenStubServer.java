/*
 * Stand-in for the MidaFen API server, for tests and local runs.
 * In memory, on 127.0.0.1, using the JDK's com.sun.net.httpserver. It serves
 * exactly the endpoints com.midafen.shotvibelib.MidaFenAPI calls, and the
 * uploaded photo and avatar files. Instead of sending SMS it prints the text
 * "MidaFen code: NNNN" and keeps it (getLastSmsText / getLastSmsCode).
 */
package com.midafen.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MidaFenStubServer {
	// Dialing codes of the countries the app offers
	private static final String[] DIALING_CODES = {
		"AR", "54", "AU", "61", "AT", "43", "BE", "32", "BR", "55", "BG", "359", "CA", "1", "CL", "56",
		"CN", "86", "CO", "57", "HR", "385", "CY", "357", "CZ", "420", "DK", "45", "EG", "20", "EE", "372",
		"FI", "358", "FR", "33", "DE", "49", "GR", "30", "HK", "852", "HU", "36", "IS", "354", "IN", "91",
		"ID", "62", "IE", "353", "IL", "972", "IT", "39", "JP", "81", "JO", "962", "LV", "371", "LT", "370",
		"LU", "352", "MY", "60", "MT", "356", "MX", "52", "NL", "31", "NZ", "64", "NG", "234", "NO", "47",
		"PE", "51", "PH", "63", "PL", "48", "PT", "351", "RO", "40", "RU", "7", "SA", "966", "SG", "65",
		"SK", "421", "SI", "386", "ZA", "27", "KR", "82", "ES", "34", "SE", "46", "CH", "41", "TW", "886",
		"TH", "66", "TR", "90", "UA", "380", "AE", "971", "GB", "44", "US", "1", "VE", "58", "VN", "84",
	};

	// Size suffixes the app's downloader asks for: <photo url minus .jpg>_<size>.jpg
	private static final List<String> PHOTO_SIZES = Arrays.asList("thumb75", "r_hvga", "r_wvga", "r_hd", "r_fhd");

	private static final int NUM_LATEST_PHOTOS = 3;

	private static class User {
		long id;
		String phone;
		String nickname;
		String avatarFile; // name under avatars/, or null
		boolean registered; // false for people invited by SMS who never signed in
		String pushRegistrationId;
	}

	private static class PendingAuth {
		String phone;
		String code;
	}

	private static class Photo {
		String id;
		User author;
		byte[] data;
		byte[] original;
		boolean uploadingOriginal;
		long dateAdded;
		Album album;
		final LinkedHashMap<Long, String> glances = new LinkedHashMap<Long, String>();
	}

	private static class Album {
		long id;
		String name;
		User creator;
		long dateUpdated;
		final LinkedHashMap<Long, String> memberStatus = new LinkedHashMap<Long, String>();
		final List<Photo> photos = new ArrayList<Photo>(); // oldest first
		final Map<Long, Long> lastAccess = new HashMap<Long, Long>();
	}

	// Thrown by handlers; becomes a status with {"detail": message}
	private static class HttpError extends Exception {
		private static final long serialVersionUID = 1L;
		final int mStatus;

		HttpError(int status, String message) {
			super(message);
			mStatus = status;
		}
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final SecureRandom mRandom = new SecureRandom();

	private final Map<Long, User> mUsers = new HashMap<Long, User>();
	private final Map<String, User> mUsersByPhone = new HashMap<String, User>();
	private final Map<String, User> mUsersByToken = new HashMap<String, User>();
	private final Map<String, PendingAuth> mPendingAuths = new HashMap<String, PendingAuth>();
	private final Map<Long, Album> mAlbums = new HashMap<Long, Album>();
	private final Map<String, Photo> mPhotos = new HashMap<String, Photo>();
	private final Map<String, byte[]> mAvatars = new HashMap<String, byte[]>();
	private long mNextUserId = 1;
	private long mNextAlbumId = 1;
	private long mLastTime = 0;
	private String mLastSmsText = null;
	private int mNumPushRegistrations = 0;

	/*
	 * Binds 127.0.0.1:port (0 = any free port); call start() to serve
	 */
	public MidaFenStubServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.setExecutor(mExecutor);
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	// For MidaFenAPI.setBaseUrl
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	// The last "SMS" sent, e.g. "MidaFen code: 1234"
	public synchronized String getLastSmsText() {
		return mLastSmsText;
	}

	// The code in the last "SMS"
	public synchronized String getLastSmsCode() {
		return mLastSmsText == null ? null : mLastSmsText.substring(mLastSmsText.lastIndexOf(':') + 1).trim();
	}

	// How many push registrations devices have sent
	public synchronized int getNumPushRegistrations() {
		return mNumPushRegistrations;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		MidaFenStubServer server = new MidaFenStubServer(port);
		server.start();
		System.out.println("MidaFen stub server at " + server.getBaseUrl());
	}

	// ---- HTTP plumbing ----

	private void serve(HttpExchange exchange) throws IOException {
		int status;
		byte[] body;
		String contentType = "application/json";
		try {
			byte[] requestBody = readAll(exchange.getRequestBody());
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = host != null ? "http://" + host + "/" : getBaseUrl();
			Object result;
			synchronized (this) {
				result = route(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
						exchange.getRequestHeaders().getFirst("Authorization"), requestBody, base);
			}
			status = 200;
			if (result instanceof byte[]) {
				body = (byte[]) result;
				contentType = "image/jpeg";
			} else {
				body = Json.write(result).getBytes(StandardCharsets.UTF_8);
			}
		} catch (HttpError e) {
			status = e.mStatus;
			body = Json.write(map("detail", e.getMessage())).getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			// Malformed requests (bad JSON, missing fields, bad numbers)
			status = 400;
			body = Json.write(map("detail", "Bad request: " + e)).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("[stub server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[16384];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> jsonBody(byte[] body) {
		return (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Map<String, Object> obj, String key) {
		return (List<Object>) obj.get(key);
	}

	private static long parseId(String s) throws HttpError {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new HttpError(404, "Not found");
		}
	}

	// Strictly increasing microseconds
	private long now() {
		long t = System.currentTimeMillis() * 1000;
		mLastTime = Math.max(t, mLastTime + 1);
		return mLastTime;
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		mRandom.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/*
	 * "+<digits>" for a number typed with or without its country code, or
	 * null if it cannot be a phone number
	 */
	static String normalizePhone(String number, String defaultCountry) {
		if (number == null) {
			return null;
		}
		String trimmed = number.trim();
		String digits = trimmed.replaceAll("[^0-9]", "");
		String full;
		if (trimmed.startsWith("+")) {
			full = digits;
		} else if (digits.startsWith("00")) {
			full = digits.substring(2);
		} else {
			String dial = null;
			for (int i = 0; i < DIALING_CODES.length; i += 2) {
				if (DIALING_CODES[i].equalsIgnoreCase(defaultCountry)) {
					dial = DIALING_CODES[i + 1];
				}
			}
			if (dial == null) {
				return null;
			}
			if (dial.equals("1") && digits.length() == 11 && digits.startsWith("1")) {
				digits = digits.substring(1);
			} else if (digits.startsWith("0")) {
				// Trunk prefix
				digits = digits.substring(1);
			}
			full = dial + digits;
		}
		if (full.length() < 8 || full.length() > 15) {
			return null;
		}
		return "+" + full;
	}

	// ---- Routing ----

	private Object route(String method, String path, String query, String authorization, byte[] body, String base) throws HttpError {
		// Files first: no authentication
		if (method.equals("GET") && path.startsWith("/photos/") && path.endsWith(".jpg")) {
			return photoFile(path.substring("/photos/".length(), path.length() - 4));
		}
		if (method.equals("GET") && path.startsWith("/avatars/")) {
			byte[] data = mAvatars.get(path.substring("/avatars/".length()));
			if (data == null) {
				throw new HttpError(404, "No such avatar");
			}
			return data;
		}

		String[] p = path.replaceAll("^/+|/+$", "").split("/");
		String route = method + " " + p[0] + (p.length > 1 ? "/" + (p.length > 2 ? "*/" + p[2] : p[1]) : "");

		if (route.equals("POST auth/authorize_phone")) {
			return authorizePhone(jsonBody(body));
		}
		if (method.equals("POST") && p.length == 3 && p[0].equals("auth") && p[1].equals("confirm")) {
			return confirm(p[2], jsonBody(body));
		}

		User user = authenticate(authorization);

		if (route.equals("GET albums")) {
			List<Object> result = new ArrayList<Object>();
			List<Album> albums = new ArrayList<Album>();
			for (Album a : mAlbums.values()) {
				if (a.memberStatus.containsKey(user.id)) {
					albums.add(a);
				}
			}
			Collections.sort(albums, new Comparator<Album>() {
				@Override
				public int compare(Album a, Album b) {
					return Long.compare(b.dateUpdated, a.dateUpdated);
				}
			});
			for (Album a : albums) {
				result.add(albumSummaryJSON(a, user, base));
			}
			return result;
		}
		if (route.equals("POST albums")) {
			Album a = new Album();
			a.id = mNextAlbumId++;
			a.name = (String) jsonBody(body).get("name");
			a.creator = user;
			a.dateUpdated = now();
			a.memberStatus.put(user.id, "joined");
			mAlbums.put(a.id, a);
			return albumContentsJSON(a, user, base);
		}
		if (p[0].equals("albums") && p.length >= 2) {
			Album a = memberAlbum(parseId(p[1]), user);
			if (method.equals("GET") && p.length == 2) {
				return albumContentsJSON(a, user, base);
			}
			String action = p.length == 3 ? method + " " + p[2] : "";
			if (action.equals("PUT name")) {
				if (a.creator != user) {
					throw new HttpError(403, "Only the album's creator may rename it");
				}
				a.name = (String) jsonBody(body).get("name");
				a.dateUpdated = now();
				return map();
			}
			if (action.equals("POST members")) {
				return addMembers(a, jsonBody(body));
			}
			if (action.equals("POST leave")) {
				a.memberStatus.remove(user.id);
				return map();
			}
			if (action.equals("POST view")) {
				a.lastAccess.put(user.id, ((Number) jsonBody(body).get("timestamp")).longValue());
				return map();
			}
			if (action.equals("POST photos")) {
				addPhotos(a, user, list(jsonBody(body), "photo_ids"));
				return albumContentsJSON(a, user, base);
			}
		}

		if (route.equals("POST photos/delete")) {
			List<Object> ids = list(jsonBody(body), "photo_ids");
			for (Object id : ids) {
				Photo ph = mPhotos.get((String) id);
				if (ph == null) {
					throw new HttpError(404, "Photo not found");
				}
				if (ph.author != user) {
					throw new HttpError(403, "You can only delete your own photos");
				}
			}
			for (Object id : ids) {
				Photo ph = mPhotos.remove((String) id);
				if (ph.album != null) {
					ph.album.photos.remove(ph);
				}
			}
			return map();
		}
		if (route.equals("POST photos/upload_request")) {
			long count = ((Number) jsonBody(body).get("count")).longValue();
			List<Object> ids = new ArrayList<Object>();
			for (long i = 0; i < count; i++) {
				Photo ph = new Photo();
				do {
					ph.id = randomHex(12);
				} while (mPhotos.containsKey(ph.id));
				ph.author = user;
				mPhotos.put(ph.id, ph);
				ids.add(ph.id);
			}
			return map("photo_ids", ids);
		}
		if (p[0].equals("photos") && p.length == 3 && method.equals("PUT")) {
			Photo ph = mPhotos.get(p[1]);
			if (ph == null) {
				throw new HttpError(404, "Photo not found");
			}
			if (p[2].equals("glance")) {
				if (ph.album == null || !ph.album.memberStatus.containsKey(user.id)) {
					throw new HttpError(403, "Not a member of the photo's album");
				}
				ph.glances.remove(user.id);
				ph.glances.put(user.id, (String) jsonBody(body).get("emoticon_name"));
				return map();
			}
			if (ph.author != user) {
				throw new HttpError(403, "Not your photo");
			}
			if (p[2].equals("upload")) {
				ph.data = body;
				ph.uploadingOriginal = query != null && query.contains("original_follows=true");
				return map();
			}
			if (p[2].equals("original")) {
				ph.original = body;
				ph.uploadingOriginal = false;
				return map();
			}
		}

		if (p[0].equals("users") && p.length >= 2) {
			User u = mUsers.get(parseId(p[1]));
			if (u == null) {
				throw new HttpError(404, "User not found");
			}
			if (method.equals("GET") && p.length == 2) {
				return userJSON(u, base);
			}
			if (u != user) {
				throw new HttpError(403, "You can only change your own profile");
			}
			if (route.equals("PUT users/*/nickname")) {
				u.nickname = (String) jsonBody(body).get("nickname");
				return map();
			}
			if (route.equals("PUT users/*/avatar")) {
				// A new name per upload, so caches do not serve the old picture
				u.avatarFile = u.id + "_" + randomHex(4) + ".jpg";
				mAvatars.put(u.avatarFile, body);
				return map("avatar_url", base + "avatars/" + u.avatarFile);
			}
		}

		if (route.equals("POST query_phone_numbers")) {
			Map<String, Object> req = jsonBody(body);
			String country = (String) req.get("default_country");
			List<Object> results = new ArrayList<Object>();
			for (Object o : list(req, "numbers")) {
				@SuppressWarnings("unchecked")
				Map<String, Object> n = (Map<String, Object>) o;
				User u = mUsersByPhone.get(normalizePhone((String) n.get("phone"), country));
				if (u != null && u.registered) {
					results.add(map("user_id", u.id, "avatar_url", avatarUrl(u, base)));
				} else {
					results.add(map("user_id", null, "avatar_url", null));
				}
			}
			return map("results", results);
		}
		if (route.equals("POST register_device_push")) {
			user.pushRegistrationId = (String) jsonBody(body).get("registration_id");
			mNumPushRegistrations++;
			System.out.println("[stub server] push registration of user " + user.id + ": " + user.pushRegistrationId);
			return map();
		}

		throw new HttpError(404, "No such endpoint: " + method + " " + path);
	}

	private User authenticate(String authorization) throws HttpError {
		User user = null;
		if (authorization != null && authorization.startsWith("Token ")) {
			user = mUsersByToken.get(authorization.substring("Token ".length()).trim());
		}
		if (user == null) {
			throw new HttpError(401, "Authentication required");
		}
		return user;
	}

	private Album memberAlbum(long albumId, User user) throws HttpError {
		Album a = mAlbums.get(albumId);
		if (a == null || !a.memberStatus.containsKey(user.id)) {
			throw new HttpError(404, "Album not found");
		}
		return a;
	}

	// ---- Operations ----

	private Object authorizePhone(Map<String, Object> req) throws HttpError {
		String phone = normalizePhone((String) req.get("phone_number"), (String) req.get("default_country"));
		if (phone == null) {
			throw new HttpError(400, "Invalid phone number");
		}
		PendingAuth pending = new PendingAuth();
		pending.phone = phone;
		pending.code = Integer.toString(1000 + mRandom.nextInt(9000));
		String key = randomHex(16);
		mPendingAuths.put(key, pending);

		mLastSmsText = "MidaFen code: " + pending.code;
		System.out.println("[stub server] SMS to " + phone + ": " + mLastSmsText);
		return map("confirmation_key", key);
	}

	private Object confirm(String key, Map<String, Object> req) throws HttpError {
		PendingAuth pending = mPendingAuths.get(key);
		if (pending == null) {
			throw new HttpError(404, "Unknown confirmation key");
		}
		String code = req.get("code") == null ? "" : ((String) req.get("code")).trim();
		if (!code.equals(pending.code)) {
			throw new HttpError(403, "Wrong confirmation code");
		}
		mPendingAuths.remove(key);

		// Someone invited by SMS becomes that same user
		User user = mUsersByPhone.get(pending.phone);
		if (user == null) {
			user = newUser(pending.phone, pending.phone);
		}
		if (!user.registered) {
			user.registered = true;
			for (Album a : mAlbums.values()) {
				if ("sms_sent".equals(a.memberStatus.get(user.id))) {
					a.memberStatus.put(user.id, "joined");
				}
			}
		}
		String token = randomHex(20);
		mUsersByToken.put(token, user);
		return map("user_id", user.id, "auth_token", token);
	}

	private User newUser(String phone, String nickname) {
		User u = new User();
		u.id = mNextUserId++;
		u.phone = phone;
		u.nickname = nickname;
		mUsers.put(u.id, u);
		mUsersByPhone.put(phone, u);
		return u;
	}

	private Object addMembers(Album a, Map<String, Object> req) {
		String country = (String) req.get("default_country");
		List<Object> failures = new ArrayList<Object>();
		List<Object> members = list(req, "members");
		for (int i = 0; i < members.size(); i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) members.get(i);
			String phone = normalizePhone((String) m.get("phone"), country);
			if (phone == null) {
				failures.add(Long.valueOf(i));
				continue;
			}
			User u = mUsersByPhone.get(phone);
			if (u == null) {
				String name = (String) m.get("name");
				u = newUser(phone, name == null || name.length() == 0 ? phone : name);
			}
			if (!a.memberStatus.containsKey(u.id)) {
				a.memberStatus.put(u.id, u.registered ? "joined" : "sms_sent");
				if (!u.registered) {
					System.out.println("[stub server] SMS to " + phone + ": you were invited to the album \"" + a.name + "\"");
				}
			}
		}
		a.dateUpdated = now();
		return map("failures", failures);
	}

	private void addPhotos(Album a, User user, List<Object> ids) throws HttpError {
		for (Object id : ids) {
			Photo ph = mPhotos.get((String) id);
			if (ph == null || ph.author != user || ph.data == null) {
				throw new HttpError(400, "Photo " + id + " is not uploaded");
			}
			if (ph.album != null && ph.album != a) {
				throw new HttpError(400, "Photo " + id + " is in another album");
			}
		}
		for (Object id : ids) {
			Photo ph = mPhotos.get((String) id);
			// Adding again (a retried upload) changes nothing
			if (ph.album == null) {
				ph.album = a;
				ph.dateAdded = now();
				a.photos.add(ph);
				a.dateUpdated = ph.dateAdded;
			}
		}
	}

	// name is "<id>" or "<id>_<size>"
	private byte[] photoFile(String name) throws HttpError {
		Photo ph = mPhotos.get(name);
		byte[] data = null;
		if (ph != null) {
			data = ph.original != null ? ph.original : ph.data;
		} else {
			int sep = name.indexOf('_');
			if (sep > 0 && PHOTO_SIZES.contains(name.substring(sep + 1))) {
				ph = mPhotos.get(name.substring(0, sep));
				data = ph == null ? null : ph.data;
			}
		}
		if (data == null) {
			throw new HttpError(404, "No such photo file");
		}
		return data;
	}

	// ---- JSON of the model ----

	private static String avatarUrl(User u, String base) {
		return u.avatarFile == null ? null : base + "avatars/" + u.avatarFile;
	}

	private static Map<String, Object> userJSON(User u, String base) {
		return map("id", u.id, "nickname", u.nickname, "avatar_url", avatarUrl(u, base));
	}

	private Map<String, Object> photoJSON(Photo ph, String base) {
		List<Object> glances = new ArrayList<Object>();
		for (Map.Entry<Long, String> g : ph.glances.entrySet()) {
			glances.add(map("author", userJSON(mUsers.get(g.getKey()), base), "emoticon_name", g.getValue()));
		}
		return map(
				"photo_id", ph.id,
				"photo_url", base + "photos/" + ph.id + ".jpg",
				"author", userJSON(ph.author, base),
				"date_added", ph.dateAdded,
				"glances", glances,
				"uploading_original", ph.uploadingOriginal);
	}

	private Map<String, Object> albumSummaryJSON(Album a, User user, String base) {
		List<Object> latest = new ArrayList<Object>();
		for (int i = a.photos.size() - 1; i >= 0 && latest.size() < NUM_LATEST_PHOTOS; i--) {
			latest.add(photoJSON(a.photos.get(i), base));
		}
		Long lastAccess = a.lastAccess.get(user.id);
		int numNew = 0;
		for (Photo ph : a.photos) {
			if (ph.author != user && (lastAccess == null || ph.dateAdded > lastAccess)) {
				numNew++;
			}
		}
		return map(
				"id", a.id,
				"name", a.name,
				"creator", userJSON(a.creator, base),
				"date_updated", a.dateUpdated,
				"latest_photos", latest,
				"num_new_photos", numNew);
	}

	private Map<String, Object> albumContentsJSON(Album a, User user, String base) {
		List<Object> members = new ArrayList<Object>();
		for (Map.Entry<Long, String> m : a.memberStatus.entrySet()) {
			members.add(map("user", userJSON(mUsers.get(m.getKey()), base), "invite_status", m.getValue()));
		}
		List<Object> photos = new ArrayList<Object>();
		for (Photo ph : a.photos) {
			photos.add(photoJSON(ph, base));
		}
		return map(
				"id", a.id,
				"name", a.name,
				"creator", userJSON(a.creator, base),
				"date_updated", a.dateUpdated,
				"members", members,
				"photos", photos,
				"last_access", a.lastAccess.get(user.id));
	}
}
