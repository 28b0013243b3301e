/*
 * Data holder for one beacon-linked content item, as returned by the XFYJson parsing calls in
 * XFYManager. isManaged decides whether a ranged beacon's distance falls in the item's proximity
 * band. XFYManager matches objects to beacons by major and minor and groups them by place_id.
 */
package com.nortadex.sdk;

import android.util.Log;

import org.altbeacon.beacon.Beacon;

import java.util.ArrayList;

public class XFYObject {
	
	int object_id;
	String uuid;
	String title;
	String description;
	/**
	 * minor and major are compared with the beacon's id3 and id2 when XFYManager matches stored
	 * objects.
	 */
	int minor;
	int major;
	/**
	 * One-letter code read by isManaged: I, N or F, in any case; any other value accepts every
	 * distance from 0 to 100.
	 */
	String proximity;
	/**
	 * XFYManager treats 0 as no place and never requests it.
	 */
	int place_id;
	long date_start;
	long date_end;
	String status;
	String file;
	String object_name;
	String url_video;
	String url_audio;
	ArrayList<XFYObject_Custom_Fields> custom_fields;
	boolean virtual;
	String heading_start;
	String heading_end;
	
	
	public int getPlace_id() {
		return place_id;
	}
	public void setPlace_id(int place_id) {
		this.place_id = place_id;
	}
	public int getObject_id() {
		return object_id;
	}
	public void setObject_id(int object_id) {
		this.object_id = object_id;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getMinor() {
		return minor;
	}
	public void setMinor(int minor) {
		this.minor = minor;
	}
	public int getMajor() {
		return major;
	}
	public void setMajor(int major) {
		this.major = major;
	}
	public String getProximity() {
		return proximity;
	}
	public void setProximity(String proximity) {
		this.proximity = proximity;
	}
	public long getDate_start() {
		return date_start;
	}
	public void setDate_start(long date_start) {
		this.date_start = date_start;
	}
	public long getDate_end() {
		return date_end;
	}
	public void setDate_end(long date_end) {
		this.date_end = date_end;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFile() {
		return file;
	}
	public void setFile(String file) {
		this.file = file;
	}
	public String getObject_name() {
		return object_name;
	}
	public void setObject_name(String object_name) {
		this.object_name = object_name;
	}
	public String getUrl_video() {
		return url_video;
	}
	public void setUrl_video(String url_video) {
		this.url_video = url_video;
	}
	public String getUrl_audio() {
		return url_audio;
	}
	public void setUrl_audio(String url_audio) {
		this.url_audio = url_audio;
	}
	public ArrayList<XFYObject_Custom_Fields> getCustom_Fields() {
		return custom_fields;
	}
	/**
	 * Returns "" when num is not below the list size; custom_fields must be non-null, num must be
	 * non-negative, and the chosen field's value must be non-null because its length is read. An
	 * empty value is logged and then returned.
	 */
	public String getCustom_FieldValue(int num) {
		String result = "";
		if(custom_fields.size()>num){
		XFYObject_Custom_Fields field = custom_fields.get(num);
			if(field.getValue().length()<1){
				Log.i("XFY", "Custom field "+field.getLabel()+"is null");
			}
			result= field.getValue();
		}
		else{
			Log.i("XFY", "Custom field "+num+"does not exist");
		}
		return result;
	} 
	public void setCustom_Fields(ArrayList<XFYObject_Custom_Fields> custom_fields) {
		this.custom_fields = custom_fields;
	}
	
	
	
	/**
	 * proximity must be non-null. Both bounds are inclusive, so a distance of exactly 2.3 passes
	 * for both N and F; for example 1.5 with "N" gives 0.3 ≤ 1.5 ≤ 2.3, true, while the same
	 * distance with "I" gives false.
	 */
	public boolean isManaged(Beacon beacon){
		boolean res = false;
		double limit_low = 0;
		double limit_high = 100;
		
		double dist = beacon.getDistance();
		
		if(getProximity().equalsIgnoreCase("I")){
			limit_low = 0;
			limit_high = 0.3;
			Log.i("XFY", "PROXIMITY I");
		}
		else if(getProximity().equalsIgnoreCase("N")){
			limit_low = 0.3;
			limit_high = 2.3;
			Log.i("XFY", "PROXIMITY N");
		}
		else if(getProximity().equalsIgnoreCase("F")){
			limit_low = 2.3;
			limit_high = 100;
			Log.i("XFY", "PROXIMITY F");
		}
		else {
			// Unknown codes use the 0 to 100 range, the same as the initial limits.
			limit_low = 0;
			limit_high = 100;
			Log.i("XFY", "PROXIMITY U");
		}
		
		if(dist<=limit_high && dist>=limit_low){
			res = true;
		}
		else{
			res = false;
		}
		
		return res;
		
	}
	
	public boolean isVirtual() {
		return virtual;
	}
	public void setVirtual(boolean virtual) {
		this.virtual = virtual;
	}
	public String getHeading_start() {
		return heading_start;
	}
	public void setHeading_start(String heading_start) {
		this.heading_start = heading_start;
	}
	public String getHeading_end() {
		return heading_end;
	}
	public void setHeading_end(String heading_end) {
		this.heading_end = heading_end;
	}
		
	@Override
	public String toString() {
		return "XFYObject [object_id=" + object_id + ", uuid=" + uuid
				+ ", title=" + title + ", description=" + description
				+ ", minor=" + minor + ", major=" + major + ", proximity="
				+ proximity + ", place_id=" + place_id + ", date_start="
				+ date_start + ", date_end=" + date_end + ", status=" + status
				+ ", file=" + file + ", object_name=" + object_name
				+ ", url_video=" + url_video + ", url_audio=" + url_audio
				+ ", custom_fields=" + custom_fields + ", virtual=" + virtual
				+ ", heading_start=" + heading_start + ", heading_end="
				+ heading_end + "]";
	}
	
}
