package com.evtafen.bi_tapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for one tapping unit, the device that the app drives; not the real unit. It is built on
 * Robolectric's Bluetooth shadows: it advertises the units' service, offers its GATT services to
 * each connection, keeps in its characteristics what the app writes, sends battery and start
 * notifications, and takes firmware images over the air. Its link delivers every GATT callback a
 * moment later on the main looper, as a phone's Bluetooth stack does.
 */
public class TapperUnit {

  private static final UUID TAPP_SERVICE = UUID.fromString("bcdbd886-bdca-497f-bf16-0af038055c09");
  private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
  private static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
  private static final UUID OTA_SERVICE = UUID.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
  private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  private static final String SILICON_LABS = "Silicon Labs";
  private static final String MANUFACTURER = "Tapping unit maker";

  private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
  private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
  private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
  private static final int UINT8 = BluetoothGattCharacteristic.FORMAT_UINT8;
  private static final int UINT16 = BluetoothGattCharacteristic.FORMAT_UINT16;

  public final String name;
  public final BluetoothDevice device;
  /** The versions that this unit reports after taking a stack image and an app image. */
  public String newStackVersion;
  public String newAppVersion;
  /** Bytes of firmware received over the air. */
  public int received = 0;
  /** When set, the next firmware data write fails and is lost. */
  public boolean failNextDataWrite = false;

  private final BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, 0);
  private final BluetoothGattService info = new BluetoothGattService(INFO_SERVICE, 0);
  private final BluetoothGattService tapp = new BluetoothGattService(TAPP_SERVICE, 0);
  private final BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, 0);
  private final BluetoothGattCharacteristic batteryLevel = add(battery, "00002a19-0000-1000-8000-00805f9b34fb", READ | NOTIFY);
  private final BluetoothGattCharacteristic stackVersion = add(info, "00002a26-0000-1000-8000-00805f9b34fb", READ);
  private final BluetoothGattCharacteristic appVersion = add(info, "00002a28-0000-1000-8000-00805f9b34fb", READ);
  private final BluetoothGattCharacteristic manufacturer = add(info, "00002a29-0000-1000-8000-00805f9b34fb", READ);
  private final BluetoothGattCharacteristic rate = add(tapp, "01e4c916-8d64-4d9a-8636-5f234c8a0f9b", READ | WRITE);
  private final BluetoothGattCharacteristic intensity = add(tapp, "191f6aa1-7450-4cdb-9130-46dc09008bff", READ | WRITE);
  private final BluetoothGattCharacteristic runtime = add(tapp, "288fd262-3aa8-4a2c-ab25-7ac98cc7ee31", READ | WRITE);
  private final BluetoothGattCharacteristic partner = add(tapp, "04e4f157-a75a-4910-9553-54818f106da6", READ | WRITE);
  private final BluetoothGattCharacteristic start = add(tapp, "35258cf8-fb1a-4c0a-96bb-eb7b86e0dc7a", READ | WRITE | NOTIFY);
  private final BluetoothGattCharacteristic runLeft = add(tapp, "e46cf688-8308-4560-9c7f-6e025eb49119", READ);
  private final BluetoothGattCharacteristic otaControl = add(ota, "f7bf3564-fb6d-4e53-88a4-5e37e0326063", WRITE);
  private final BluetoothGattCharacteristic otaData = add(ota, "984227f3-34fc-4045-a5d0-2c581f81a153", WRITE);

  private final Handler handler = new Handler(Looper.getMainLooper());
  private ByteArrayOutputStream image;
  private Link link;

  public TapperUnit(String name, String address, String stack, String app, int batteryLevel,
      int rate, int intensity, int runtime, String partner, int start, int runLeft) {
    this.name = name;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt));
    stackVersion.setValue(stack);
    appVersion.setValue(app);
    manufacturer.setValue(MANUFACTURER);
    this.batteryLevel.setValue(batteryLevel, UINT8, 0);
    this.rate.setValue(rate, UINT16, 0);
    this.intensity.setValue(intensity, UINT8, 0);
    this.runtime.setValue(runtime, UINT8, 0);
    this.partner.setValue(partner);
    this.start.setValue(start, UINT16, 0);
    this.runLeft.setValue(runLeft, UINT16, 0);
  }

  private static BluetoothGattCharacteristic add(BluetoothGattService service, String uuid, int properties) {
    BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    if ((properties & NOTIFY) != 0)
      ch.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
    service.addCharacteristic(ch);
    return ch;
  }

  /**
   * Sends one advertisement: to each scan now running whose filters match it, and kept by the
   * scanner for later scans. An odd TX power level marks discovery mode.
   */
  public void advertise(boolean discoveryMode, int rssi) {
    byte[] nameBytes = name.getBytes();
    ByteBuffer record = ByteBuffer.allocate(3 + 2 + nameBytes.length + 18 + 3).order(ByteOrder.LITTLE_ENDIAN);
    record.put(new byte[] { 2, 0x01, 0x06, (byte) (nameBytes.length + 1), 0x09 }).put(nameBytes);
    record.put(new byte[] { 17, 0x07 })
        .putLong(TAPP_SERVICE.getLeastSignificantBits()).putLong(TAPP_SERVICE.getMostSignificantBits());
    record.put(new byte[] { 2, 0x0A, (byte) (discoveryMode ? -7 : -8) });
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), rssi, System.nanoTime());
    ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
    scanner.addScanResult(result);
  }

  public void setBatteryLevel(int level) {
    batteryLevel.setValue(level, UINT8, 0);
    notifyApp(batteryLevel);
  }

  /** A press on the unit's own button: it tells the app through a start notification. */
  public void pressButton() {
    notifyApp(start);
  }

  /** The radio link drops. */
  public void loseLink() {
    link.gatt.disconnect();
  }

  private void notifyApp(BluetoothGattCharacteristic ch) {
    if (link != null && Arrays.equals(ch.getDescriptor(CCC).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
      handler.post(() -> link.app.onCharacteristicChanged(link.gatt, ch));
  }

  public int rate() {
    return rate.getIntValue(UINT16, 0);
  }

  public int intensity() {
    return intensity.getIntValue(UINT8, 0);
  }

  public int runtime() {
    return runtime.getIntValue(UINT8, 0);
  }

  public String partner() {
    return partner.getStringValue(0);
  }

  /** The start value last written: 0 while the unit is stopped, else when it taps. */
  public int start() {
    return start.getIntValue(UINT16, 0);
  }

  public String stackVersion() {
    return stackVersion.getStringValue(0);
  }

  public String appVersion() {
    return appVersion.getStringValue(0);
  }

  /**
   * What the app writes lands in the characteristic itself; firmware writes are also collected
   * here. An image runs once OTA_END is written: a stack image, which starts with the word
   * "stack", leaves the unit without a running app until an app image follows.
   */
  private void written(BluetoothGattCharacteristic ch) {
    if (ch == otaControl && ch.getIntValue(UINT8, 0) == 0) {
      image = new ByteArrayOutputStream();
    } else if (ch == otaData) {
      image.write(ch.getValue(), 0, ch.getValue().length);
      received += ch.getValue().length;
    } else if (ch == otaControl && ch.getIntValue(UINT8, 0) == 3) {
      if (new String(image.toByteArray()).startsWith("stack")) {
        stackVersion.setValue(newStackVersion);
        manufacturer.setValue(SILICON_LABS);
      } else {
        appVersion.setValue(newAppVersion);
        manufacturer.setValue(MANUFACTURER);
      }
    }
  }

  /** One GATT connection: its callbacks reach the app a moment later, each in its own task. */
  private class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final BluetoothGattCallback app;

    Link(BluetoothGatt gatt) {
      this.gatt = gatt;
      ShadowBluetoothGatt shadow = shadowOf(gatt);
      app = shadow.getGattCallback();
      shadow.setGattCallback(this);
      for (BluetoothGattService service : new BluetoothGattService[] { battery, info, tapp, ota })
        shadow.addDiscoverableService(service);
      handler.post(gatt::connect);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
      handler.post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      handler.post(() -> app.onServicesDiscovered(g, status));
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
      handler.post(() -> app.onCharacteristicRead(g, ch, value, status));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
      boolean failed = failNextDataWrite && ch == otaData;
      if (failed)
        failNextDataWrite = false;
      else
        written(ch);
      handler.post(() -> app.onCharacteristicWrite(g, ch, failed ? BluetoothGatt.GATT_FAILURE : status));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
      handler.post(() -> app.onDescriptorWrite(g, descriptor, status));
    }
  }
}
