/*
 * Stand-in for the device's Bluetooth radio, which Robolectric doesn't have: not a scanner.
 * It reports the BLE feature, so that BeaconManager.bind() connects, and hands the beacons
 * it is given to the range notifiers that the app registered, for each ranged region that
 * they match, as AltBeacon's scanner does, with AltBeacon's own distance calculator.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

public class BeaconRadio {

	public static void switchOn(Context context) {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(context, null));
	}

	/** A beacon heard at rssi, sending txPower -59 (about 1 m at -60, 2.8 m at -75) */
	public static Beacon beacon(String uuid, int major, int minor, int rssi) {
		return new Beacon.Builder().setId1(uuid).setId2(String.valueOf(major)).setId3(String.valueOf(minor))
				.setTxPower(-59).setRssi(rssi).build();
	}

	public static void range(BeaconManager manager, Beacon... beacons) {
		for (Region region : manager.getRangedRegions()) {
			ArrayList<Beacon> heard = new ArrayList<Beacon>();
			for (Beacon beacon : beacons) {
				if (region.matchesBeacon(beacon)) {
					heard.add(beacon);
				}
			}
			for (RangeNotifier notifier : manager.getRangingNotifiers()) {
				notifier.didRangeBeaconsInRegion(heard, region);
			}
		}
	}
}
