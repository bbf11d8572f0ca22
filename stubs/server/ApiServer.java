/*
 * Answers the app's HTTP API from in-memory tables that each start rebuilds empty and that only
 * requests fill, plus fixed lists from data.json. handle sends every exchange to upload, to the
 * uploads map, or to api, which dispatches on the rquest field and builds its answers through
 * find, row and the out family. Rows in every table and upload names draw on one counter, so ids
 * rise in creation order across tables; newest, the timeline and daysLeft's choice of the latest
 * payment all rest on that order.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A replacement for the app's server, for tests and local runs. It answers
 * api/api.php?rquest=<function> for each function the app reaches through Api, the upload
 * uploadify.php (multipart, part Filedata; answers the stored name) and GET /uploads/<name>.
 * Everything the app sends is kept in memory and every answer is computed from it; the skill
 * list, products, tutorial texts and cost codes come from data.json beside this class.
 * A member's subscription runs until the end date of his latest paid addBillingHistory; without
 * one (a new member) or past it, the reads whose tasks handle RestrictedException answer
 * restricted. Listens on 127.0.0.1; main takes the port from -Dapi.port (default 8080).
 */
public class ApiServer implements HttpHandler {
	static final String[] USER = { "user_id", "first_name", "middle_name", "last_name", "email",
			"profile_pic", "work_number", "cell_number", "fax_number" };
	static final String[] PROFILE = { "first_name", "middle_name", "last_name", "username",
			"email", "password", "fbid", "zip", "city", "state", "business_name", "work_number",
			"cell_number", "home_number", "fax_number", "website", "license_number", "profile_pic",
			"google_play_id", "bill_to_name_on_card", "cc_num", "bill_to_zip", "security_code",
			"expiration" };
	static final String[] BILLING = { "user_id", "bill_to_name_on_card", "cc_num", "bill_to_zip",
			"expiration" };
	static final String[] SITE = { "name", "address", "city", "state", "zip", "lat", "lng",
			"access_notes", "project_details", "project_type", "check_in_boundary",
			"check_out_boundary" };
	static final List<String> GATED = Arrays.asList("getLocationsByUser",
			"getLocationByNameORAddressORCity", "getTimeline", "getTimelineForLocation",
			"getFavorites", "getGlobalSchedule");
	/** Comment kinds: function part, stored parent type, parent key, answer key. */
	static final String[][] COMMENTS = { { "CheckIn", "checkin", "check_in_id", "check_in_comment" },
			{ "Alert", "task", "alert_id", "alert_comment_id" },
			{ "Task", "task", "task_id", "task_comment_id" },
			{ "Picture", "photo", "photo_id", "picture_comment_id" } };

	/** Functions that a test makes fail; they answer an error. */
	public static final Set<String> FAILING = new HashSet<String>();

	private static HttpServer http;
	private static JSONObject data;
	private static Map<String, Map<String, JSONObject>> db;
	private static Map<String, byte[]> uploads;
	/**
	 * Shared by every table and by upload names; start does not reset it, so ids keep rising
	 * across restarts within one JVM.
	 */
	private static int seq;

	public static void main(String[] args) throws Exception {
		System.out.println("listening on port " + start(Integer.getInteger("api.port", 8080)));
	}

	/**
	 * Starts with an empty store; port 0 picks a free port. Returns the port.
	 */
	public static int start(int port) throws Exception {
		// data.json is read relative to this class's package on the classpath; every start drops
		// earlier rows and uploads.
		data = new JSONObject(IOUtils.toString(ApiServer.class.getResourceAsStream("data.json"), "UTF-8"));
		db = new HashMap<String, Map<String, JSONObject>>();
		uploads = new HashMap<String, byte[]>();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new ApiServer());
		http.start();
		return http.getAddress().getPort();
	}

	public static void stop() {
		http.stop(0);
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = IOUtils.toByteArray(ex.getRequestBody());
		String type = "application/json; charset=utf-8";
		byte[] out;
		int status = 200;
		try {
			if (path.endsWith("/uploadify.php")) {
				out = upload(ex.getRequestHeaders().getFirst("Content-Type"), body).getBytes("UTF-8");
				type = "text/plain";
			} else if (path.startsWith("/uploads/")) {
				String name = path.substring(9);
				out = uploads.get(name);
				type = URLConnection.guessContentTypeFromName(name);
				if (out == null) {
					out = new byte[0];
					status = 404;
				}
			} else {
				String s = new String(body, "UTF-8").trim();
				JSONObject b = s.length() == 0 ? new JSONObject() : new JSONObject(s);
				String q = ex.getRequestURI().getRawQuery();
				// Query parameters fill only keys the JSON body lacks, so a body value wins over
				// the same key in the URL.
				for (String kv : q == null ? new String[0] : q.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0 && !b.has(kv.substring(0, i)))
						b.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
				}
				out = String.valueOf(api(b.optString("rquest"), b)).getBytes("UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (path.endsWith("/uploadify.php"))
				status = 500;
			out = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes("UTF-8");
		}
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		// Failures from api still answer 200 with an error object; only uploads answer 500, and an
		// empty body is sent with length -1.
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/**
	 * Keeps the part named Filedata under a new name that keeps the file's extension.
	 */
	static String upload(String contentType, byte[] body) throws Exception {
		String all = new String(body, "ISO-8859-1");
		// Parts are found by plain text search in the ISO-8859-1 view of the body, which maps each
		// byte to one char so the file bytes survive the round trip; a body without a Filedata
		// part throws, which answers 500.
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		int part = all.indexOf("name=\"Filedata\"");
		int start = all.indexOf("\r\n\r\n", part) + 4;
		String head = all.substring(part, start);
		int dot = head.lastIndexOf('.', head.indexOf("\"", head.indexOf("filename=\"") + 10));
		// For filename "a.b.jpg" the stored name is the current millis, an underscore, the next
		// counter value and ".jpg"; with no dot after filename=" there is no extension.
		String name = System.currentTimeMillis() + "_" + (++seq)
				+ (dot > head.indexOf("filename=\"") ? head.substring(dot, head.indexOf("\"", dot)) : "");
		uploads.put(name, all.substring(start, all.indexOf("\r\n" + boundary, start)).getBytes("ISO-8859-1"));
		return name;
	}

	static Object api(String fn, JSONObject b) throws Exception {
		String id = b.optString("id");
		String me = b.optString("user_id");
		JSONObject r;
		JSONArray a = new JSONArray();
		if (FAILING.contains(fn))
			return error("server failure");
		// For most gated reads the member is the id field; a gated read answers restricted when
		// that member has no paid addBillingHistory row ending in the future.
		if (GATED.contains(fn)) {
			String member = id;
			// no member is sent here: the subscription of the site's creator counts
			if (fn.equals("getTimelineForLocation"))
				member = row("location", id) == null ? "" : row("location", id).optString("created_by_user");
			if (daysLeft(member) == 0)
				return new JSONObject().put("restricted", true).put("message", "Your subscription has expired");
		}
		for (String[] c : COMMENTS) {
			if (fn.equals("create" + c[0] + "Comment")) {
				r = add("comment", "check_in_comment_id", pick(b, "user_id", "comment"));
				r.put("type", c[1]).put("parent_id", b.optString(c[2])).put("date_posted", now());
				return new JSONObject().put(c[3], r.get("check_in_comment_id"));
			}
			if (fn.equals("getCommentsFor" + c[0]))
				return list("comment", find("comment", "type", c[1], "parent_id", id));
		}
		switch (fn) {
		// accounts and billing
		case "getMemberLogin":
			for (JSONObject u : t("user").values())
				if ((b.optString("username").equalsIgnoreCase(u.optString("email")) || b.optString("username")
						.equalsIgnoreCase(u.optString("username"))) && b.optString("password").equals(u.optString("password")))
					return member(u);
			return error("invalid login");
		case "getMemberByFacebook":
			r = first("user", "fbid", b.optString("fb_id"));
			return r == null ? error("not found") : member(r);
		case "createMember":
			if (first("user", "email", b.optString("email")) != null)
				return error("exists");
			r = add("user", "user_id", pick(b, PROFILE)).put("account_type", "Individual").put("signup_date", now());
			for (JSONObject i : new ArrayList<JSONObject>(t("invite").values()))
				if (i.optString("email", "-").equalsIgnoreCase(r.optString("email")) || i.optString("fbid", "-").equals(r.optString("fbid")))
					accept(i, r.getString("user_id"));
			return member(r);
		case "updateMember":
		case "updateMemberBilling":
			r = row("user", me);
			if (r == null)
				return error("no such member");
			for (String k : PROFILE)
				if (b.has(k))
					r.put(k, b.get(k));
			return fn.equals("updateMember") ? member(r) : pick(r, BILLING);
		case "getMember":
		case "getMemberBilling":
			r = row("user", id);
			return r == null ? error("no such member") : fn.equals("getMember") ? member(r) : pick(r, BILLING);
		case "getSponsoredUsers":
			return list("user", find("user", "sponsor_id", id));
		case "getAccountStatus":
			return new JSONObject().put("days_left", String.valueOf(daysLeft(id)));
		case "getProducts":
			return data.getJSONArray("products");
		case "addBillingHistory":
		case "failedPayment":
		case "cancelledSubscription":
			add("billing", "id", pick(b, "user_id", "status", "end_date", "trans_id", "amount", "receipt")).put("kind", fn);
			return ok();
		// skills
		case "getAllSkills":
			return data.getJSONArray("skills");
		case "getSkillsByUser":
			return skills(id);
		case "addUserSkill":
			if (find("user_skill", "user_id", me, "skill_id", b.optString("skill_id")).isEmpty())
				add("user_skill", "id", pick(b, "user_id", "skill_id"));
			return ok();
		case "removeUserSkill":
			delete("user_skill", find("user_skill", "user_id", me, "skill_id", b.optString("skill_id")));
			return ok();
		// network
		case "getFavorites":
			for (JSONObject f : find("favorite", "user_id", id))
				a.put(user(f.getString("friend_id")));
			return a;
		case "createFavorite":
			return new JSONObject().put("id", favorite(me, b.optString("friend_id")).get("id"));
		case "removeFromNetwork":
			delete("favorite", find("favorite", "user_id", me, "friend_id", b.optString("friend_id")));
			return ok();
		case "searchUsers":
			// radius is not applied: the server knows no places for zip codes
			for (JSONObject u : t("user").values()) {
				String text = (u.optString("first_name") + " " + u.optString("last_name") + " "
						+ u.optString("email") + " " + u.optString("business_name")).toLowerCase();
				if (text.contains(b.optString("search").toLowerCase())
						&& (!b.has("zip") || b.getString("zip").equals(u.optString("zip")))
						&& (!b.has("skill_id") || !find("user_skill", "user_id", u.getString("user_id"), "skill_id", b.getString("skill_id")).isEmpty()))
					a.put(user(u.getString("user_id")));
			}
			return a;
		case "getMemberSuggestions":
			List<String> seen = new ArrayList<String>(Collections.singletonList(id));
			for (JSONObject f : find("favorite", "user_id", id))
				seen.add(f.getString("friend_id"));
			for (JSONObject m : find("member", "user_id", id))
				for (JSONObject o : find("member", "location_id", m.getString("location_id")))
					if (!seen.contains(o.getString("user_id"))) {
						seen.add(o.getString("user_id"));
						a.put(user(o.getString("user_id")));
					}
			return a;
		case "inviteMemberToLocation":
		case "inviteMemberFBToLocation":
			r = add("invite", "id", pick(b, "user_id", "email", "fbid", "location_id", "network_id"));
			JSONObject u = b.has("email") ? first("user", "email", b.getString("email")) : first("user", "fbid", b.optString("fbid"));
			if (u != null)
				accept(r, u.getString("user_id"));
			return ok();
		// sites and their members
		case "getLocationsByUser":
		case "getLocationByNameORAddressORCity":
			for (JSONObject m : find("member", "user_id", id)) {
				r = row("location", m.getString("location_id"));
				String text = (r.optString("name") + " " + r.optString("address") + " " + r.optString("city")).toLowerCase();
				if (text.contains(b.optString("search").toLowerCase()))
					a.put(location(r));
			}
			return a;
		case "getLocation":
			r = row("location", id);
			return r == null ? error("no such site") : location(r);
		case "createLocation":
			r = add("location", "location_id", pick(b, SITE)).put("created_by_user", b.optString("created_by_user")).put("created_date", now());
			if (!r.has("check_in_boundary"))
				r.put("check_in_boundary", "200").put("check_out_boundary", "500");
			join(r.getString("location_id"), r.getString("created_by_user"), r.getString("created_by_user"));
			return new JSONObject().put("location_id", r.get("location_id"));
		case "updateLocation":
			r = row("location", b.optString("location_id"));
			for (String k : SITE)
				if (b.has(k))
					r.put(k, b.get(k));
			return new JSONObject().put("location_id", r.get("location_id"));
		case "createPrivateLocation":
			r = add("location", "location_id", pick(row("location", b.optString("location_id")), SITE));
			r.put("created_by_user", b.optString("added_by")).put("created_date", now()).put("parent_location_id", b.optString("location_id"));
			join(r.getString("location_id"), b.optString("added_by"), b.optString("added_by"));
			join(r.getString("location_id"), me, b.optString("added_by"));
			return new JSONObject().put("location_id", r.get("location_id"));
		case "addMemberToLocation":
			return new JSONObject().put("id", join(b.optString("location_id"), b.optString("member_id"), b.optString("added_by")).get("id"));
		case "removeFromLocation":
			delete("member", find("member", "user_id", me, "location_id", b.optString("location_id")));
			return ok();
		case "getMembersByLocation":
			for (JSONObject m : find("member", "location_id", id)) {
				r = user(m.getString("user_id"));
				List<JSONObject> in = find("checkin", "user_id", m.getString("user_id"), "location_id", id, "discussion_only", "0");
				if (!in.isEmpty())
					r.put("latest_check_in", in.get(in.size() - 1));
				a.put(r);
			}
			return a;
		// check-ins and discussions
		case "createCheckIn":
			r = add("checkin", "check_in_id", pick(b, "location_id", "user_id", "note", "ip_address"));
			r.put("date_check_in", now()).put("discussion_only", "0");
			return new JSONObject().put("check_in_id", r.get("check_in_id")).put("cost_codes", data.getJSONArray("cost_codes"));
		case "checkOut":
			r = row("checkin", b.optString("check_in_id"));
			if (r == null)
				return error("no such check-in");
			if (!r.has("date_check_out"))
				r.put("date_check_out", now()).put("checkout_note", b.optString("note"));
			return ok().put("check_in_id", r.get("check_in_id"));
		case "updateCheckIn":
			row("checkin", b.optString("check_in_id")).put("cost_code", b.optString("cost_code"));
			return ok();
		case "getLatestCheckInForUserAndLocation":
			List<JSONObject> ins = find("checkin", "user_id", id, "location_id", b.optString("location"), "discussion_only", "0");
			return ins.isEmpty() ? error("none") : checkin(ins.get(ins.size() - 1));
		case "getCheckIns":
			return newest("checkin", find("checkin", "user_id", id, "discussion_only", "0"));
		case "createDiscussion":
			r = add("checkin", "check_in_id", pick(b, "location_id", "user_id", "note", "ip_address", "discussion_title"));
			r.put("date_check_in", now()).put("date_check_out", now()).put("discussion_only", "1");
			return new JSONObject().put("check_in_id", r.get("check_in_id"));
		case "getDiscussion":
			r = row("checkin", id);
			return r == null ? error("no such post") : checkin(r);
		case "getDiscussionsForLocation":
			return newest("checkin", find("checkin", "location_id", id, "discussion_only", "1"));
		case "tagCheckIn":
			String post = b.optString("check_in_id");
			List<JSONObject> tags = find("checkin_tag", "check_in_id", post, "member_id", b.optString("member_id"));
			r = tags.isEmpty() ? add("checkin_tag", "tagged_check_in", pick(b, "check_in_id", "member_id")) : tags.get(0);
			if (tags.isEmpty()) {
				JSONObject c = row("checkin", post);
				boolean talk = c.optString("discussion_only").equals("1");
				notify(r.getString("member_id"), c.getString("user_id"), talk ? "tagged you in a discussion" : "tagged you in a check-in",
						c.getString("location_id"), talk ? "discussion_id" : "check_in_id", post);
			}
			return new JSONObject().put("tagged_check_in", r.get("tagged_check_in"));
		case "emergencyButton":
			int sent = 0;
			String where = b.optString("lat") + ", " + b.optString("lng");
			for (JSONObject m : find("member", "user_id", me))
				for (JSONObject o : find("member", "location_id", m.getString("location_id")))
					if (!o.getString("user_id").equals(me)) {
						sent++;
						notify(o.getString("user_id"), me, "needs help at " + where, o.getString("location_id"), null, null);
					}
			return new JSONObject().put("Response", "<b>Emergency</b><br/>Your position " + where + " was sent to " + sent
					+ " people on your sites.<br/>Call 911 for immediate help.");
		// tasks, alerts and the timeline
		case "createTask":
		case "createAlert":
			r = add("task", "task_id", pick(b, "location_id", "title", "note", "alert", "user_id", "due_date", "created_by"));
			r.put("creation_date", now());
			boolean alert = fn.equals("createAlert");
			for (JSONObject m : alert ? find("member", "location_id", r.optString("location_id")) : Collections.singletonList(r))
				notify(m.optString("user_id"), r.optString("created_by"), alert ? "posted an alert" : "assigned you a task",
						r.optString("location_id"), alert ? "alert_id" : "task_id", r.getString("task_id"));
			return new JSONObject().put("task_id", r.get("task_id"));
		case "completeTask":
			r = row("task", b.optString("task_id"));
			if (!r.has("completed_by"))
				r.put("completed_by", b.optString("completed_by")).put("completed_date", now());
			return new JSONObject().put("task_id", r.get("task_id"));
		case "getTask":
			r = row("task", id);
			return r == null ? error("no such task") : task(r);
		case "getTasksforLocation":
		case "getAlertsForLocation":
			return newest("task", find("task", "location_id", id, "alert", fn.equals("getTasksforLocation") ? "0" : "1"));
		case "getAlerts":
			List<JSONObject> alerts = new ArrayList<JSONObject>();
			for (JSONObject m : find("member", "user_id", id))
				alerts.addAll(find("task", "location_id", m.getString("location_id"), "alert", "1"));
			return newest("task", alerts);
		case "getTimeline":
		case "getTimelineForLocation":
			List<String> sites = new ArrayList<String>(Collections.singletonList(id));
			if (fn.equals("getTimeline")) {
				sites.clear();
				for (JSONObject m : find("member", "user_id", id))
					sites.add(m.getString("location_id"));
			}
			// Check-ins and tasks draw ids from the one counter, so keying on the id in reverse
			// order lists both kinds newest first without collisions.
			TreeMap<Integer, JSONObject> items = new TreeMap<Integer, JSONObject>(Collections.reverseOrder());
			for (String site : sites) {
				for (JSONObject c : find("checkin", "location_id", site))
					items.put(c.getInt("check_in_id"), checkin(c));
				for (JSONObject c : find("task", "location_id", site))
					items.put(c.getInt("task_id"), task(c));
			}
			return new JSONArray(items.values());
		// pictures and folders
		case "createPicture":
			if (!uploads.containsKey(b.optString("filename")))
				return error("no such upload");
			r = add("picture", "photo_id", pick(b, "user_id", "location_id", "filename", "file_type", "check_in_id", "task_id"));
			for (Iterator<String> k = b.keys(); k.hasNext();) {
				String key = k.next();
				if (key.endsWith("_comment_id"))
					r.put("comment_id", b.get(key));
			}
			if (b.has("alert_id"))
				r.put("task_id", b.get("alert_id"));
			r.put("original_filename", r.get("filename")).put("folder_id", b.optString("folder_id", "-1")).put("date_posted", now());
			for (JSONObject m : find("member", "location_id", r.optString("location_id")))
				notify(m.getString("user_id"), me, "posted a photo", r.optString("location_id"), "photo_id", r.getString("photo_id"));
			return new JSONObject().put("photo_id", r.get("photo_id"));
		case "getPicture":
			r = row("picture", id);
			return r == null ? error("no such picture") : picture(r);
		case "getPicturesForLocation":
			return newest("picture", find("picture", "location_id", id));
		case "getPhotosForFolder":
			return newest("picture", find("picture", "location_id", b.optString("location_id"), "folder_id", b.optString("folder_id")));
		case "deletePhoto":
			delete("picture", find("picture", "photo_id", b.optString("photo_id")));
			return ok();
		case "moveToFolder":
			row("picture", b.optString("photo_id")).put("folder_id", b.optString("folder_id"));
			return ok();
		case "getFoldersForLocation":
			a.put(new JSONObject().put("folder_id", "-1").put("name", "General").put("location_id", b.optString("location_id")));
			for (JSONObject f : find("folder", "location_id", b.optString("location_id"), "hidden", "0"))
				a.put(f);
			return a;
		case "createFolder":
			r = add("folder", "folder_id", pick(b, "location_id", "name", "created_by")).put("created_date", now()).put("hidden", "0");
			return new JSONObject().put("folder_id", r.get("folder_id"));
		case "updateFolder":
			row("folder", b.optString("folder_id")).put("name", b.optString("name"));
			return ok();
		case "makeFolderHidden":
			row("folder", b.optString("folder_id")).put("hidden", "1");
			for (JSONObject p : find("picture", "folder_id", b.optString("folder_id")))
				p.put("folder_id", "-1");
			return ok();
		case "recordLike":
			String kind = b.optString("post_type").replace("alert", "task").replace("discussion", "checkin");
			List<JSONObject> likes = find("like", "post_type", kind, "post_id", b.optString("post_id"), "user_id", me);
			r = likes.isEmpty() ? add("like", "like_id", pick(b, "post_id", "user_id")).put("post_type", kind) : likes.get(0);
			r.put("like_status", b.optString("like_status"));
			return ok().put("like_id", r.get("like_id"));
		// files
		case "createFile":
		case "createFileRevision":
			boolean first = fn.equals("createFile");
			JSONObject file = first ? add("file", "file_id", pick(b, "location_id", "user_id", "title")) : row("file", b.optString("file_id"));
			if (first)
				file.put("original_filename", b.optString("title")).put("date_posted", now());
			r = add("revision", "file_revision_id", pick(b, "location_id", "user_id", "title", "filename", "file_type"));
			byte[] blob = uploads.get(b.optString("filename"));
			r.put("file_id", file.get("file_id")).put("original_filename", b.optString("title")).put("time_uploaded", now())
					.put("filesize", ((blob == null ? 0 : blob.length) + 1023) / 1024 + " KB")
					.put("revision_number", String.valueOf(find("revision", "file_id", file.getString("file_id")).size()));
			for (String k : new String[] { "filename", "file_type", "filesize", "time_uploaded" })
				file.put(k, r.get(k));
			for (JSONObject m : find("member", "location_id", file.optString("location_id")))
				notify(m.getString("user_id"), me, "posted a file", file.optString("location_id"), "file_id", file.getString("file_id"));
			return new JSONObject().put("id", first ? file.get("file_id") : r.get("file_revision_id"));
		case "getFile":
			r = row("file", id);
			return r == null ? error("no such file") : out("file", r);
		case "getFilesForLocation":
			return newest("file", find("file", "location_id", id));
		case "getFileRevisionsById":
			return newest("revision", find("revision", "file_id", id));
		// events
		case "createLocationSchedule":
		case "updateLocationSchedule":
			String[] keys = { "location_id", "user_id", "title", "note", "start_time", "end_time" };
			r = fn.startsWith("create") ? add("event", "location_schedule_id", pick(b, keys)) : row("event", b.optString("location_schedule_id"));
			for (String k : keys)
				if (b.has(k) && !k.equals("user_id"))
					r.put(k, b.get(k));
			return new JSONObject().put("location_schedule_id", r.get("location_schedule_id"));
		case "tagLocationSchedule":
			return new JSONObject().put("location_schedule_tagged_id", tag(b.optString("location_schedule_id"), b.optString("member_id")));
		case "updateTaggedLocationSchedule":
			String event = b.optString("location_schedule_id");
			List<JSONObject> old = find("event_tag", "location_schedule_id", event);
			delete("event_tag", old);
			JSONArray users = b.optJSONArray("users");
			for (int i = 0; users != null && i < users.length(); i++)
				tag(event, users.getJSONObject(i).optString("user_id"));
			return ok();
		case "getLocationScheduleById":
			r = row("location", id);
			if (r == null && row("event", id) != null)
				r = row("location", row("event", id).optString("location_id"));
			return r == null ? error("no such schedule") : schedule(r);
		case "getGlobalSchedule":
			for (JSONObject m : find("member", "user_id", id))
				a.put(schedule(row("location", m.getString("location_id"))));
			return a;
		// notifications and tutorials
		case "getNotifications":
			return newest("notification", find("notification", "user_id", id));
		case "getTutorialByTitle":
			JSONObject texts = data.getJSONObject("tutorials");
			for (Iterator<String> k = texts.keys(); k.hasNext();) {
				String title = k.next();
				if (title.equalsIgnoreCase(b.optString("title")))
					return new JSONObject().put("tutorial_text", texts.get(title));
			}
			return error("no such tutorial");
		}
		return error("unknown function " + fn);
	}

	// the store: one map of rows by id a table, ids from one counter in creation order

	static Map<String, JSONObject> t(String table) {
		if (!db.containsKey(table))
			db.put(table, new LinkedHashMap<String, JSONObject>());
		return db.get(table);
	}

	static JSONObject add(String table, String idKey, JSONObject row) throws Exception {
		// The row passed in is stored itself, not copied, so later puts on the returned object
		// change the table.
		row.put(idKey, String.valueOf(++seq));
		t(table).put(row.getString(idKey), row);
		return row;
	}

	static JSONObject row(String table, String id) {
		return t(table).get(id);
	}

	/**
	 * Rows whose keys hold the given values, as key, value pairs, oldest first.
	 */
	static List<JSONObject> find(String table, String... pairs) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		rows: for (JSONObject r : t(table).values()) {
			for (int i = 0; i < pairs.length; i += 2)
				if (!pairs[i + 1].equals(r.optString(pairs[i])))
					continue rows;
			found.add(r);
		}
		return found;
	}

	static JSONObject first(String table, String key, String value) {
		List<JSONObject> found = find(table, key, value);
		// An empty value never matches, so a blank email or fbid lookup finds nothing even when
		// rows lack that key.
		return found.isEmpty() || value.length() == 0 ? null : found.get(0);
	}

	static void delete(String table, List<JSONObject> rows) {
		t(table).values().removeAll(rows);
	}

	static JSONObject pick(JSONObject from, String... keys) throws Exception {
		return new JSONObject(from, keys);
	}

	static JSONObject copy(JSONObject from) throws Exception {
		return new JSONObject(from.toString());
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static JSONObject ok() throws Exception {
		return new JSONObject().put("Response", true);
	}

	static JSONObject error(String message) throws Exception {
		return new JSONObject().put("error", message);
	}

	/**
	 * Whole days until the end date of the member's latest paid billing, 0 when none or passed.
	 */
	static int daysLeft(String userId) throws Exception {
		long end = 0;
		for (JSONObject p : find("billing", "user_id", userId, "kind", "addBillingHistory", "status", "paid"))
			end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.getString("end_date")).getTime();
		// The last paid row in creation order wins, even if an older one ends later. Adding a day
		// less one millisecond rounds up: 36 hours left gives (129600000 + 86399999) / 86400000 =
		// 2, and any past end gives 0.
		return (int) Math.max(0, (end - System.currentTimeMillis() + 86399999L) / 86400000L);
	}

	static JSONObject join(String site, String userId, String by) throws Exception {
		List<JSONObject> found = find("member", "location_id", site, "user_id", userId);
		if (!found.isEmpty())
			return found.get(0);
		if (!userId.equals(by))
			notify(userId, by, "added you to the site", site, "location_id", site);
		return add("member", "id", new JSONObject().put("location_id", site).put("user_id", userId)
				.put("added_by", by).put("added_date", now()));
	}

	static JSONObject favorite(String userId, String friendId) throws Exception {
		List<JSONObject> found = find("favorite", "user_id", userId, "friend_id", friendId);
		return found.isEmpty() ? add("favorite", "id", new JSONObject().put("user_id", userId).put("friend_id", friendId)) : found.get(0);
	}

	/**
	 * An invite to a site makes the member join it; one to the network makes him a favorite.
	 */
	static void accept(JSONObject invite, String userId) throws Exception {
		if (invite.has("location_id"))
			join(invite.getString("location_id"), userId, invite.getString("user_id"));
		else
			favorite(invite.getString("user_id"), userId);
		t("invite").remove(invite.getString("id"));
	}

	static String tag(String event, String userId) throws Exception {
		List<JSONObject> found = find("event_tag", "location_schedule_id", event, "member_id", userId);
		if (!found.isEmpty())
			return found.get(0).getString("location_schedule_tagged_id");
		JSONObject e = row("event", event);
		notify(userId, e.optString("user_id"), "tagged you in an event", e.optString("location_id"), "location_schedule_id", event);
		return add("event_tag", "location_schedule_tagged_id", new JSONObject().put("location_schedule_id", event)
				.put("member_id", userId)).getString("location_schedule_tagged_id");
	}

	static void notify(String userId, String by, String note, String site, String key, String id) throws Exception {
		// No one is notified of his own action.
		if (userId.equals(by))
			return;
		JSONObject user = row("user", by);
		JSONObject n = new JSONObject().put("user_id", userId).put("created_by", by).put("location_id", site)
				.put("date_created", now()).put("note", (user == null ? "Someone" : user.optString("first_name")) + " " + note);
		add("notification", "notification_id", key == null ? n : n.put(key, id));
	}

	// answers built from the rows

	static JSONArray list(String table, List<JSONObject> rows) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject r : rows)
			a.put(out(table, r));
		return a;
	}

	static JSONArray newest(String table, List<JSONObject> rows) throws Exception {
		// Reverses in place; every caller passes a list built fresh by find or for this call.
		Collections.reverse(rows);
		return list(table, rows);
	}

	static JSONObject out(String table, JSONObject r) throws Exception {
		String id = r.optString("user_id");
		if (table.equals("user"))
			return user(id);
		if (table.equals("checkin"))
			return checkin(r);
		if (table.equals("task"))
			return task(r);
		if (table.equals("picture"))
			return picture(r);
		r = copy(r);
		if (table.equals("comment"))
			r.put("user", user(id)).put("pictures", list("picture", find("picture", "comment_id", r.getString("check_in_comment_id"))));
		if (table.equals("file"))
			r.put("revisions", newest("revision", find("revision", "file_id", r.getString("file_id"))));
		if (table.equals("notification"))
			r.put("created_by_user", user(r.getString("created_by"))).put("location", location(row("location", r.getString("location_id"))));
		return r;
	}

	static JSONObject user(String id) throws Exception {
		JSONObject u = row("user", id);
		return (u == null ? new JSONObject() : pick(u, USER)).put("skills", skills(id));
	}

	static JSONObject member(JSONObject u) throws Exception {
		return copy(u).put("skills", skills(u.getString("user_id")));
	}

	static JSONArray skills(String userId) throws Exception {
		JSONArray all = data.getJSONArray("skills"), mine = new JSONArray();
		for (int i = 0; i < all.length(); i++)
			if (!find("user_skill", "user_id", userId, "skill_id", all.getJSONObject(i).getString("skill_id")).isEmpty())
				mine.put(all.getJSONObject(i));
		return mine;
	}

	static JSONObject location(JSONObject l) throws Exception {
		return l == null ? new JSONObject() : copy(l).put("created_by_user_info", user(l.optString("created_by_user")));
	}

	static JSONObject checkin(JSONObject c) throws Exception {
		String id = c.getString("check_in_id");
		JSONArray tagged = new JSONArray();
		for (JSONObject t : find("checkin_tag", "check_in_id", id))
			tagged.put(user(t.getString("member_id")));
		JSONObject o = copy(c).put("user", user(c.optString("user_id"))).put("creation_date", c.get("date_check_in")).put("users_tagged", tagged);
		return post(o, "checkin", id, find("picture", "check_in_id", id, "comment_id", ""));
	}

	static JSONObject task(JSONObject t) throws Exception {
		String id = t.getString("task_id");
		JSONObject o = copy(t).put("created_by_user", user(t.optString("created_by"))).put("user_assigned", user(t.optString("user_id")));
		return post(o, "task", id, find("picture", "task_id", id, "comment_id", ""));
	}

	static JSONObject picture(JSONObject p) throws Exception {
		return post(copy(p).put("user", user(p.optString("user_id"))), "photo", p.getString("photo_id"), null);
	}

	/**
	 * Adds the site, pictures, comments and likes of a post.
	 */
	static JSONObject post(JSONObject o, String type, String id, List<JSONObject> pictures) throws Exception {
		List<JSONObject> comments = find("comment", "type", type, "parent_id", id);
		o.put("location", location(row("location", o.optString("location_id")))).put("comment_count", comments.size())
				.put("comments", list("comment", comments));
		if (pictures != null)
			o.put("pictures", list("picture", pictures));
		for (String status : new String[] { "1", "0" }) {
			JSONArray users = new JSONArray();
			for (JSONObject l : find("like", "post_type", type, "post_id", id, "like_status", status))
				users.put(user(l.getString("user_id")));
			String name = status.equals("1") ? "likes" : "dislikes";
			o.put("total_" + name, users.length()).put("user_" + name, users);
		}
		return o;
	}

	static JSONObject schedule(JSONObject l) throws Exception {
		String site = l.getString("location_id");
		JSONArray events = new JSONArray();
		for (JSONObject e : find("event", "location_id", site)) {
			JSONArray tagged = new JSONArray();
			for (JSONObject t : find("event_tag", "location_schedule_id", e.getString("location_schedule_id")))
				tagged.put(user(t.getString("member_id")));
			events.put(copy(e).put("user", user(e.optString("user_id"))).put("location", location(l)).put("users_tagged", tagged));
		}
		return new JSONObject().put("location_id", site).put("location", location(l)).put("events", events)
				.put("tasks", list("task", find("task", "location_id", site, "alert", "0")))
				.put("alerts", list("task", find("task", "location_id", site, "alert", "1")));
	}
}
