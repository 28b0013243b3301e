/*
 * Connects an Android app to a beacon-based content service: AltBeacon ranging finds the nearest
 * beacon in the configured UUID region, and HTTP GET calls fetch the object tied to that beacon
 * and the place it belongs to. getInstanceForApplication must run before setBeaconLayout, bind and
 * onBeaconServiceConnect, because each of them uses the BeaconManager it stores. Each ranging
 * callback picks the closest beacon, checks its distance against the object's proximity band, and
 * passes a match to setLastPlace, which notifies the listener when the place id changes. With
 * caching on, objects come from XFYStorage instead of one request per callback.
 */
package com.nortadex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.squareup.picasso.Picasso;
import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class XFYManager {

	private Context context;
	/**
	 * username, api_key and uuid are static, so a value set through any instance, including one
	 * made by the public constructor, is seen by every instance.
	 */
	private static String username;
	private static String api_key;
	private static String uuid;
	private BeaconManager beaconManager;
	
	private XFYListener _XFYListener;
	private XFYStorage store;
	/**
	 * Holds the instance built by the first getInstance call; later calls return it unchanged.
	 */
	private static XFYManager instance = null;
	/**
	 * Also static; it decides both where ranging looks up objects and which listener callback
	 * setLastPlace fires.
	 */
	private static boolean caching;
	/**
	 * Static, so it holds the image from the latest objectImage call; an object with an empty file
	 * name resets it to null.
	 */
	private static Bitmap loadedImage;
	
	/**
	 * Place id last reported to the listener; 0 means none yet, and objectData never requests
	 * place 0.
	 */
	private int lastPlace = 0;
	/**
	 * Buffer used by setLastPlace; each call adds the new object and then removes the oldest
	 * entry.
	 */
	ArrayList<XFYObject> sample = new ArrayList<XFYObject>();
	
	
	private XFYManager(Context context, String username, String api_key, String uuid, boolean caching) {
		this.context=context;
		this.username=username;
		this.api_key=api_key;
		this.uuid=uuid;
		this.caching=caching;
		// Created after caching and the credentials are set, because the XFYStorage constructor
		// reads isCaching and, when it is true, downloads everything on this thread and uses the
		// context to save images.
		store = new XFYStorage(this);
	}
	
	/**
	 * Leaves context, store and beaconManager null, so getStorage returns null and ranging needs
	 * getInstanceForApplication first; the request methods work through the static credentials.
	 */
	public XFYManager(String username, String api_key, String uuid) {
		this.username=username;
		this.api_key=api_key;
		this.uuid=uuid;
		this.caching=false;
	}

	/**
	 * Only the first call's arguments are used; a later call with other credentials or another
	 * caching flag still gets the original instance.
	 */
	public static XFYManager getInstance(Context context, String username, String api_key, String uuid, boolean caching) {
		if (instance == null) {
			instance = new XFYManager(context, username, api_key, uuid, caching);
		}
		return instance;
	}

	public void getInstanceForApplication(Context context){
		beaconManager = BeaconManager.getInstanceForApplication(context);
	}

	public void setBeaconLayout(String layout){
		// Adds a new parser for the layout string to the manager's list, so repeated calls add
		// more parsers rather than replacing one.
		beaconManager.getBeaconParsers().add(new BeaconParser().
				setBeaconLayout(layout));
	}

	/**
	 * Connects the consumer to the beacon service; ranging itself starts later, in
	 * onBeaconServiceConnect.
	 */
	public void bind(BeaconConsumer consumer){
		beaconManager.bind(consumer);
	}

	public String getUuid(){
		return uuid;
	}

	/** Function to Objects data using api and json parser
	 * by making HTTP request*/
	public ArrayList<XFYObject> objectsData() throws ClientProtocolException, IOException, JSONException {

		// All three request methods pass the static username and api_key to HttpClientFactory and
		// send a relative path to its target host.
		HttpClient httpclient = HttpClientFactory.getThreadSafeClient(username, api_key);
		BasicHttpContext localcontext = HttpClientFactory.getLocalContext();

		HttpHost targetHost = HttpClientFactory.getTargetHost();

		HttpGet httpget = new HttpGet("/api/objectsData/");

		System.out.println("executing request: " + httpget.getRequestLine());
		System.out.println("to target: " + targetHost);

		HttpResponse response = httpclient.execute(targetHost, httpget, localcontext);
		HttpEntity entity = response.getEntity();

		String json;

		ArrayList<XFYObject> list= new ArrayList<XFYObject>();

		// Any status other than 200 returns an empty list, not null.
		if (response.getStatusLine().getStatusCode() == 200){

			json = EntityUtils.toString(entity);

			System.out.println("Json: " + json);

			list  = XFYJson.getDataJson_ObjectsData(json);
		}

		return list;
	}

	/** Function to placeObjects data using api and json parser
	 * by making HTTP request*/
	public XFYPlace placeObjects(int placeID)throws ClientProtocolException, IOException, JSONException {

		HttpClient httpclient = HttpClientFactory.getThreadSafeClient(username, api_key);
		BasicHttpContext localcontext = HttpClientFactory.getLocalContext();

		HttpHost targetHost = HttpClientFactory.getTargetHost();

		/* Specific the request to be GET request*/
		String url = "/api/placeObjects/"+placeID;
		HttpGet httpget = new HttpGet(url);
		System.out.println("executing request: " + httpget.getRequestLine());
		System.out.println("to target: " + targetHost);


		/* Executing the request */
		HttpResponse response = httpclient.execute(targetHost, httpget, localcontext);
		/* Getting the data */
		HttpEntity entity = response.getEntity();

		String json;

		XFYPlace xfy_place = null;

		// A non-200 response returns null, which objectData uses to decide whether to record the
		// place.
		if (response.getStatusLine().getStatusCode() == 200){

			json = EntityUtils.toString(entity);

			xfy_place = XFYJson.getDataJson_PlaceObjects(json);

		}

		return xfy_place;
	}

	/** Function to objectData data using api and json parser
	 * by making HTTP request*/
	public XFYObject objectData(Beacon beacon) throws ClientProtocolException, IOException, JSONException {

		HttpClient httpclient = HttpClientFactory.getThreadSafeClient(username, api_key);
		BasicHttpContext localcontext = HttpClientFactory.getLocalContext();

		HttpHost targetHost = HttpClientFactory.getTargetHost();

		/* Specific the request to be GET request*/
		String url = "/api/objectData/"+uuid+"&"+beacon.getId2().toInt()+"&"+beacon.getId3().toInt();

		Log.i("XFY", url);

		HttpGet httpget = new HttpGet(url);

		System.out.println("executing request: " + httpget.getRequestLine());
		System.out.println("to target: " + targetHost);

		/* Executing the request */
		HttpResponse response = httpclient.execute(targetHost, httpget, localcontext);
		/* Getting the data */
		HttpEntity entity = response.getEntity();

		String json;

		XFYObject xfy_object = null;

		if (response.getStatusLine().getStatusCode() == 200){

			json = EntityUtils.toString(entity);

			xfy_object = XFYJson.getDataJson_ObjectData(json);

		}

		if(xfy_object != null) {
			Log.i("XFY","MANAGED = " + xfy_object.isManaged(beacon));
		}

		// A place request is made only when the beacon's distance lies in the object's proximity
		// band and the object's place is nonzero and differs from lastPlace; setLastPlace runs
		// only when that place loads.
		if(xfy_object != null && xfy_object.isManaged(beacon)) {

			if(xfy_object.getPlace_id()!=lastPlace && xfy_object.getPlace_id()!=0) {
			
				XFYPlace xfy_place = placeObjects(xfy_object.getPlace_id());
				Log.i("XFY", String.valueOf(xfy_place));
				
				if (xfy_place != null) {
					setLastPlace(xfy_object);
				}
			}
		}
		return xfy_object;
	}

	/** Loads the image file of an object from the image host;
	 * returns null if the object has no file*/
	public Bitmap objectImage(XFYObject xfy_object) throws ClientProtocolException, IOException, JSONException {

		// The URL is the xfy.images system property, or its built-in default host, followed by the
		// username, "/" and the object's file name.
		String imageUrl= System.getProperty("xfy.images", "https://cdn.example/")+username+"/"+xfy_object.getFile();

		Log.i("XFY", imageUrl);
		
		// getFile must be non-null; an empty name skips the download and returns null.
		if(xfy_object.getFile().isEmpty()){
			loadedImage = null;
		}
		else{
			LoadImage loadImage = new LoadImage();
			// doInBackground is called directly, so Picasso runs synchronously on the calling
			// thread and onPostExecute never runs; Picasso's get refuses the main thread, and that
			// error is caught, giving null.
			loadedImage=loadImage.doInBackground(imageUrl);
		}
		return loadedImage;
	}

	/* Loads an image from a URL with Picasso */
	private class LoadImage extends AsyncTask<String, String, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... args) {
			Bitmap bitmap = null;
			try {
				// Scales the image to 100x100 pixels; any failure is printed and yields a null
				// bitmap.
				bitmap = Picasso.with(context).load(args[0]).//to load a string value as a URL value.
					resize(100, 100).
					noFade().//Picasso by default animates the resource into the ImageView.
					get();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/* Keep the loaded image */
		@Override
		protected void onPostExecute(Bitmap image) {

			if(image != null){
				loadedImage=image;
			}
		}
	}

	public UUID getUUIDOBject(){
		// UUID.fromString throws IllegalArgumentException when uuid is not in the standard dashed
		// form.
		return UUID.fromString(uuid);
	}

	public byte[] getUUIDByteOBject() throws IOException{

		UUID uuid = UUID.fromString(this.uuid);
		ByteArrayOutputStream ba = new ByteArrayOutputStream(16);
		DataOutputStream da = new DataOutputStream(ba);

		// DataOutputStream writes big-endian, so the 16 bytes follow the UUID's hex digits in
		// order; a uuid starting "01234567-" yields 0x01, 0x23, 0x45, 0x67 first.
		da.writeLong(uuid.getMostSignificantBits());
		da.writeLong(uuid.getLeastSignificantBits());

		return ba.toByteArray();
	}

	public boolean isCaching() {
		return caching;
	}

	public void setLastPlace(XFYObject obj){
		XFYObject lastObj = null;
		sample.add(obj);
		
		if(sample.size()>0){
			
			Log.i("XFY", "================== NEW SAMPLE ================");
			Log.i("XFY", "SIZE = "+sample.size());
			
			for(XFYObject item : sample){
				
				int count = 0;
				
				Log.i("XFY", ""+item.getPlace_id());
				 for (XFYObject item2 : sample) {
					if(item2.getPlace_id()==item.getPlace_id()){
						count++;
					}
				}
				 
				 if (count>=0) {
					lastObj = item;
				}
			}
			Log.i("XFY", "================== END SAMPLE ================");
			sample.remove(0);
		}
		
		
		// A listener must be set before any place is reported; it is called only when the chosen
		// object's place differs from lastPlace, through onCachedPlaceChange when caching and
		// didFindPlaces otherwise.
		if(lastObj!=null && lastObj.getPlace_id()!=lastPlace){
			this.lastPlace = lastObj.getPlace_id();
			if(isCaching()){
				_XFYListener.onCachedPlaceChange(lastObj);
			}
			else{
				_XFYListener.didFindPlaces(lastObj);
			}
		}
	}

	public Context getContext() {
		return context;
	}

	public String getUsername() {
		return username;
	}
	
	public void setUsername(String username){
		this.username = username;
	}

	public String getApi_key() {
		return api_key;
	}
	
	public void setApi_key(String api_key){
		this.api_key = api_key;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public XFYStorage getStorage(){
		return store;
	}
	
	public XFYListener getListener(XFYListener listener) {
		return _XFYListener;
	}
	
	public void setListener(XFYListener listener){
		this._XFYListener = listener;
	}

	public void onBeaconServiceConnect() {

		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

				try {
					Beacon closer = null;
					// Keeps the beacon with the smallest estimated distance; on a tie the first
					// one iterated stays.
					if (beacons.size() > 0) {
						//find the closest beacon
						for (Beacon beacon : beacons) {

							Log.i("XFY", "MAJOR = " + beacon.getId2().toString() + " MINOR = " + beacon.getId3().toString());
							Log.i("XFY", "DISTANCE = " + beacon.getDistance());
							if(closer==null ){
								closer = beacon;
							}else if(beacon.getDistance()<closer.getDistance()){
								closer = beacon;
							}
						}
					}
				
					if(closer!=null){
						// Without caching each callback makes a network request for the closest
						// beacon; with caching the stored objects are scanned for a matching major
						// and minor, and each managed match goes to setLastPlace.
						if(!isCaching()){
							XFYObject xfy_closer = objectData(closer);
							if(xfy_closer != null && xfy_closer.isManaged(closer)){
								setLastPlace(xfy_closer);
							}
						}
						else{
							for(XFYObject obj : getStorage().getObjects()){
								if(obj.getMajor()==closer.getId2().toInt() && obj.getMinor()==closer.getId3().toInt()){
									if(obj.isManaged(closer)){
										Log.i("XFY", "CLOSER = "+obj.getPlace_id());
										setLastPlace(obj);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		try {
			// The region matches beacons whose first identifier is the SDK uuid, with any major
			// and minor.
			beaconManager.startRangingBeaconsInRegion(new Region(
					"region",
					Identifier.parse(getUuid()),
					null,
					null
					));
		} catch (RemoteException e) {
			e.printStackTrace();
		}


	}

}
