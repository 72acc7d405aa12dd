/*
 * Drives BleManager against TapperUnit objects on Robolectric's Bluetooth shadows. Units
 * advertise, the main looper is idled to run their queued GATT callbacks, and the manager's slots,
 * broadcasts and saved settings are checked. The cases cover pairing in discovery mode,
 * reconnecting by saved name, resuming an update cut short before any scan, and a saved update
 * whose address cannot be used.
 */
package com.evtafen.bi_tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

  /**
   * The preferences the manager reads and writes: per slot, a name under "Tapper n", an address
   * under "Tapper n id" and an updating flag under "Tapper n updating".
   */
  private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
      .getSharedPreferences("com.evtafen.bi_tapp.settings", Context.MODE_PRIVATE);

  @Before
  public void bluetoothOn() {
    // Runs before each case so the adapter reports Bluetooth on.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
  }

  /**
   * Unit n gets an address ending in 0n, battery 70+n, rate 300, intensity 40+n, runtime 10, an
   * empty partner and start 0, so unit 1 reports battery 71. n must be a single digit to keep the
   * address valid. The new versions set here are those a firmware update ends at.
   */
  static TapperUnit unit(String name, int n, String stack, String app, int runLeft) {
    TapperUnit unit = new TapperUnit(name, "00:11:22:33:44:0" + n, stack, app, 70 + n, 300, 40 + n, 10, "", 0, runLeft);
    unit.newStackVersion = "2.1.1.1691";
    unit.newAppVersion = "1.0.5";
    return unit;
  }

  /**
   * Counts READY broadcasts for one slot among all that the application has sent.
   */
  private long readyBroadcasts(int tapper_instance) {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .filter(i -> BleManager.ACTION_TAPPER_READY.equals(i.getAction())
            && i.getIntExtra(BleManager.EXTRA_TAPPER_INSTANCE, -1) == tapper_instance)
        .count();
  }

  @Test
  public void pairsTwoUnitsInDiscoveryModeHeldCloseAndIgnoresOthers() {
    BleManager manager = Robolectric.setupService(BleManager.class);
    TapperUnit left = unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 0);
    TapperUnit right = unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 0);
    TapperUnit far = unit("Tapper F", 3, "2.1.1.1691", "1.0.5", 0);
    TapperUnit stranger = unit("Tapper S", 4, "2.1.1.1691", "1.0.5", 0);
    manager.startScanning();
    // The far unit is in discovery mode but weaker (-70), and the stranger is close but not in
    // discovery mode; neither gets a GATT connection.
    far.advertise(true, -70);
    stranger.advertise(false, -40);
    left.advertise(true, -40);
    right.advertise(true, -40);
    // Runs the queued connection, discovery and read callbacks.
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(manager.tappersCheckReady());
    assertEquals(left.device, manager.bleTapp[0].device);
    assertEquals(right.device, manager.bleTapp[1].device);
    assertTrue(shadowOf(far.device).getBluetoothGatts().isEmpty());
    assertTrue(shadowOf(stranger.device).getBluetoothGatts().isEmpty());
    assertEquals(1, readyBroadcasts(0));
    assertEquals(1, readyBroadcasts(1));
    // The settings come from the left unit, slot 0.
    assertEquals(left.rate(), manager.getRate());
    assertEquals(left.intensity(), manager.getIntensity());
    assertEquals(left.runtime(), manager.getRuntime());
    assertEquals(left.stackVersion(), manager.bleTapp[0].firmwareVersion);
    assertEquals(71, manager.getBatteryLevel(0));
    assertEquals(72, manager.getBatteryLevel(1));
    assertEquals("Tapper L", prefs.getString("Tapper 0", ""));
    assertEquals("Tapper R", prefs.getString("Tapper 1", ""));

    // Starting writes each unit's partner as the other unit's name.
    manager.startTapping();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Tapper R", left.partner());
    assertEquals("Tapper L", right.partner());
  }

  @Test
  public void savedNamesReconnectWithoutDiscoveryMode() {
    prefs.edit().putString("Tapper 0", "Tapper L").putString("Tapper 1", "Tapper R").commit();
    TapperUnit left = unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 0);
    TapperUnit right = unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 0);
    // Advertised before scanning starts, so these results reach the manager only as results the
    // scanner kept. Right advertises first, at a weak -80, yet still lands in slot 1, following
    // the saved names.
    right.advertise(false, -80);
    left.advertise(false, -80);
    BleManager manager = Robolectric.setupService(BleManager.class);
    manager.startScanning();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(manager.tappersCheckReady());
    assertEquals(left.device, manager.bleTapp[0].device);
    assertEquals(right.device, manager.bleTapp[1].device);
  }

  @Test
  public void anUpdateCutShortResumesBeforeScanningAndEndsAtTheNewVersions() {
    prefs.edit().putString("Tapper 0", "Tapper L").putString("Tapper 0 id", "00:11:22:33:44:01")
        .putBoolean("Tapper 0 updating", true).putString("Tapper 1", "Tapper R").commit();
    TapperUnit left = unit("Tapper L", 1, "2.1.0.1500", "1.0.4", 0);
    TapperUnit right = unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 0);
    left.advertise(false, -80);
    right.advertise(false, -80);
    BleManager manager = Robolectric.setupService(BleManager.class);
    manager.startScanning();
    // Checked before idling: startScanning connects to the saved address at once, marks the slot
    // waiting and starts no scan.
    assertEquals(BleManager.UPDATE_MODE_WAITING, manager.getUpdateMode(0));
    assertTrue(scans().isEmpty());
    assertEquals(1, shadowOf(left.device).getBluetoothGatts().size());

    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("2.1.1.1691", left.stackVersion());
    assertEquals("1.0.5", left.appVersion());
    assertFalse(prefs.getBoolean("Tapper 0 updating", true));
    // Reports -1 rather than either update mode once the update is done and its saved flag is
    // cleared.
    assertEquals(-1, manager.getUpdateMode(0));
    assertTrue(manager.tappersCheckReady());
  }

  @Test
  public void aSavedUpdateWithAnInvalidAddressLeavesItsSlotWaiting() {
    // An address that cannot be parsed keeps slot 1 waiting, and no scan starts, even after
    // idling.
    prefs.edit().putString("Tapper 1", "Tapper R").putString("Tapper 1 id", "no address")
        .putBoolean("Tapper 1 updating", true).commit();
    BleManager manager = Robolectric.setupService(BleManager.class);
    manager.startScanning();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(BleManager.UPDATE_MODE_WAITING, manager.getUpdateMode(1));
    assertTrue(scans().isEmpty());
  }

  private List<ShadowBluetoothLeScanner.ScanParams> scans() {
    return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
  }
}
