/*
 * Turns the JSON text of the XFY API's answers into XFYObject and XFYPlace values; the three
 * public methods parse a whole answer and all share getObject for each object. Only object_id, and
 * place_id for a place, are required and throw JSONException when absent; other fields fall back
 * to org.json's opt defaults of empty string, 0 or false.
 */
package com.nortadex.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses the answers of the XFY web API */
public class XFYJson {

	public static ArrayList<XFYObject> getDataJson_ObjectsData(String json) throws JSONException {
		return getObjects(new JSONArray(json));
	}

	public static XFYPlace getDataJson_PlaceObjects(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		XFYPlace place = new XFYPlace();
		place.setPlaceId(data.getInt("place_id"));
		place.setPlaceName(data.optString("place_name"));
		place.isOrdered(data.optBoolean("is_ordered"));
		// optJSONArray gives null when objects is missing, and getObjects turns that into an empty
		// list.
		place.setPlaceObjects(getObjects(data.optJSONArray("objects")));
		return place;
	}

	public static XFYObject getDataJson_ObjectData(String json) throws JSONException {
		return getObject(new JSONObject(json));
	}

	private static ArrayList<XFYObject> getObjects(JSONArray data) throws JSONException {
		ArrayList<XFYObject> list = new ArrayList<XFYObject>();
		// The null check sits in the loop condition, so a null array makes no iteration.
		for (int i = 0; data != null && i < data.length(); i++) {
			list.add(getObject(data.getJSONObject(i)));
		}
		return list;
	}

	private static XFYObject getObject(JSONObject data) throws JSONException {
		XFYObject obj = new XFYObject();
		obj.object_id = data.getInt("object_id");
		obj.uuid = data.optString("uuid");
		obj.title = data.optString("title");
		obj.description = data.optString("description");
		obj.minor = data.optInt("minor");
		obj.major = data.optInt("major");
		obj.proximity = data.optString("proximity");
		obj.place_id = data.optInt("place_id");
		// Dates are read as longs, 0 when absent.
		obj.date_start = data.optLong("date_start");
		obj.date_end = data.optLong("date_end");
		obj.status = data.optString("status");
		obj.file = data.optString("file");
		obj.object_name = data.optString("object_name");
		obj.url_video = data.optString("url_video");
		obj.url_audio = data.optString("url_audio");
		// A new list each time, empty when custom_fields is absent, in the JSON's order; a missing
		// label or value becomes an empty string.
		obj.custom_fields = new ArrayList<XFYObject_Custom_Fields>();
		JSONArray fields = data.optJSONArray("custom_fields");
		for (int i = 0; fields != null && i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			obj.custom_fields.add(new XFYObject_Custom_Fields(field.optString("label"), field.optString("value")));
		}
		obj.virtual = data.optBoolean("virtual");
		obj.heading_start = data.optString("heading_start");
		obj.heading_end = data.optString("heading_end");
		return obj;
	}
}
