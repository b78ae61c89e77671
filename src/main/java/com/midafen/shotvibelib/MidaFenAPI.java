/*
 * Builds JSON requests for the registration, album, photo and user endpoints, sends them through
 * an HTTPLib and turns the responses into AlbumSummary, AlbumContents, AlbumUser and similar
 * values. Every request passes through send or putFile, which prefix the static base URL and add
 * the token header, then hand the response to checkResponse; that either records success with the
 * NetworkStatusManager or throws a logged APIException. JSON failures while parsing become
 * APIExceptions through badResponse, so callers see one checked exception type. Registration calls
 * are static because they run before any AuthData exists, and they log to the statically set
 * manager.
 */
package com.midafen.shotvibelib;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Client of the MidaFen API server. Every call blocks, so call it off the
 * main thread. Every request is logged to the NetworkStatusManager.
 */
public class MidaFenAPI {
	private static final String TAG = "MidaFenAPI";

	/**
	 * Negative, so it never equals a real HTTP status and every error status throws.
	 */
	private static final int NO_ALLOWED_ERROR = -1;

	/**
	 * volatile so a URL set on one thread is seen by request threads; it is read once per request
	 * when the URL is built.
	 */
	private static volatile String sBaseUrl = "https://api.app.example/";
	/**
	 * Null until set; log skips recording while it is null.
	 */
	private static volatile NetworkStatusManager sNetworkStatusManager = null;

	/*
	 * The server's base URL, ending with '/'; used by every call, static ones included
	 */
	public static void setBaseUrl(String baseUrl) {
		// Appends the slash only when absent, so the relative paths below, which never start with
		// '/', join with exactly one separator.
		sBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	/*
	 * Where the static calls (registration) log their requests
	 */
	public static void setNetworkStatusManager(NetworkStatusManager networkStatusManager) {
		sNetworkStatusManager = networkStatusManager;
	}

	private final HTTPLib mHttpLib;
	private final NetworkStatusManager mNetworkStatusManager;
	/**
	 * When null, makeHeaders sends no Authorization header.
	 */
	private final AuthData mAuthData;

	public MidaFenAPI(HTTPLib httpLib, NetworkStatusManager networkStatusManager, AuthData authData) {
		mHttpLib = httpLib;
		mNetworkStatusManager = networkStatusManager;
		mAuthData = authData;
	}

	public AuthData getAuthData() {
		return mAuthData;
	}

	// ---- Registration ----

	/*
	 * What confirmSMSCode needs: the server's confirmation key and the
	 * ISO country the number was entered with
	 */
	public static class SMSConfirmationToken {
		private final String mConfirmationKey;
		private final String mDefaultCountry;

		/**
		 * Private, so tokens come only from authorizePhoneNumber or Deserialize.
		 */
		private SMSConfirmationToken(String confirmationKey, String defaultCountry) {
			mConfirmationKey = confirmationKey;
			mDefaultCountry = defaultCountry;
		}

		/**
		 * Deserialize reads back exactly this two-field JSON object.
		 */
		public String serialize() {
			JSONObject obj = new JSONObject();
			obj.put("confirmation_key", mConfirmationKey);
			obj.put("default_country", mDefaultCountry);
			return obj.toString();
		}

		/**
		 * Non-JSON, null or missing fields all surface as an unchecked IllegalArgumentException
		 * rather than JSONException.
		 */
		public static SMSConfirmationToken Deserialize(String s) {
			try {
				JSONObject obj = JSONObject.Parse(s);
				return new SMSConfirmationToken(obj.getString("confirmation_key"), obj.getString("default_country"));
			} catch (JSONException e) {
				throw new IllegalArgumentException("Invalid SMSConfirmationToken: " + s, e);
			}
		}
	}

	/*
	 * Asks the server to send an SMS code to the number. Returns null if the
	 * server rejects the number as invalid.
	 */
	public static SMSConfirmationToken authorizePhoneNumber(HTTPLib httpLib, String phoneNumber, String defaultCountry, String deviceDescription, String customPayload) throws APIException {
		JSONObject body = new JSONObject();
		body.put("phone_number", phoneNumber);
		body.put("default_country", defaultCountry);
		body.put("device_description", deviceDescription);
		body.put("custom_payload", customPayload);

		// No AuthData, so no Authorization header is sent; 400 is let through so an invalid number
		// can be told apart from other failures, which still throw. A null customPayload is sent
		// as JSON null.
		HTTPResponse response = send(httpLib, sNetworkStatusManager, null, "POST", "auth/authorize_phone/", body, 400);
		if (response.getStatusCode() == 400) {
			return null;
		}

		JSONObject result = jsonBody(response);
		try {
			// The server returns only the key; the country is taken from the argument so
			// confirmSMSCode can put it into AuthData.
			return new SMSConfirmationToken(result.getString("confirmation_key"), defaultCountry);
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	/*
	 * Returns null if the code is wrong
	 */
	public static AuthData confirmSMSCode(HTTPLib httpLib, SMSConfirmationToken token, String smsCode) throws APIException {
		JSONObject body = new JSONObject();
		body.put("code", smsCode);

		// The confirmation key is part of the path; 403 is let through as the wrong-code answer,
		// and any other error status throws.
		HTTPResponse response = send(httpLib, sNetworkStatusManager, null, "POST", "auth/confirm/" + token.mConfirmationKey + "/", body, 403);
		if (response.getStatusCode() == 403) {
			return null;
		}

		JSONObject result = jsonBody(response);
		try {
			// The default country comes from the token, not from the response.
			return new AuthData(result.getLong("user_id"), result.getString("auth_token"), token.mDefaultCountry);
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	// ---- Albums ----

	/*
	 * Album summaries, most recently updated first
	 */
	public ArrayList<AlbumSummary> getAlbums() throws APIException {
		HTTPResponse response = request("GET", "albums/", null);
		try {
			// The body is a top-level array, so jsonBody is not used; a body that is not an array,
			// or any malformed summary, fails the whole call.
			JSONArray albums = response.bodyAsJSONArray();
			ArrayList<AlbumSummary> result = new ArrayList<AlbumSummary>(albums.length());
			for (int i = 0; i < albums.length(); i++) {
				result.add(parseAlbumSummary(albums.getJSONObject(i)));
			}
			return result;
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	public AlbumContents getAlbumContents(long albumId) throws APIException {
		HTTPResponse response = request("GET", "albums/" + albumId + "/", null);
		// parseAlbumContents handles its own JSON errors, so no try is needed here.
		return parseAlbumContents(response);
	}

	public AlbumContents createNewBlankAlbum(String name) throws APIException {
		JSONObject body = new JSONObject();
		body.put("name", name);

		// The response is parsed as full album contents, so the caller gets the new album's id
		// from it.
		HTTPResponse response = request("POST", "albums/", body);
		return parseAlbumContents(response);
	}

	/*
	 * Returns false if the server refuses (only the creator may rename)
	 */
	public boolean albumChangeName(long albumId, String newName) throws APIException {
		JSONObject body = new JSONObject();
		body.put("name", newName);

		// Calls send directly instead of request so that 403 can be let through; every other error
		// status still throws.
		HTTPResponse response = send(mHttpLib, mNetworkStatusManager, mAuthData, "PUT", "albums/" + albumId + "/name/", body, 403);
		// Only success statuses and 403 reach this line, and only 403 gives false.
		return response.getStatusCode() != 403;
	}

	public static class MemberAddRequest {
		private final String mFullName;
		private final String mPhoneNumber;

		public MemberAddRequest(String fullName, String phoneNumber) {
			mFullName = fullName;
			mPhoneNumber = phoneNumber;
		}

		public String getFullName() {
			return mFullName;
		}

		public String getPhoneNumber() {
			return mPhoneNumber;
		}
	}

	/**
	 * Holds the caller's own request object, so failures can be matched against the list that was
	 * passed in.
	 */
	public static class MemberAddFailure {
		private final MemberAddRequest mMemberAddRequest;

		public MemberAddFailure(MemberAddRequest memberAddRequest) {
			mMemberAddRequest = memberAddRequest;
		}

		public MemberAddRequest getMemberAddRequest() {
			return mMemberAddRequest;
		}
	}

	/*
	 * defaultCountry (ISO code) completes numbers given without a country
	 * code. Returns the requests the server could not add.
	 */
	public ArrayList<MemberAddFailure> albumAddMembers(long albumId, List<MemberAddRequest> requests, String defaultCountry) throws APIException {
		JSONArray members = new JSONArray();
		// Request order matters: the server's failures are indexes into this list.
		for (MemberAddRequest r : requests) {
			JSONObject member = new JSONObject();
			member.put("name", r.getFullName());
			member.put("phone", r.getPhoneNumber());
			members.put(member);
		}
		JSONObject body = new JSONObject();
		body.put("members", members);
		body.put("default_country", defaultCountry);

		HTTPResponse response = request("POST", "albums/" + albumId + "/members/", body);
		try {
			// Indexes into the request list
			JSONArray failures = jsonBody(response).getJSONArray("failures");
			ArrayList<MemberAddFailure> result = new ArrayList<MemberAddFailure>();
			for (int i = 0; i < failures.length(); i++) {
				// Each index picks the request at that position: failures [2] with three requests
				// returns only the third. Indexes arrive as JSON numbers and are narrowed to int.
				result.add(new MemberAddFailure(requests.get((int) failures.getLong(i))));
			}
			return result;
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	public void leaveAlbum(long albumId) throws APIException {
		// Sends an empty JSON object, so the request carries a body and a JSON Content-Type.
		request("POST", "albums/" + albumId + "/leave/", new JSONObject());
	}

	/*
	 * Tells the server when the user last looked at the album
	 */
	public void markAlbumAsViewed(long albumId, DateTime lastAccess) throws APIException {
		JSONObject body = new JSONObject();
		// The raw microsecond value of the DateTime is sent as is.
		body.put("timestamp", lastAccess.getTimeStamp());

		request("POST", "albums/" + albumId + "/view/", body);
	}

	/*
	 * Adds uploaded photos to the album; returns the new contents
	 */
	public AlbumContents albumAddPhotos(long albumId, List<String> photoIds) throws APIException {
		JSONArray ids = new JSONArray();
		for (String id : photoIds) {
			ids.put(id);
		}
		JSONObject body = new JSONObject();
		body.put("photo_ids", ids);

		HTTPResponse response = request("POST", "albums/" + albumId + "/photos/", body);
		return parseAlbumContents(response);
	}

	// ---- Photos ----

	public void deletePhotos(List<String> photoIds) throws APIException {
		JSONArray ids = new JSONArray();
		for (String id : photoIds) {
			ids.put(id);
		}
		JSONObject body = new JSONObject();
		body.put("photo_ids", ids);

		// The response body is ignored; only the status is checked.
		request("POST", "photos/delete/", body);
	}

	/*
	 * Sets this user's emoticon on the photo (one per user)
	 */
	public void glancePhoto(String photoId, String emoticonName) throws APIException {
		JSONObject body = new JSONObject();
		body.put("emoticon_name", emoticonName);

		request("PUT", "photos/" + photoId + "/glance/", body);
	}

	/*
	 * Reserves ids for photos about to be uploaded
	 */
	public ArrayList<String> reservePhotoIds(int count) throws APIException {
		JSONObject body = new JSONObject();
		// The result's length comes from the response's photo_ids array, not from count.
		body.put("count", count);

		HTTPResponse response = request("POST", "photos/upload_request/", body);
		try {
			JSONArray ids = jsonBody(response).getJSONArray("photo_ids");
			ArrayList<String> result = new ArrayList<String>(ids.length());
			for (int i = 0; i < ids.length(); i++) {
				result.add(ids.getString(i));
			}
			return result;
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	/*
	 * Uploads the photo's image. With originalFollows the server reports
	 * the photo as uploading its original until uploadPhotoOriginal is done.
	 */
	public void uploadPhoto(String photoId, String filePath, boolean originalFollows, HTTPLib.ProgressListener listener) throws APIException {
		// The flag travels as a query parameter spelled true or false; putFile streams the file
		// with a JPEG content type.
		putFile("photos/" + photoId + "/upload/?original_follows=" + (originalFollows ? "true" : "false"), filePath, listener);
	}

	public void uploadPhotoOriginal(String photoId, String filePath, HTTPLib.ProgressListener listener) throws APIException {
		// Same upload path as uploadPhoto, to the original endpoint and without the flag.
		putFile("photos/" + photoId + "/original/", filePath, listener);
	}

	// ---- Users ----

	public AlbumUser getUserProfile(long userId) throws APIException {
		HTTPResponse response = request("GET", "users/" + userId + "/", null);
		try {
			// parseUser treats a missing or null avatar_url as no avatar.
			return parseUser(jsonBody(response));
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	public void setUserNickname(long userId, String nickname) throws APIException {
		JSONObject body = new JSONObject();
		body.put("nickname", nickname);

		request("PUT", "users/" + userId + "/nickname/", body);
	}

	/*
	 * Returns the new avatar URL
	 */
	public String uploadUserAvatar(long userId, String filePath) throws APIException {
		// No progress listener is passed, and the avatar is also sent as image/jpeg.
		HTTPResponse response = putFile("users/" + userId + "/avatar/", filePath, null);
		try {
			return jsonBody(response).getString("avatar_url");
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	/*
	 * Asks which of the phone numbers belong to users. The result has one
	 * entry per contact, in the same order, none of them loading.
	 */
	public ArrayList<PhoneContactDisplayData> getPhoneContactsDetails(List<PhoneContact> contacts, String defaultCountry) throws APIException {
		JSONArray numbers = new JSONArray();
		for (PhoneContact c : contacts) {
			JSONObject number = new JSONObject();
			number.put("name", c.getFullName());
			number.put("phone", c.getPhoneNumber());
			numbers.put(number);
		}
		JSONObject body = new JSONObject();
		body.put("default_country", defaultCountry);
		body.put("numbers", numbers);

		HTTPResponse response = request("POST", "query_phone_numbers/", body);
		try {
			JSONArray results = jsonBody(response).getJSONArray("results");
			ArrayList<PhoneContactDisplayData> list = new ArrayList<PhoneContactDisplayData>(contacts.size());
			// Loops over the contacts, not the results, so results must have at least as many
			// entries; a shorter array throws JSONException, which becomes an APIException.
			for (int i = 0; i < contacts.size(); i++) {
				JSONObject r = results.getJSONObject(i);
				// A missing or null user_id means the number belongs to no user; false is the
				// loading flag.
				Long userId = r.isNull("user_id") ? null : Long.valueOf(r.getLong("user_id"));
				String avatarUrl = r.isNull("avatar_url") ? null : r.getString("avatar_url");
				list.add(new PhoneContactDisplayData(contacts.get(i), false, userId, avatarUrl));
			}
			return list;
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	public void registerDevicePush(String registrationId) throws APIException {
		JSONObject body = new JSONObject();
		body.put("registration_id", registrationId);
		// The platform value is always "android".
		body.put("app", "android");

		request("POST", "register_device_push/", body);
	}

	// ---- Parsing ----

	private static DateTime parseDate(JSONObject obj, String name) throws JSONException {
		// A missing key and an explicit null both give null, so optional dates such as last_access
		// need not be present.
		if (!obj.has(name) || obj.isNull(name)) {
			return null;
		}
		return new DateTime(obj.getLong(name));
	}

	private static AlbumUser parseUser(JSONObject obj) throws JSONException {
		// avatar_url may be missing or null; id and nickname must be present, or JSONException
		// propagates.
		String avatarUrl = obj.isNull("avatar_url") ? null : obj.getString("avatar_url");
		return new AlbumUser(obj.getLong("id"), obj.getString("nickname"), avatarUrl);
	}

	private static AlbumMember.InviteStatus parseInviteStatus(JSONObject obj) throws JSONException {
		if (!obj.has("invite_status") || obj.isNull("invite_status")) {
			return null;
		}
		String s = obj.getString("invite_status");
		if (s.equals("joined")) {
			return AlbumMember.InviteStatus.JOINED;
		} else if (s.equals("sms_sent")) {
			return AlbumMember.InviteStatus.SMS_SENT;
		} else if (s.equals("invitation_viewed")) {
			return AlbumMember.InviteStatus.INVITATION_VIEWED;
		} else {
			// An unknown value is logged and treated as no status, so a new server value does not
			// fail the whole album.
			Log.w(TAG, "Unknown invite status: " + s);
			return null;
		}
	}

	private static AlbumPhoto parsePhoto(JSONObject obj) throws JSONException {
		JSONArray glancesJSON = obj.getJSONArray("glances");
		ArrayList<AlbumPhotoGlance> glances = new ArrayList<AlbumPhotoGlance>();
		for (int i = 0; i < glancesJSON.length(); i++) {
			JSONObject g = glancesJSON.getJSONObject(i);
			// Glance authors are full user objects, parsed the same way as photo authors.
			glances.add(new AlbumPhotoGlance(parseUser(g.getJSONObject("author")), g.getString("emoticon_name")));
		}
		AlbumServerPhoto serverPhoto = new AlbumServerPhoto(
				obj.getString("photo_id"),
				obj.getString("photo_url"),
				parseUser(obj.getJSONObject("author")),
				parseDate(obj, "date_added"),
				glances,
				obj.getBoolean("uploading_original"));
		// Server photos are wrapped in AlbumPhoto, the type the album lists hold.
		return new AlbumPhoto(serverPhoto);
	}

	private static ArrayList<AlbumPhoto> parsePhotos(JSONArray photosJSON) throws JSONException {
		ArrayList<AlbumPhoto> photos = new ArrayList<AlbumPhoto>(photosJSON.length());
		for (int i = 0; i < photosJSON.length(); i++) {
			photos.add(parsePhoto(photosJSON.getJSONObject(i)));
		}
		return photos;
	}

	private static AlbumSummary parseAlbumSummary(JSONObject obj) throws JSONException {
		// latest_photos goes through the same photo parser, so each entry needs glances and
		// uploading_original as well.
		return new AlbumSummary(
				obj.getLong("id"),
				obj.getString("name"),
				parseUser(obj.getJSONObject("creator")),
				parseDate(obj, "date_updated"),
				parsePhotos(obj.getJSONArray("latest_photos")),
				obj.getInt("num_new_photos"));
	}

	/**
	 * Takes the response so the fetch, create and add-photos calls can share it; a JSONException
	 * anywhere in members, photos or dates becomes badResponse.
	 */
	private static AlbumContents parseAlbumContents(HTTPResponse response) throws APIException {
		try {
			JSONObject obj = jsonBody(response);

			JSONArray membersJSON = obj.getJSONArray("members");
			ArrayList<AlbumMember> members = new ArrayList<AlbumMember>(membersJSON.length());
			for (int i = 0; i < membersJSON.length(); i++) {
				JSONObject m = membersJSON.getJSONObject(i);
				members.add(new AlbumMember(parseUser(m.getJSONObject("user")), parseInviteStatus(m)));
			}

			return new AlbumContents(
					obj.getLong("id"),
					obj.getString("name"),
					parseUser(obj.getJSONObject("creator")),
					parseDate(obj, "date_updated"),
					parsePhotos(obj.getJSONArray("photos")),
					members,
					parseDate(obj, "last_access"));
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	// ---- Requests ----

	private HTTPResponse request(String method, String path, JSONObject body) throws APIException {
		// Authenticated request that treats every error status as a failure.
		return send(mHttpLib, mNetworkStatusManager, mAuthData, method, path, body, NO_ALLOWED_ERROR);
	}

	/**
	 * Builds a new mutable map on each call, so send can add Content-Type to it; with AuthData the
	 * header value is "Token " followed by the token.
	 */
	private static Map<String, String> makeHeaders(AuthData authData) {
		Map<String, String> headers = new HashMap<String, String>();
		if (authData != null) {
			headers.put("Authorization", "Token " + authData.getAuthToken());
		}
		return headers;
	}

	/*
	 * Sends a JSON request. An error status equal to allowedErrorStatus is
	 * returned to the caller, any other becomes an APIException.
	 */
	private static HTTPResponse send(HTTPLib httpLib, NetworkStatusManager networkStatusManager, AuthData authData, String method, String path, JSONObject body, int allowedErrorStatus) throws APIException {
		String url = sBaseUrl + path;
		// The JSON text is built once and reused both for the request and for error reports.
		String bodyString = body == null ? null : body.toString();

		Map<String, String> headers = makeHeaders(authData);
		// Content-Type is set only with a body, so GETs send none.
		if (body != null) {
			headers.put("Content-Type", "application/json");
		}

		HTTPResponse response;
		try {
			response = httpLib.sendRequest(method, url, headers, bodyString);
		} catch (HTTPException e) {
			// Connection failures never reach checkResponse; they become status-0 APIExceptions
			// that are logged before they are thrown.
			throw logged(networkStatusManager, networkError(method, url, bodyString, e));
		}
		return checkResponse(networkStatusManager, response, bodyString, allowedErrorStatus);
	}

	private HTTPResponse putFile(String path, String filePath, HTTPLib.ProgressListener listener) throws APIException {
		String url = sBaseUrl + path;
		// Logs and exceptions get only this description with the path, never the file bytes.
		String bodyDescription = "<file " + filePath + ">";

		HTTPResponse response;
		try {
			// Always sent as image/jpeg, whatever the file.
			response = mHttpLib.putFile(url, makeHeaders(mAuthData), filePath, "image/jpeg", listener);
		} catch (HTTPException e) {
			throw logged(mNetworkStatusManager, networkError("PUT", url, bodyDescription, e));
		}
		return checkResponse(mNetworkStatusManager, response, bodyDescription, NO_ALLOWED_ERROR);
	}

	private static HTTPResponse checkResponse(NetworkStatusManager networkStatusManager, HTTPResponse response, String requestBody, int allowedErrorStatus) throws APIException {
		int status = response.getStatusCode();
		// An error status equal to allowedErrorStatus is treated as success here and recorded as
		// such.
		if (response.isError() && status != allowedErrorStatus) {
			String responseBody = response.bodyAsUTF8String();
			String message = "The server returned an error (HTTP " + status + ")";
			try {
				// A JSON body with a detail field replaces the generic message: status 404 with
				// {"detail":"Not found."} gives "Not found. (HTTP 404)".
				JSONObject errorJSON = JSONObject.Parse(responseBody);
				if (errorJSON.has("detail")) {
					message = errorJSON.getString("detail") + " (HTTP " + status + ")";
				}
			} catch (JSONException e) {
				// Not a JSON error body; keep the plain message
			}
			// The exception keeps the method and URL from the response, the request body text or
			// description, and the response body.
			throw logged(networkStatusManager, new APIException(message, status, response.getMethod(), response.getUrl(), requestBody, responseBody, null));
		}
		// A null error records a successful request with the manager.
		log(networkStatusManager, null);
		return response;
	}

	private static APIException networkError(String method, String url, String requestBody, HTTPException e) {
		// Status 0 marks that no response was received.
		return new APIException("Could not connect to the server: " + e.getMessage(), 0, method, url, requestBody, null, e);
	}

	private static APIException badResponse(HTTPResponse response, JSONException e) {
		// The request body is passed as null; the response body is kept in the exception.
		return new APIException("The server sent an unexpected response", response.getStatusCode(), response.getMethod(), response.getUrl(), null, response.bodyAsUTF8String(), e);
	}

	/**
	 * For object-shaped responses; a body that is not a JSON object becomes badResponse.
	 */
	private static JSONObject jsonBody(HTTPResponse response) throws APIException {
		try {
			return response.bodyAsJSONObject();
		} catch (JSONException e) {
			throw badResponse(response, e);
		}
	}

	/**
	 * Returns the exception so callers can write throw logged(...); it both prints a warning and
	 * records the failure.
	 */
	private static APIException logged(NetworkStatusManager networkStatusManager, APIException e) {
		Log.w(TAG, e.getTechnicalMessage());
		log(networkStatusManager, e);
		return e;
	}

	/**
	 * With a null manager nothing is recorded, as for registration calls made before
	 * setNetworkStatusManager.
	 */
	private static void log(NetworkStatusManager networkStatusManager, APIException error) {
		if (networkStatusManager != null) {
			networkStatusManager.logRequest(error);
		}
	}
}
