/*
 * A client for a single JSON web API in which each public method maps to one remote operation. It
 * builds the endpoint with getURL, appending raw query parameters for reads, or a JSON body for
 * writes. It sends the request through the shared HttpHelper instance as a GET, POST, PUT or
 * DELETE. Most methods log the reply, pass it through checkError, and then either hand it to
 * Parser with a model class or pull a single id or boolean out of it. Write bodies are built
 * either field by field or by reflecting over a model's public fields. The class keeps no instance
 * state, only static configuration, so any instance can serve any call.
 */
package com.mirono.api;

import android.content.Context;

import com.mirono.api.model.AccountStatusModel;
import com.mirono.api.model.CheckinModel;
import com.mirono.api.model.CheckinResponseModel;
import com.mirono.api.model.CommentModel;
import com.mirono.api.model.CostCodeModel;
import com.mirono.api.model.EventModel;
import com.mirono.api.model.FileModel;
import com.mirono.api.model.FileRevisionModel;
import com.mirono.api.model.FolderModel;
import com.mirono.api.model.LikeModel;
import com.mirono.api.model.LocationModel;
import com.mirono.api.model.LocationScheduleModel;
import com.mirono.api.model.NotificationModel;
import com.mirono.api.model.PictureModel;
import com.mirono.api.model.SkillModel;
import com.mirono.api.model.SkuModel;
import com.mirono.api.model.TimelineModel;
import com.mirono.api.model.UserModel;
import com.mirono.exception.RestrictedException;
import com.mirono.helper.HttpHelper;
import com.mirono.helper.Parser;
import com.mirono.util.CALogger;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless wrapper around the remote API. The methods neither read nor write instance fields, and
 * every call goes out synchronously through HttpHelper, so callers decide which thread runs them.
 */
public class Api {
	/**
	 * The system property api.host points the app at another server, e.g. http://127.0.0.1:8080/.
	 */
	public static final String URL_HOST = System.getProperty("api.host", "https://sitecrew.example/");	
	/**
	 * Derived from URL_HOST at class initialisation, so it follows the same host override.
	 */
	public static final String BASE_URL_UPLOAD = URL_HOST + "uploads/";
	
	/**
	 * Both API entry points share the host prefix; getURL chooses between them and appends the
	 * operation name.
	 */
	private static final String URL_API_PRODUCTION = URL_HOST
			+ "api/api.php";
	private static final String URL_API_DEV = URL_HOST
			+ "dev/api/api.php";
	
	/**
	 * Selects the entry point in getURL. With false, every request goes to the production script.
	 */
	private static final boolean isUsingDevAPI = false;

	/**
	 * Ends in an empty email query parameter, so callers append the address directly to this
	 * string.
	 */
	public static final String URL_SIGNUP = "https://www.sitecrew.example/signup_form.php?send_to_billing=1&email=";
	public static final String URL_VIDEO = "https://www.sitecrew.example/app_video.php";
	
	/**
	 * Sends a PUT that sets the cost code of a check-in, and reports the server's verdict as a
	 * boolean. The reply does not pass through checkError, so an error object without a response
	 * key simply yields false.
	 */
	public boolean updateCheckIn(String check_in_id, String cost_code) throws Exception {
		String url = getURL("updateCheckIn");
		JSONObject json = new JSONObject();
		json.put("check_in_id", check_in_id);
		json.put("cost_code", cost_code);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		// The server spells the flag either "Response" or "response"; the capitalised form wins if
		// both exist. When neither is present the result stays false. getBoolean throws a
		// JSONException if the value cannot be read as a boolean.
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * GETs the cost codes of one location. location_id is appended unencoded, so it must already
	 * be safe in a query string. An empty or whitespace-only body gives an empty list rather than
	 * an exception.
	 */
	public ArrayList<?> getCostCodesForLocation(String location_id) throws Exception {
        String url = getURL("getCostCodesForLocation") + "&location_id=" + location_id;
        String res = HttpHelper.getInstance().doGet(url);
        ArrayList<?> list = null;
        // The guard comes before checkError because checkError cannot parse an empty body and
        // would turn it into the generic failure exception.
        if (res != null && res.trim().length() != 0) {
            CALogger.getInstance(null).print(res);
            // An error object is turned into an exception here. A JSON object with none of the
            // error keys passes, but then fails in the JSONArray constructor with a JSONException.
            checkError(res);
            JSONArray rjson = new JSONArray(res);
            list = Parser.getInstance().parse(rjson, CostCodeModel.class);
        } else {
            list = new ArrayList<Object>();
        }
        return list;
    }
	
	/**
	 * Same GET-guard-check-parse sequence as the cost codes, producing FolderModel entries for one
	 * location.
	 */
	public ArrayList<?> getFoldersForLocation(String location_id) throws Exception {
        String url = getURL("getFoldersForLocation") + "&location_id=" + location_id;
        String res = HttpHelper.getInstance().doGet(url);
        ArrayList<?> list = null;
        if (res != null && res.trim().length() != 0) {
            CALogger.getInstance(null).print(res);
            checkError(res);
            JSONArray rjson = new JSONArray(res);
            list = Parser.getInstance().parse(rjson, FolderModel.class);
        } else {
            list = new ArrayList<Object>();
        }
        return list;
    }
	
	/**
	 * Needs both ids in the query. An empty reply yields an empty list, and a non-empty reply is
	 * parsed as PictureModel items.
	 */
	public ArrayList<?> getPhotosForFolder(String location_id, String folder_id) throws Exception {
        String url = getURL("getPhotosForFolder") + "&location_id=" + location_id + "&folder_id=" + folder_id;
        String res = HttpHelper.getInstance().doGet(url);
        ArrayList<?> list = null;
        if (res != null && res.trim().length() != 0) {
            CALogger.getInstance(null).print(res);
            checkError(res);
            JSONArray rjson = new JSONArray(res);
            list = Parser.getInstance().parse(rjson, PictureModel.class);
        } else {
            list = new ArrayList<Object>();
        }
        return list;
    }
	
	/**
	 * PUT with only the photo id in the body; the boolean is read from the reply as in
	 * updateCheckIn.
	 */
	public boolean deletePhoto(String photo_id) throws Exception {
		String url = getURL("deletePhoto");
		JSONObject json = new JSONObject();
		json.put("photo_id", photo_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		boolean type = false;
		JSONObject j = new JSONObject(res);
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * Moving a photo sends the target folder, the location and the photo together in one PUT body;
	 * the result is read from the Response flag.
	 */
	public boolean moveToFolder(String folder_id, String photo_id, String location_id) throws Exception {
		String url = getURL("moveToFolder");
		JSONObject json = new JSONObject();
		json.put("folder_id", folder_id);
		json.put("location_id", location_id);
		json.put("photo_id", photo_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * Renames a folder via PUT and reports success from the response flag.
	 */
	public boolean updateFolder(String folder_id, String name) throws Exception {
		String url = getURL("updateFolder");
		JSONObject json = new JSONObject();
		json.put("folder_id", folder_id);
		json.put("name", name);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * PUT carrying just the folder id; returns the server's boolean, defaulting to false.
	 */
	public boolean makeFolderHidden(String folder_id) throws Exception {
		String url = getURL("makeFolderHidden");
		JSONObject json = new JSONObject();
		json.put("folder_id", folder_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * POSTs a new folder and returns its id as text. get throws if "folder_id" is missing, and a
	 * numeric id such as 12 becomes "12".
	 */
	public String createFolder(String location_id, String name, String created_by) throws Exception {
		String url = getURL("createFolder");
		JSONObject json = new JSONObject();
		json.put("location_id", location_id);
		json.put("name", name);
		json.put("created_by", created_by);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print("response:" + res);
		// No checkError here, so a failure object lacking folder_id surfaces as a JSONException
		// from get.
		String folderId = String.valueOf(new JSONObject(res).get("folder_id"));
		return folderId;
	}
	
	/**
	 * POSTs the user's position to the emergency operation. The coordinates are sent as the
	 * strings given, without any numeric checks.
	 */
	public String emergency(String user_id, String lat, String lng) throws Exception {
		String url = getURL("emergencyButton");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("lat", lat);
		json.put("lng", lng);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		// Falls back to the whole raw reply when neither spelling of the response key exists, so
		// callers may get either a status value or the full JSON text.
		if (j.has("Response")) {
			res = j.getString("Response");
		} else if(j.has("response")){
			res = j.getString("response");
		}
		return res;
	}
	
	/**
	 * PUTs a new billing end date and returns the server's billing_id as a string; a missing key
	 * throws from get.
	 */
	public String updateBillingEndDate(String user_id, String end_date) throws Exception {
		String url = getURL("updateBillingEndDate");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("end_date", end_date);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		String billingId = String.valueOf(new JSONObject(res).get("billing_id"));
		return billingId;
	}
	
	/**
	 * Reports a payment result via PUT. The body carries a fixed device string, the billing ids,
	 * the transaction data and the subscription id, and the boolean comes from the response key.
	 */
	public boolean failedPayment(String user_id, String user_billing_id, String end_date, String trans_id, 
			String amount, boolean isPaid, String subs_id) throws Exception {
		String url = getURL("failedPayment");
		JSONObject json = new JSONObject();
		// isPaid is sent as a word, not a boolean: true becomes "paid" and false becomes "unpaid".
		json.put("status", isPaid ? "paid" : "unpaid");
		json.put("device", "google-play");
		json.put("user_id", user_id);
		json.put("user_billing_id", user_billing_id);
		json.put("end_date", end_date);
		json.put("trans_id", trans_id);
		json.put("amount", amount);
		// The subscription identifier is sent under the key "receipt".
		json.put("receipt", subs_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * Sends the same body as failedPayment, including the paid/unpaid status, but to the
	 * cancelledSubscription operation.
	 */
	public boolean cancelledSubscription(String user_id, String user_billing_id, String end_date, String trans_id, 
			String amount, boolean isPaid, String subs_id) throws Exception {
		String url = getURL("cancelledSubscription");
		JSONObject json = new JSONObject();
		json.put("status", isPaid ? "paid" : "unpaid");
		json.put("device", "google-play");
		json.put("user_id", user_id);
		json.put("user_billing_id", user_billing_id);
		json.put("end_date", end_date);
		json.put("trans_id", trans_id);
		json.put("amount", amount);
		json.put("receipt", subs_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * Records one billing-history entry with the same body layout as failedPayment and returns the
	 * Response flag.
	 */
	public boolean addBillingHistory(String user_id, String user_billing_id, String end_date, String trans_id, 
			String amount, boolean isPaid, String subs_id) throws Exception {
		String url = getURL("addBillingHistory");
		JSONObject json = new JSONObject();
		json.put("status", isPaid ? "paid" : "unpaid");
		json.put("device", "google-play");
		json.put("user_id", user_id);
		json.put("user_billing_id", user_billing_id);
		json.put("end_date", end_date);
		json.put("trans_id", trans_id);
		json.put("amount", amount);
		json.put("receipt", subs_id);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("response:" + res);
		JSONObject j = new JSONObject(res);
		boolean type = false;
		if (j.has("Response")) {
			type = j.getBoolean("Response");
		} else if(j.has("response")){
			type = j.getBoolean("response");
		}
		return type;
	}
	
	/**
	 * Fetches purchasable products for the given id, with the device fixed to android in the
	 * query. The result is parsed as SkuModel items, or an empty list for an empty body.
	 */
	public ArrayList<?> getProducts(String id) throws Exception {
        String url = getURL("getProducts") + "&device=android&id=" + id;
        String res = HttpHelper.getInstance().doGet(url);
        ArrayList<?> list = null;
        if (res != null && res.trim().length() != 0) {
            CALogger.getInstance(null).print(res);
            checkError(res);
            JSONArray rjson = new JSONArray(res);
            list = Parser.getInstance().parse(rjson, SkuModel.class);
        } else {
            list = new ArrayList<Object>();
        }
        return list;
    }
	
	/**
	 * POSTs to the inviteMemberFBToLocation operation, sending network_id where the location
	 * variant sends location_id. The raw reply is returned unchecked and unlogged.
	 */
	public String inviteMemberFBToNetwork(String user_id, String fbid, String network_id) throws Exception {
		String url = getURL("inviteMemberFBToLocation");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("fbid", fbid);
		json.put("network_id", network_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		return res;
	}

	/**
	 * Email invite sent to the inviteMemberToLocation operation with a network_id field. The
	 * caller gets the raw body.
	 */
	public String inviteMemberToNetwork(String user_id, String email, String network_id)
			throws Exception {
		String url = getURL("inviteMemberToLocation");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("email", email);
		json.put("network_id", network_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		return res;
	}
	
	public String getTutorialByTitle(String title)
			throws Exception {
		// The title is URL-encoded, since titles have spaces. getString below throws when
		// "tutorial_text" is missing.
		String url = getURL("getTutorialByTitle") + "&device=android&title="+URLEncoder.encode(title);

		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		return j.getString("tutorial_text");
	}
	
	
/**
 * POSTs a private-location link for a user and returns the new location_id, or null when the
 * server answers with a boolean.
 */
public String createPrivateLocation(String location_id, String added_by, String user_id)
			throws Exception {
		String url = getURL("createPrivateLocation");

		JSONObject json = new JSONObject();
		json.put("location_id", location_id);
		json.put("added_by", added_by);
		json.put("user_id", user_id);

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		// opt returns null for a missing key, and String.valueOf of a null Object is the
		// four-letter text "null". A reply without location_id therefore returns "null", not null.
		Object mem_loc_id = j.opt("location_id");
		return (mem_loc_id instanceof Boolean) ? null: (String.valueOf(mem_loc_id));
	}

	/**
	 * Builds the body by reflection, so the keys sent are the public field names of LocationModel.
	 * Fields that are null, and the field named json, are left out.
	 */
	public String createNewPrivateLocation(LocationModel loc) throws Exception {
		String url = getURL("createNewPrivateLocation");

		JSONObject json = new JSONObject();
		// getFields lists public fields only, including inherited ones; private or protected model
		// fields never reach the request.
		for (Field f : LocationModel.class.getFields()) {
			if (f.get(loc) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(loc));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object mem_loc_id = j.opt("location_id");
		return (mem_loc_id instanceof Boolean) ? null: (String.valueOf(mem_loc_id));
	}

	/**
	 * PUTs the full tagged-user list for a schedule entry. The users array holds one {"user_id":
	 * …} object per element, and an empty list sends an empty array. The raw body is returned
	 * without checkError.
	 */
	public String updateTaggedLocationSchedule(ArrayList<UserModel> users, String location_schedule_id) throws Exception {
		String url = getURL("updateTaggedLocationSchedule");

		JSONObject json = new JSONObject();
		json.put("location_schedule_id", location_schedule_id);
		JSONArray arr = new JSONArray();
		// Only user_id is taken from each UserModel; the other fields are not sent.
		for(UserModel u:users){
			JSONObject j = new JSONObject();
			j.put("user_id", u.user_id);
			arr.put(j);
		}
		json.put("users", arr);
		
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		return res;
	}
	
	/**
	 * Tags a member on a schedule entry and returns the location_schedule_tagged_id, or null if
	 * the server replies with a boolean.
	 */
	public String tagLocationSchedule(String member_id, String location_schedule_id) throws Exception {
		String url = getURL("tagLocationSchedule");

		JSONObject json = new JSONObject();
		json.put("member_id", member_id);
		json.put("location_schedule_id", location_schedule_id);
		
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object tagged_id = j.opt("location_schedule_tagged_id");
		return (tagged_id instanceof Boolean) ? null
				: (String.valueOf(tagged_id));
	}

	/**
	 * GETs one location. An empty body is not guarded against here, so it reaches checkError and
	 * becomes the generic failure exception.
	 */
	public LocationModel getLocation(String location_id) throws Exception {
		String url = getURL("getLocation") + "&id=" + location_id;

		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (LocationModel) Parser.getInstance().parse(rjson,
				LocationModel.class);
	}
	
	/**
	 * Suggested members for the given id, parsed as UserModel items, or an empty list for an empty
	 * reply.
	 */
	public ArrayList<?> getMemberSuggestions(String id) throws Exception {
		String url = getURL("getMemberSuggestions") + "&id=" + id;

		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, UserModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * POSTs a removal of a friend from the user's network and returns the logged raw reply without
	 * error checking.
	 */
	public String removeFromNetwork(String user_id, String friend_id)
			throws Exception {

		String url = getURL("removeFromNetwork");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("friend_id", friend_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		return res;
	}

	/**
	 * Removes the user from a location and hands back the unchecked raw body.
	 */
	public String removeFromLocation(String user_id, String location_id) throws Exception {

		String url = getURL("removeFromLocation");

		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("location_id", location_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		return res;
	}

	/***************************** Notification Api ***********************************/

	public ArrayList<NotificationModel> getNotifications(String id) throws Exception {
		// Fetches notifications and, unlike the other list getters, returns a typed list.
		String url = getURL("getNotifications") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<NotificationModel> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			// A fresh typed Parser is built here in place of the shared getInstance, so the list
			// element type is NotificationModel at compile time.
			Parser<NotificationModel> p = new Parser<NotificationModel>();
			list = p.parse(rjson, NotificationModel.class);
		} else {
			list = new ArrayList<NotificationModel>();
		}
		return list;
	}

	/**
	 * Reflects over LikeModel's non-null public fields, except json, into the POST body. The
	 * unlogged, unchecked reply is returned as is.
	 */
	public String recordLike(LikeModel likeModel) throws Exception {
		String url = getURL("recordLike");

		JSONObject json = new JSONObject();
		for (Field f : LikeModel.class.getFields()) {
			if (f.get(likeModel) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(likeModel));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		return res;
	}
	
	
	/**
	 * Sends user_id, fbid and location_id; network_id is not placed in the body. The raw reply is
	 * returned.
	 */
	public String inviteMemberFBToLocation(String user_id, String fbid, String location_id, String network_id) throws Exception {
		String url = getURL("inviteMemberFBToLocation");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("fbid", fbid);
		json.put("location_id", location_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		return res;
	}

	/**
	 * Email invite scoped to a location; the reply is neither checked nor logged.
	 */
	public String inviteMemberToLocation(String user_id, String email, String location_id)
			throws Exception {
		String url = getURL("inviteMemberToLocation");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("email", email);
		json.put("location_id", location_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		return res;
	}

	/**
	 * Pictures attached to a comment, parsed as PictureModel items, with an empty list for an
	 * empty body.
	 */
	public ArrayList<?> getPicturesForComment(String id) throws Exception {
		String url = getURL("getPicturesForComment") + "&id=" + id;

		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, PictureModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * The caller supplies the complete JSON body. The method names POST explicitly, runs
	 * checkError and returns the raw reply text.
	 */
	public String createPicture(JSONObject json)
			throws Exception {
		String url = getURL("createPicture");

		String res = HttpHelper.getInstance().post(url, json.toString(), "POST");
		CALogger.getInstance(null).print(res);
		checkError(res);
		return res;
	}

	/**
	 * Adds a revision to an existing file by POSTing its metadata plus file_id. The new revision
	 * id comes back as text, or null when the server sends a boolean in place of the id.
	 */
	public String createFileRevision(String user_id, String check_in_id,
			String check_in_comment_id, String location_id, String filename,
			String file_type, String title, String file_id) throws Exception {
		String url = getURL("createFileRevision");

		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("check_in_id", check_in_id);
		json.put("check_in_comment_id", check_in_comment_id);
		json.put("location_id", location_id);
		json.put("filename", filename);
		json.put("file_type", file_type);
		json.put("title", title);
		json.put("file_id", file_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		// A reply without "id" gives the text "null", as with the other opt-based ids.
		Object f_id = j.opt("id");
		return (f_id instanceof Boolean) ? null : (String.valueOf(f_id));
	}

	/**
	 * Same body as createFileRevision without file_id; returns the created file's id or null.
	 */
	public String createFile(String user_id, String check_in_id,
			String check_in_comment_id, String location_id, String filename,
			String file_type, String title) throws Exception {
		String url = getURL("createFile");

		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("check_in_id", check_in_id);
		json.put("check_in_comment_id", check_in_comment_id);
		json.put("location_id", location_id);
		json.put("filename", filename);
		json.put("file_type", file_type);
		json.put("title", title);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object f_id = j.opt("id");
		return (f_id instanceof Boolean) ? null : (String.valueOf(f_id));
	}

	/**
	 * POSTs the membership and returns the "id" of the new link, or null if the server replies
	 * false or true.
	 */
	public String addMemberToLocation(String member_id, String location_id,
			String added_by) throws Exception {
		String url = getURL("addMemberToLocation");

		JSONObject json = new JSONObject();
		json.put("member_id", member_id);
		json.put("location_id", location_id);
		json.put("added_by", added_by);

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object mem_loc_id = j.opt("id");
		return (mem_loc_id instanceof Boolean) ? null: (String.valueOf(mem_loc_id));
	}

	/**
	 * Creates a favorite relation between two users and returns its id, or null for a boolean
	 * reply.
	 */
	public String createFavorite(String user_id, String friend_id)
			throws Exception {
		String url = getURL("createFavorite");

		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("friend_id", friend_id);

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object favorite_id = j.opt("id");
		return (favorite_id instanceof Boolean) ? null: (String.valueOf(favorite_id));
	}

	/**
	 * queryString is appended verbatim after the operation, so the caller must supply it starting
	 * with "&" and already encoded.
	 */
	public ArrayList<?> searchUsers(String queryString) throws Exception {
		String url = getURL("searchUsers") + queryString;

		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, UserModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Adds mobile=true to the query; parsed as UserModel items, or an empty list for an empty
	 * reply.
	 */
	public ArrayList<?> getFavorites(String id) throws Exception {
		String url = getURL("getFavorites") + "&mobile=true" + "&id=" + id;

		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;

		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, UserModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Returns the "count" field of the reply; getInt throws a JSONException when it is missing.
	 */
	public int getCountForUnresolvedAlertsForLocation(String id)
			throws Exception {
		String url = getURL("getCountForUnresolvedAlertsForLocation") + "&id="
				+ id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return rjson.getInt("count");

	}

	/**
	 * Not guarded against an empty body, so an empty reply fails in checkError. A non-empty one
	 * must be a JSON array.
	 */
	public ArrayList<?> getGlobalSchedule(String id) throws Exception {
		String url = getURL("getGlobalSchedule") + "&mobile=true" + "&id=" + id;

		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		// Uses the getInstance(true) variant of the parser, as getLocationScheduleById does for
		// the same model; the other getters use the no-argument form.
		return Parser.getInstance(true).parse(rjson,
				LocationScheduleModel.class);
	}

	/**
	 * The operation name is built from forWhat; for example, "Alert" gives getCommentsForAlert.
	 * forWhat must match an operation the server knows.
	 */
	public ArrayList<?> getCommentsFor(String forWhat, String id)
			throws Exception {
		String url = getURL("getCommentsFor" + forWhat) + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, CommentModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Alerts for the given id, parsed as TimelineModel items; an empty body gives an empty list.
	 */
	public ArrayList<?> getAlerts(String id) throws Exception {
		String url = getURL("getAlerts") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, TimelineModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * The operation name is "create" + commentType + "Comment", so "CheckIn" calls
	 * createCheckInComment. The type also picks which id key carries task_id.
	 */
	public String createComment(String commentType, String task_id,
			String user_id, String comment) throws Exception {
		String url = getURL("create" + commentType + "Comment");
		JSONObject json = new JSONObject();
		CALogger.getInstance(null).print("comment type="+commentType);
		// The checks run in order and the first match wins. "CheckIn" lowercases to "checkin" and
		// gives check_in_id. "Alert" must match whole, ignoring case. A type containing both
		// "file" and "task" is sent as file_id.
		if (commentType.toLowerCase().contains("checkin")) {
			json.put("check_in_id", task_id);
		} else if (commentType.equalsIgnoreCase("Alert")) {
			json.put("alert_id", task_id);
		} else if (commentType.toLowerCase().contains("file")) {
			json.put("file_id", task_id);
		} else if (commentType.toLowerCase().contains("picture")) {
			json.put("photo_id", task_id);
		} else if (commentType.toLowerCase().contains("task")) {
			json.put("task_id", task_id);
		} else {
			// An unknown type fails before any request is made.
			throw new Exception("Invalid comment type: " + commentType);
		}
		json.put("user_id", user_id);
		json.put("comment", comment);

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		// The first id key present wins. Note the check-in key has no "_id" suffix. With none of
		// these keys, the full reply text is returned.
		if (rjson.has("check_in_comment")) {
			res = rjson.getString("check_in_comment");
		} else if (rjson.has("alert_comment_id")) {
			res = rjson.getString("alert_comment_id");
		} else if (rjson.has("task_comment_id")) {
			res = rjson.getString("task_comment_id");
		} else if (rjson.has("file_comment_id")) {
			res = rjson.getString("file_comment_id");
		} else if (rjson.has("picture_comment_id")) {
			res = rjson.getString("picture_comment_id");
		}
		return res;
	}

	/**
	 * Discussions of a location, parsed as TimelineModel items, with an empty list for an empty
	 * reply.
	 */
	public ArrayList<?> getDiscussionsForLocation(String id) throws Exception {
		String url = getURL("getDiscussionsForLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, TimelineModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * PUTs the check-out with an optional note, checks for errors, and returns the raw reply.
	 */
	public String checkOut(String check_in_id, String note)
			throws Exception {
		String url = getURL("checkOut");
		JSONObject json = new JSONObject();
		json.put("check_in_id", check_in_id);
		json.put("note", note);
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		checkError(res);
		return res;

	}

	/**
	 * The id and location go unencoded into the query. The single reply object is parsed as a
	 * CheckinModel, and an empty body throws from checkError.
	 */
	public CheckinModel getLatestCheckInForUserAndLocation(String id,
			String location) throws Exception {
		String url = getURL("getLatestCheckInForUserAndLocation") + "&id=" + id
				+ "&location=" + location;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (CheckinModel) Parser.getInstance().parse(rjson,
				CheckinModel.class);

	}

	/**
	 * Reflects TimelineModel's non-null public fields, except json, into the body. The reply's
	 * task_id is returned when present, otherwise the raw reply.
	 */
	public String createAlert(TimelineModel taskModel) throws Exception {
		String url = getURL("createAlert");

		JSONObject json = new JSONObject();

		for (Field f : TimelineModel.class.getFields()) {
			if (f.get(taskModel) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(taskModel));
			}
		}

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		// getString turns a numeric task_id into its decimal text.
		if (rjson.has("task_id")) {
			res = rjson.getString("task_id");
		}
		return res;
	}

	/**
	 * Both ids travel in the query string rather than a JSON body; the tagged_check_in value is
	 * returned, or null for a boolean reply.
	 */
	public String tagCheckIn(String member_id, String check_in_id)
			throws Exception {
		String url = getURL("tagCheckIn") + "&member_id=" + member_id
				+ "&check_in_id=" + check_in_id;
		// A null body is passed, so the request carries no JSON of its own.
		String res = HttpHelper.getInstance().post(url, null);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object tagged_check_in_id = j.opt("tagged_check_in");
		return (tagged_check_in_id instanceof Boolean) ? null
				: (String.valueOf(tagged_check_in_id));
	}

	/**
	 * Members tagged on a check-in. There is no empty-body guard, so an empty reply throws the
	 * generic failure.
	 */
	public ArrayList<?> getTaggedMembersForCheckIn(String id) throws Exception {
		String url = getURL("getTaggedMembersForCheckIn") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, UserModel.class);
	}

	/**
	 * Revisions of one file as FileRevisionModel items, or an empty list for an empty body.
	 */
	public ArrayList<?> getFileRevisionsById(String id) throws Exception {
		String url = getURL("getFileRevisionsById") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, FileRevisionModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;

	}

	/**
	 * Files of a location as FileModel items, with an empty body giving an empty list.
	 */
	public ArrayList<?> getFilesForLocation(String id) throws Exception {
		String url = getURL("getFilesForLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, FileModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Member list for a location; unlike getMemberSuggestions, an empty reply is an error here.
	 */
	public ArrayList<?> getMembersByLocation(String id) throws Exception {
		String url = getURL("getMembersByLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, UserModel.class);
	}

	/**
	 * Reflects EventModel into the body. Besides null fields and json, the location and
	 * users_tagged fields are kept out of the request. Returns location_schedule_id, or null for a
	 * boolean reply.
	 */
	public String createLocationSchedule(EventModel model) throws Exception {
		String url = getURL("createLocationSchedule");

		JSONObject json = new JSONObject();
		for (Field f : EventModel.class.getFields()) {
			if (f.get(model) != null && !f.getName().equals("json") && 
					!f.getName().equals("location") && !f.getName().equals("users_tagged")) {
				json.put(f.getName(), f.get(model));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object schedule_id = j.opt("location_schedule_id");
		return (schedule_id instanceof Boolean) ? null : (String.valueOf(schedule_id));
	}

	/**
	 * Same filtered reflection as createLocationSchedule, but sent as a PUT to the update
	 * operation.
	 */
	public String updateLocationSchedule(EventModel model) throws Exception {
		String url = getURL("updateLocationSchedule");
		JSONObject json = new JSONObject();
		for (Field f : EventModel.class.getFields()) {
			if (f.get(model) != null && !f.getName().equals("json") && 
					!f.getName().equals("location") && !f.getName().equals("users_tagged")) {
				json.put(f.getName(), f.get(model));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object schedule_id = j.opt("location_schedule_id");
		return (schedule_id instanceof Boolean) ? null : (String.valueOf(schedule_id));
	}

	/**
	 * Parses the single schedule object with the same getInstance(true) parser as
	 * getGlobalSchedule.
	 */
	public LocationScheduleModel getLocationScheduleById(String id)
			throws Exception {
		String url = getURL("getLocationScheduleById") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (LocationScheduleModel) Parser.getInstance(true).parse(rjson,
				LocationScheduleModel.class);
	}

	/**
	 * One picture by id; the reply must be a JSON object, and an empty body throws.
	 */
	public PictureModel getPicture(String id) throws Exception {
		String url = getURL("getPicture") + "&id=" + id;

		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (PictureModel) Parser.getInstance().parse(rjson,
				PictureModel.class);
	}

	/**
	 * Loads one task by id as a TimelineModel; an empty or non-object reply throws.
	 */
	public TimelineModel getTask(String id) throws Exception {
		String url = getURL("getTask") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (TimelineModel) Parser.getInstance().parse(rjson,
				TimelineModel.class);
	}

	/**
	 * A discussion is parsed into the same TimelineModel type as tasks.
	 */
	public TimelineModel getDiscussion(String id) throws Exception {
		String url = getURL("getDiscussion") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);

		return (TimelineModel) Parser.getInstance().parse(rjson,
				TimelineModel.class);
	}

	/**
	 * One file by id, parsed as a FileModel.
	 */
	public FileModel getFile(String id) throws Exception {
		String url = getURL("getFile") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);

		return (FileModel) Parser.getInstance().parse(rjson, FileModel.class);
	}

	/**
	 * PUTs the completion and returns the task_id echoed back, or null for a boolean reply.
	 */
	public String completeTask(String completed_by, String task_id, String location_id)
			throws Exception {
		String url = getURL("completeTask");

		JSONObject json = new JSONObject();

		json.put("completed_by", completed_by);
		json.put("task_id", task_id);
		json.put("location_id", location_id);

		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object task_ID = j.opt("task_id");
		return (task_ID instanceof Boolean) ? null : (String.valueOf(task_ID));
	}

	/**
	 * All pictures of a location, parsed as PictureModel items, or an empty list for an empty
	 * body.
	 */
	public ArrayList<?> getPicturesForLocation(String id) throws Exception {
		String url = getURL("getPicturesForLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, PictureModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;

	}

	/**
	 * Tasks of a location as TimelineModel items; an empty reply gives an empty list.
	 */
	public ArrayList<?> getTasksforLocation(String id) throws Exception {
		String url = getURL("getTasksforLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, TimelineModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Check-ins of a location as TimelineModel items, with no guard against an empty body.
	 */
	public ArrayList<?> getCheckinsforLocation(String id) throws Exception {
		String url = getURL("getCheckinsforLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, TimelineModel.class);
	}

	/**
	 * Sends the same reflected TimelineModel body as createAlert, to createTask. Returns task_id
	 * if present, else the raw reply.
	 */
	public String createTask(TimelineModel taskModel) throws Exception {
		String url = getURL("createTask");

		JSONObject json = new JSONObject();

		for (Field f : TimelineModel.class.getFields()) {
			if (f.get(taskModel) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(taskModel));
			}
		}

		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		if (rjson.has("task_id")) {
			res = rjson.getString("task_id");
		}
		return res;
	}

	/**
	 * A discussion is created from a CheckinModel, and its id is read back from the check_in_id
	 * key; a boolean reply gives null.
	 */
	public String createDiscussion(CheckinModel checkin) throws Exception {
		String url = getURL("createDiscussion");

		JSONObject json = new JSONObject();
		for (Field f : CheckinModel.class.getFields()) {
			if (f.get(checkin) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(checkin));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject j = new JSONObject(res);
		Object discussion_id = j.opt("check_in_id");
		return (discussion_id instanceof Boolean) ? null
				: (String.valueOf(discussion_id));
	}

	/**
	 * Reflects the check-in into the POST body and parses the whole reply object into a
	 * CheckinResponseModel.
	 */
	public CheckinResponseModel createCheckIn(CheckinModel checkin)
			throws Exception {
		String url = getURL("createCheckIn");

		JSONObject json = new JSONObject();
		for (Field f : CheckinModel.class.getFields()) {
			if (f.get(checkin) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(checkin));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (CheckinResponseModel) Parser.getInstance().parse(rjson,
				CheckinResponseModel.class);
	}

	/**
	 * The log line brackets the reply with markers so that leading or trailing whitespace shows up
	 * in the output.
	 */
	public ArrayList<?> getAlertsForLocation(String id) throws Exception {
		String url = getURL("getAlertsForLocation") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print("Response data=" + res + "=end");
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, TimelineModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * PUTs the reflected LocationModel and returns the echoed location_id, or null for a boolean
	 * reply.
	 */
	public String updateLocation(LocationModel loc) throws Exception {
		String url = getURL("updateLocation");
		JSONObject json = new JSONObject();
		for (Field f : LocationModel.class.getFields()) {
			if (f.get(loc) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(loc));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		checkError(res);

		JSONObject j = new JSONObject(res);
		Object loc_id = j.opt("location_id");
		return (loc_id instanceof Boolean) ? null
				: (String.valueOf(loc_id));
	}

	/**
	 * Same reflected body as updateLocation, but POSTed to createLocation.
	 */
	public String createLocation(LocationModel loc) throws Exception {
		String url = getURL("createLocation");
		JSONObject json = new JSONObject();
		for (Field f : LocationModel.class.getFields()) {
			if (f.get(loc) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(loc));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);

		JSONObject j = new JSONObject(res);
		Object loc_id = j.opt("location_id");
		return (loc_id instanceof Boolean) ? null
				: (String.valueOf(loc_id));
	}

	public ArrayList<?> getLocationByNameORAddressORCity(String id, String query)
			throws Exception {
		// The search text is URL-encoded, as is the tutorial title. The ids appended elsewhere
		// go in raw and must already be safe in a query string. URLEncoder.encode without a
		// charset uses the platform default.
		String url = getURL("getLocationByNameORAddressORCity") + "&id=" + id
				+ "&search=" + URLEncoder.encode(query);
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		// Matching locations as LocationModel items; an empty body gives an empty list.
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, LocationModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * Users sponsored by the given id, as UserModel items, or an empty list.
	 */
	public ArrayList<?> getSponsoredUsers(String id) throws Exception {
		String url = getURL("getSponsoredUsers") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> list = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONArray rjson = new JSONArray(res);
			list = Parser.getInstance().parse(rjson, UserModel.class);
		} else {
			list = new ArrayList<Object>();
		}
		return list;
	}

	/**
	 * PUTs the reflected UserModel. When the reply's user_id is a boolean the result is null;
	 * otherwise the whole reply is parsed as the updated user, including when user_id is missing.
	 */
	public UserModel updateMemberBilling(UserModel user) throws Exception {
		String url = getURL("updateMemberBilling");
		JSONObject json = new JSONObject();
		for (Field f : UserModel.class.getFields()) {
			if (f.get(user) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(user));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print(res);
		checkError(res);

		UserModel resUser = null;
		JSONObject rjson = new JSONObject(res);
		Object u_id = rjson.opt("user_id");
		// Only a Boolean user_id counts as failure; a missing one is null, which is not a Boolean,
		// so parsing still runs.
		if (!(u_id instanceof Boolean)) {
			resUser = (UserModel) Parser.getInstance().parse(rjson, UserModel.class);
		}
		return resUser;
	}

	/**
	 * Returns null for an empty reply instead of throwing; a non-empty reply is parsed as a
	 * UserModel.
	 */
	public UserModel getMemberBilling(String id) throws Exception {
		String url = getURL("getMemberBilling") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		UserModel resUser = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONObject rjson = new JSONObject(res);
			resUser = (UserModel) Parser.getInstance().parse(rjson, UserModel.class);
		}
		return resUser;
	}

	/**
	 * One member by id; an empty reply throws from checkError.
	 */
	public UserModel getMember(String id) throws Exception {
		String url = getURL("getMember") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (UserModel) Parser.getInstance().parse(rjson, UserModel.class);
	}

	/**
	 * Both ids go in the query and the request is sent with doDelete; the full URL is logged
	 * before sending.
	 */
	public void removeUserSkill(String user_id, String skill_id)
			throws Exception {
		String url = getURL("removeUserSkill") + "&user_id=" + user_id
				+ "&skill_id=" + skill_id;
		CALogger.getInstance(null).print(url);
		String res = HttpHelper.getInstance().doDelete(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
	}

	/**
	 * POSTs the user–skill pair; only errors are surfaced, and nothing is returned.
	 */
	public void addUserSkill(String user_id, String skill_id) throws Exception {
		String url = getURL("addUserSkill");
		JSONObject json = new JSONObject();
		json.put("user_id", user_id);
		json.put("skill_id", skill_id);
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
	}

	/**
	 * A user's skills as SkillModel items; an empty reply throws.
	 */
	public ArrayList<?> getSkillsByUser(String id) throws Exception {
		String url = getURL("getSkillsByUser") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, SkillModel.class);

	}

	/**
	 * The only call with no parameters; the whole skill catalogue is parsed as SkillModel items.
	 */
	public ArrayList<?> getAllSkills() throws Exception {
		String url = getURL("getAllSkills");
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, SkillModel.class);

	}

	/**
	 * Looks a member up by fb_id, appended raw to the query, and parses one UserModel.
	 */
	public UserModel getMemberByFacebook(String fb_id) throws Exception {
		String url = getURL("getMemberByFacebook") + "&fb_id=" + fb_id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (UserModel) Parser.getInstance().parse(rjson, UserModel.class);

	}

	/**
	 * Uses the getCheckIns operation. An error object is caught by checkError first; any later
	 * parse failure is reported as the generic message.
	 */
	public ArrayList<?> getCheckinsByUser(String id) throws Exception {
		String url = getURL("getCheckIns") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print("Response data=" + res + "=end");
		checkError(res);
		// The original exception is dropped, so the parse error's detail is not carried to the
		// caller.
		try {
			JSONArray rjson = new JSONArray(res);
			return Parser.getInstance().parse(rjson, CheckinModel.class);
		} catch (Exception e) {
			throw new Exception("SiteCrew failed to process your request!");
		}
	}

	/**
	 * The user's timeline, with mobile=true, parsed as TimelineModel items; there is no empty-body
	 * guard.
	 */
	public ArrayList<?> getTimelineByUser(String id) throws Exception {
		String url = getURL("getTimeline") + "&mobile=true" + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, TimelineModel.class);
	}

	/**
	 * Same as getTimelineByUser but scoped to a location through the getTimelineForLocation
	 * operation.
	 */
	public ArrayList<?> getTimelineForLocation(String id) throws Exception {
		String url = getURL("getTimelineForLocation") + "&mobile=true" + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONArray rjson = new JSONArray(res);
		return Parser.getInstance().parse(rjson, TimelineModel.class);
	}

	/**
	 * Adds mobile=true only when asked. A non-empty reply is checked, cached to a file, then
	 * parsed as LocationModel items. An empty reply returns an empty list without touching the
	 * cache.
	 */
	public ArrayList<?> getLocationsByUser(Context context, String id, boolean mobile) throws Exception {
		String url = getURL("getLocationsByUser") + (mobile ? "&mobile=true" : "") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		ArrayList<?> m = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			// Cache the raw response locally
			try {
				// The file in the app's private files directory is overwritten on each successful
				// call, so it holds only the latest reply. getBytes uses the platform default
				// charset.
				File file = new File(context.getFilesDir(), "locations.json");
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(res.getBytes());
					out.flush();
				} finally {
					out.close();
				}
			} catch (Exception ex) {
				// A failed write is printed and ignored, so the location list is still parsed and
				// returned.
				ex.printStackTrace();
			}
			// Parsing happens after the write, so the cache can hold text that then fails to parse
			// as an array.
			JSONArray rjson = new JSONArray(res);
			m = Parser.getInstance().parse(rjson, LocationModel.class);
		} else {
			m = new ArrayList<Object>();
		}
		return m;
	}

	/**
	 * Parses the single reply object as an AccountStatusModel; an empty reply throws.
	 */
	public AccountStatusModel getAccountStatus(String id) throws Exception {
		String url = getURL("getAccountStatus") + "&id=" + id;
		String res = HttpHelper.getInstance().doGet(url);
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);
		return (AccountStatusModel) Parser.getInstance().parse(rjson,
				AccountStatusModel.class);
	}

	/**
	 * Same reflection and Boolean user_id rule as updateMemberBilling, sent to updateMember; the
	 * echoed user_id is also logged.
	 */
	public UserModel updateMember(UserModel user) throws Exception {
		String url = getURL("updateMember");
		JSONObject json = new JSONObject();
		for (Field f : UserModel.class.getFields()) {
			if (f.get(user) != null && !f.getName().equals("json")) {
				json.put(f.getName(), f.get(user));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString(), "PUT");
		CALogger.getInstance(null).print("Responce value="+res+"=end");
		checkError(res);
		UserModel resUser = null;
		JSONObject rjson = new JSONObject(res);
		Object u_id = rjson.opt("user_id");
		CALogger.getInstance(null).print("update mem="+u_id);
		if (!(u_id instanceof Boolean)) {
			resUser = (UserModel) Parser.getInstance().parse(rjson, UserModel.class);

		}
		return resUser;
	}

	/**
	 * POSTs the reflected user and returns the parsed created user, or null when user_id comes
	 * back as a boolean.
	 */
	public UserModel createMember(UserModel user) throws Exception {
		String url = getURL("createMember");
		JSONObject json = new JSONObject();
		for (Field f : UserModel.class.getFields()) {
			// Unlike the other reflective builders, this one does not exclude the json field, so a
			// non-null json field is sent as well.
			if (f.get(user) != null) {
				json.put(f.getName(), f.get(user));
			}
		}
		String res = HttpHelper.getInstance().post(url, json.toString());
		CALogger.getInstance(null).print(res);
		checkError(res);
		JSONObject rjson = new JSONObject(res);

		UserModel resUser = null;
		Object u_id = rjson.opt("user_id");
		if (!(u_id instanceof Boolean)) {
			resUser = (UserModel) Parser.getInstance().parse(rjson, UserModel.class);
		}
		return resUser;
	}

	/**
	 * Credentials travel in the POST body. An empty reply returns null, and an error object
	 * throws, including a RestrictedException.
	 */
	public UserModel getMemberLogin(String username, String password)
			throws Exception {
		String url = getURL("getMemberLogin");
		JSONObject json = new JSONObject();
		json.put("username", username);
		json.put("password", password);
		String res = HttpHelper.getInstance().post(url, json.toString());
		UserModel m = null;
		if (res != null && res.trim().length() != 0) {
			CALogger.getInstance(null).print(res);
			checkError(res);
			JSONObject rjson = new JSONObject(res);
			m = (UserModel) Parser.getInstance().parse(rjson, UserModel.class);
		}
		return m;
	}

	/**
	 * Example: getURL("getMember") gives the production script followed by "?rquest=getMember".
	 * Callers then append "&id=…" to it.
	 */
	private String getURL(String function) {
		return ((isUsingDevAPI) ? URL_API_DEV : URL_API_PRODUCTION)
				+ "?rquest=" + function;
	}

	/**
	 * Sorts a JSON object reply into pass or failure. The key checks run in a fixed order, and an
	 * object without these keys passes.
	 */
	private void checkError(JSONObject rjson) throws Exception {
		// restricted wins over every other key. getString throws a JSONException if the message
		// field is missing, in place of the RestrictedException.
		if (rjson.has("restricted"))
			throw new RestrictedException(rjson.getString("message"));
		else if (rjson.has("error")) {
			throw new Exception("SiteCrew failed to process your request!");
		} else if (rjson.has("Response")) {
			// {"Response":true} and {"Response":"true"} pass. {"Response":false} or
			// {"Response":"ok"} fail with the generic message.
			if (!rjson.optBoolean("Response")) {
				if (!rjson.optString("Response").equalsIgnoreCase("true")) {
					throw new Exception("SiteCrew failed to process your request!");
				}
			}
		} else {
			if (rjson.has("error")) {
				throw new Exception(rjson.getString("error"));
			}
			if (rjson.has("Response")) {
				throw new Exception(rjson.getString("Response"));
			}
		}
	}

	/**
	 * Accepts any JSON array as success, and sends objects on to the object check. Text that is
	 * neither, including an empty body, becomes the generic failure exception.
	 */
	private void checkError(String res) throws Exception {
		JSONObject rjson = null;
		try {
			// Only objects reach the key checks; arrays cause a JSONException here and are handled
			// below.
			rjson = new JSONObject(res);
			if (rjson == null) {
				return;
			}
		} catch (JSONException e) {
			// A JSON array is accepted as a valid response
			try {
				// Parsed only to test the shape; the array itself is discarded, and callers parse
				// the reply again.
				new JSONArray(res);
				return;
			} catch (JSONException e1) {
				e1.printStackTrace();
				throw new Exception("SiteCrew failed to process your request!");
			}
		}
		// Runs only for a reply that parsed as a JSON object.
		checkError(rjson);
	}

}
