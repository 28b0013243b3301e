/*
 * Robolectric tests of the SDK against the XFYServer read from the stubs directory, which serves
 * its data file over HTTPS on a free loopback port. Before each test, system properties point the
 * SDK at that server and BeaconRadio turns on the Bluetooth LE feature. Tests make managers with
 * start or the public constructor, call the API or range beacons through BeaconRadio, and compare
 * what the listener recorded in heard.
 */
package com.nortadex.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.BeaconRadio;
import stubs.XFYServer;

/**
 * Native graphics mode decodes real pixels, so getPixel in loadsAnObjectsImage sees the image's
 * colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XFYManagerTest {

	static final String UUID_TEXT = "C319945D-D952-459D-B6FD-5D99D920A90E";
	/**
	 * Static, so the server starts once and later tests reuse it; 0 means not yet started.
	 */
	static int port;

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test object per test, so this list starts empty each time.
	 */
	List<String> heard = new ArrayList<String>();
	XFYListener listener = new XFYListener() {
		public void didFindPlaces(XFYObject object) {
			heard.add("found " + object.getObject_id());
		}
		public void onCachedPlaceChange(XFYObject object) {
			heard.add("cached " + object.getObject_id());
		}
	};

	@Before
	public void startServer() throws Exception {
		if (port == 0) {
			// start(0) takes a free port, and the port actually bound is read back from the
			// server's address.
			port = new XFYServer(new File("stubs")).start(0).getAddress().getPort();
		}
		System.setProperty("xfy.host", "127.0.0.1");
		System.setProperty("xfy.port", String.valueOf(port));
		// xfy.images names the same server's root, over https.
		System.setProperty("xfy.images", "https://127.0.0.1:" + port + "/");
		BeaconRadio.switchOn(context);
	}

	static void dropInstance() throws Exception {
		// Sets XFYManager's static field instance to null by reflection, so no manager from an
		// earlier test is left there.
		Field instance = XFYManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A new manager for the demo account, as an app starts it: off the main thread */
	XFYManager start(boolean caching) throws Exception {
		dropInstance();
		XFYManager xfy = offMain(() -> XFYManager.getInstance(context, "demo", "demo-key", UUID_TEXT, caching));
		xfy.setListener(listener);
		return xfy;
	}

	static <T> T offMain(Callable<T> call) throws Exception {
		// get blocks until the call ends and rethrows its failure wrapped in an
		// ExecutionException.
		return Executors.newSingleThreadExecutor().submit(call).get();
	}

	static Beacon beaconAt(double distance) {
		return new Beacon() {
			{
				// Sets the distance field directly, in metres, so isManaged sees exactly this
				// value rather than one worked out from a signal strength.
				mDistance = distance;
			}
		};
	}

	@Test
	public void startsForAnAccount() throws Exception {
		XFYManager xfy = start(false);
		UUID uuid = UUID.fromString(UUID_TEXT);
		assertEquals(uuid, xfy.getUUIDOBject());
		// The byte form is the UUID's 16 bytes, most significant long first, big-endian as
		// ByteBuffer writes by default.
		assertArrayEquals(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
				.putLong(uuid.getLeastSignificantBits()).array(), xfy.getUUIDByteOBject());
	}

	@Test
	public void listsTheAccountsObjects() throws Exception {
		// The public constructor takes no context, so objectsData runs without start.
		ArrayList<XFYObject> objects = new XFYManager("demo", "demo-key", UUID_TEXT).objectsData();
		assertEquals(4, objects.size());
		assertEquals("Welcome desk", objects.get(0).getTitle());
		// Index 1 is the first object's second custom field.
		assertEquals("9-17", objects.get(0).getCustom_FieldValue(1));
		assertEquals("F", objects.get(2).getProximity());
	}

	@Test
	public void getsAPlaceWithItsObjects() throws Exception {
		XFYPlace place = start(false).placeObjects(2);
		assertEquals("Gallery", place.getPlaceName());
		assertEquals(2, place.getPlaceObjects().size());
		// Index 1 is the second of the place's two objects.
		assertEquals("statue.png", place.getPlaceObject(1).getFile());
	}

	@Test
	public void looksABeaconUpAndTellsOfANewPlaceOnce() throws Exception {
		XFYManager xfy = start(false);
		Beacon beacon = BeaconRadio.beacon(UUID_TEXT, 1, 1, -60);
		assertEquals("Welcome desk", xfy.objectData(beacon).getTitle());
		// The second lookup of the same beacon adds nothing to heard, so the place is told once.
		xfy.objectData(beacon);
		assertEquals(List.of("found 1"), heard);
	}

	@Test
	public void objectRules_proximityRangesAndMissingCustomField() {
		XFYObject obj = new XFYObject();
		obj.setCustom_Fields(new ArrayList<XFYObject_Custom_Fields>(List.of(new XFYObject_Custom_Fields("floor", "0"))));
		// Only index 0 exists, and index 1 gives an empty string rather than an exception.
		assertEquals("", obj.getCustom_FieldValue(1));
		String[] proximities = { "I", "N", "F", "U" };
		double[][] inside = { { 0, 0.3 }, { 0.3, 2.3 }, { 2.3, 100 }, { 0, 100 } };
		for (int i = 0; i < proximities.length; i++) {
			obj.setProximity(proximities[i]);
			// Both bounds count as inside, e.g. for N 0.3 m and 2.3 m are managed while 0.29 m and
			// 2.31 m are not; U spans 0 to 100 m.
			assertTrue(obj.isManaged(beaconAt(inside[i][0])) && obj.isManaged(beaconAt(inside[i][1])));
			assertFalse(obj.isManaged(beaconAt(inside[i][0] - 0.01)) || obj.isManaged(beaconAt(inside[i][1] + 0.01)));
		}
	}

	@Test
	public void refusedAccount_givesEmptyAnswers() throws Exception {
		XFYManager xfy = start(false);
		// With the wrong key, the server's basic authenticator refuses every /api/ call.
		xfy.setApi_key("wrong-key");
		try {
			assertTrue(xfy.objectsData().isEmpty());
			assertNull(xfy.placeObjects(1));
			assertNull(xfy.objectData(BeaconRadio.beacon(UUID_TEXT, 1, 1, -60)));
		} finally {
			// Puts the key back even when an assertion fails, so the manager is left as start made
			// it.
			xfy.setApi_key("demo-key");
		}
	}

	@Test
	public void loadsAnObjectsImage() throws Exception {
		XFYManager xfy = start(false);
		ArrayList<XFYObject> objects = xfy.objectsData();
		// objectImage is called off the main thread, as start's manager is made.
		Bitmap image = offMain(() -> xfy.objectImage(objects.get(0)));
		assertEquals(100, image.getWidth());
		assertEquals(100, image.getHeight());
		assertEquals(Color.rgb(200, 40, 40), image.getPixel(50, 50));
		// The second object's image is not served, and the answer is null.
		assertNull(offMain(() -> xfy.objectImage(objects.get(1))));
	}

	@Test
	public void cachesEverythingOnTheDevice() throws Exception {
		XFYStorage storage = start(false).getStorage();
		List<Integer> progress = new ArrayList<Integer>();
		// Each progress report is added to the list, as a percentage.
		storage.setWorker(progress::add);
		storage.fetchAll();
		// Polls for up to 200 × 50 ms = 10 s until three reports have come in.
		for (int i = 0; i < 200 && progress.size() < 3; i++) {
			Thread.sleep(50);
		}
		assertEquals(List.of(25, 50, 75), progress);
		assertEquals(4, storage.getObjects().size());
		assertEquals("Entrance hall", storage.getPlace(1).getPlaceName());
		assertEquals("Gallery", storage.getPlace(2).getPlaceName());
		assertEquals(100, storage.showImage("painting.png").getWidth());
		// After destroy, the stored objects are gone and places read back as null.
		storage.destroy();
		assertTrue(storage.getObjects().isEmpty());
		assertNull(storage.getPlace(1));
	}

	/** Starts ranging as an app does, hears a beacon that the account doesn't know, one nearer than
	 * its object's proximity (far), two beacons twice, then the next place */
	void rangeAsAnApp(XFYManager xfy) {
		xfy.getInstanceForApplication(context);
		// A layout with a 16-byte id1 at bytes 4 to 19, 2-byte id2 and id3, and the power byte at
		// 24, as BeaconRadio's beacons carry.
		xfy.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
		xfy.bind(new BeaconConsumer() {
			public void onBeaconServiceConnect() {
				// Registering the ranging happens here, and BeaconRadio.range reaches only regions
				// already ranged, so it must run before the range calls below.
				xfy.onBeaconServiceConnect();
			}
			public Context getApplicationContext() {
				return context;
			}
			public void unbindService(ServiceConnection connection) {
				context.unbindService(connection);
			}
			public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
				return context.bindService(intent, connection, mode);
			}
		});
		BeaconManager beacons = BeaconManager.getInstanceForApplication(context);
		// Neither the account nor its objects know major 9, minor 9.
		BeaconRadio.range(beacons, BeaconRadio.beacon(UUID_TEXT, 9, 9, -60));
		// At -60 this beacon is about 1 m off, nearer than its object's far proximity allows.
		BeaconRadio.range(beacons, BeaconRadio.beacon(UUID_TEXT, 2, 1, -60));
		for (int i = 0; i < 2; i++) {
			// At -75 the first is about 2.8 m off, inside far; the pair is heard twice.
			BeaconRadio.range(beacons, BeaconRadio.beacon(UUID_TEXT, 2, 1, -75), BeaconRadio.beacon(UUID_TEXT, 1, 1, -60));
		}
		BeaconRadio.range(beacons, BeaconRadio.beacon(UUID_TEXT, 2, 2, -60));
	}

	/** Online, with a manager made by the public constructor, so that no singleton stands behind it */
	@Test
	public void rangesBeaconsOnline() throws Exception {
		// The manager is made directly, so no singleton is cleared or used by start.
		dropInstance();
		XFYManager xfy = new XFYManager("demo", "demo-key", UUID_TEXT);
		xfy.setListener(listener);
		rangeAsAnApp(xfy);
		// Only objects 1 and 4 are told, once each, in the order heard.
		assertEquals(List.of("found 1", "found 4"), heard);
	}

	@Test
	public void rangesBeaconsFromTheCache() throws Exception {
		rangeAsAnApp(start(true));
		// With caching on, the same beacons come back through onCachedPlaceChange instead.
		assertEquals(List.of("cached 1", "cached 4"), heard);
	}
}
