/*
 * Downloads and keeps the SDK's data. fetchObjects loads every object, then fetchPlaces loads each
 * distinct place once and saves each object's image to an app-private file named after the
 * object's file, reporting percent progress to an XFYWorker. fetchObjects must run first, since
 * the loop and the percent denominator come from its result. fetchAll runs both steps on a new
 * thread and fetchAlla runs them on the caller's thread; showImage reads a saved image back.
 */
package com.nortadex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class XFYStorage {
	
	/**
	 * volatile, so a thread reading getObjects sees the list that fetchAll's thread stores.
	 */
	volatile ArrayList<XFYObject> xfy_objects;
	Map<Integer,XFYPlace> places = Collections.synchronizedMap(new HashMap<Integer,XFYPlace>());
	XFYManager xfy;
	
	int downloaded = 0;
	/**
	 * Object count from the last successful fetchObjects, used as the percent denominator.
	 */
	int size = 0;
	
	
	public XFYStorage(XFYManager xfy){
		this.xfy=xfy;
		this.xfy_objects = new ArrayList<XFYObject>();
		places = Collections.synchronizedMap(new HashMap<Integer,XFYPlace>());
		if(xfy.isCaching()){
			fetchAlla();
		}
	}
	

	/*Function to retrieve all object data*/
	public void fetchObjects(){
		
		try {
			xfy_objects=xfy.objectsData();
			// If objectsData throws, the previous list and size stay.
			size=xfy_objects.size();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/*Retrieves the data of each place just once and stores the object images*/
	public void fetchPlaces(){

		downloaded = 0;
		for (XFYObject object : xfy_objects) {

			
			// Places are fetched once per id; a null result still makes get return null, so that
			// id is requested again for the next object that names it.
			if(places.get(object.getPlace_id())==null){
				try {
					places.put(object.getPlace_id(), xfy.placeObjects(object.getPlace_id()));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			
			try {
					Bitmap pic = xfy.objectImage(object);
			   		if(pic!=null){
			   			downloaded++;
			   			// Integer percent, for example 3 of 8 gives 37; only non-null images
			   			// count, so objects without a file keep the total below 100.
			   			Log.i("XFY", "Download (%) "+(downloaded*100/size)+"/100");
			   			saveImageToInternalStorage(pic,object.getFile());
			   			if(_XFYWorker!=null){
			   				_XFYWorker.onFetchProgress(downloaded*100/size);
			   			}
			   		}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	public ArrayList<XFYObject> getObjects(){
		return xfy_objects;
	}
	
	
	public XFYPlace getPlace(int n){

		return places.get(n);
	}
	
	/*Function to retrieve all data of place and objects just once*/
	public void fetchAll(){
		
		Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
    	
            	fetchObjects();
            	fetchPlaces();

            }
        });
        thread.start();
		
	
	}
	/**
	 * Same steps as fetchAll but blocking; the constructor uses it when caching is on.
	 */
	public void fetchAlla(){
	
    	fetchObjects();
    	fetchPlaces();
     
	}
	
	public void destroy(){
		places.clear();
		xfy_objects.clear();
	}
	
	public XFYWorker getWorker(XFYWorker worker) {
		return _XFYWorker;
	}
	
	public void setWorker(XFYWorker worker){
		this._XFYWorker = worker;
	}

	private XFYWorker _XFYWorker;


	public boolean saveImageToInternalStorage(Bitmap image, String name){

	    try {
	        FileOutputStream fos = xfy.getContext().openFileOutput(name, Context.MODE_PRIVATE);

	        // Writing the bitmap to the output stream
	        image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	        fos.close();

	        return true;
	    } catch (Exception e) {
	        Log.e("saveToInternalStorage()", e.getMessage());
	        return false;
	    }
	}
		
	/**
	 * Returns null when the file is missing or cannot be decoded.
	 */
	public Bitmap showImage(String name){
		Bitmap pic = null;
		
		try {
		    File filePath = xfy.getContext().getFileStreamPath(name);
		    FileInputStream fi = new FileInputStream(filePath);
		    pic = BitmapFactory.decodeStream(fi);
		    fi.close();
		} catch (Exception ex) {
		    Log.e("getThumbnail() on internal storage", ex.getMessage());
		}
		return pic;
	}


	
}
