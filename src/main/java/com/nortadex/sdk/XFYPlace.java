/*
 * Data holder for a place returned by placeObjects: its id, name, ordered flag and the objects in
 * it, which XFYStorage keeps per place id.
 */
package com.nortadex.sdk;

import java.util.ArrayList;

public class XFYPlace {

	private int placeId;
	private String placeName;
	/**
	 * Boxed, so it stays null until set.
	 */
	private Boolean isOrdered;
	private ArrayList<XFYObject> placeObjects;
	
	public int getPlaceId() {
		return placeId;
	}
	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}
	public String getPlaceName() {
		return placeName;
	}
	public void setPlaceName(String placeName) {
		this.placeName = placeName;
	}
	public Boolean isOrdered() {
		return isOrdered;
	}
	public void isOrdered(Boolean isOrdered) {
		this.isOrdered = isOrdered;
	}
	public ArrayList<XFYObject> getPlaceObjects() {
		return placeObjects;
	}
	public void setPlaceObjects(ArrayList<XFYObject> placeObjects) {
		this.placeObjects = placeObjects;
	}
	public XFYObject getPlaceObject(int num) {
		return placeObjects.get(num);
	}
	/**
	 * Appends to the existing list, so setPlaceObjects must supply a list first; getPlaceObject
	 * throws for an index outside it.
	 */
	public void setPlaceObject(XFYObject object) {
		this.placeObjects.add(object);
	}
	@Override
	public String toString() {
		return "XFYPlace [placeId=" + placeId + ", placeName=" + placeName
				+ ", isOrdered=" + isOrdered + ", placeObjects="
				+ placeObjects + "]";
	}
	
}
