/*
 * Drives one BLE tapper device over GATT on Android: it connects, runs a fixed chain of reads and
 * notification set-ups, then writes changed settings or a start command on request. Each GATT
 * request finishes in a callback of mGattCallback, and that callback, through characteristicUpdate
 * or onDescriptorWrite, issues the next request, so only one request is outstanding at a time. The
 * fields mService and mCharacteristic are shared by these steps and hold the service and
 * characteristic of the pending request. Progress is kept in state, exposed through the tapper
 * query methods and reported to BleManager through callbacks that carry tapper_instance.
 */
package com.evtafen.bi_tapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;

public class BleTapp {
    private static final String TAG = BleTapp.class.getSimpleName();

    /**
     * Set by the caller before connect(). It is cleared on disconnect or when connectGatt fails,
     * so a new device must be assigned before reconnecting.
     */
    public BluetoothDevice device;

    private BluetoothGatt mBleGatt;
    /**
     * Passed to connectGatt as the Context and receives the progress callbacks. disconnect(true)
     * nulls it, after which the disconnect callback reports nothing.
     */
    public BleManager mBleManager;

    /**
     * Switched between the battery, device information and tapper services as the initial reads
     * move on. After the software-version read it stays on the tapper service, which writeSettings
     * and startTapper rely on.
     */
    private BluetoothGattService mService;
    private BluetoothGattCharacteristic mCharacteristic;

    public String firmwareVersion;
    public String softwareVersion;

    /**
     * Cached tapper settings, filled by the initial reads and changed through the setters. They
     * are sent as 16 bits for rate, 8 bits for intensity and runtime, and a string for partner.
     */
    public int rate;
    public int intensity;
    public int runtime;
    public String partner;

    /**
     * Values the device reports: batteryLevel (8 bit) and start (16 bit) also arrive by
     * notification, while runLeft (16 bit) is read once at the end of the initial chain.
     */
    public int batteryLevel = 0;
    public int runLeft = 0;
    public int start = 0;

    /**
     * Dirty flags set by the setters and cleared one at a time by writeNextCharacteristic, so only
     * changed settings are sent.
     */
    private boolean rate_updated = false;
    private boolean intensity_updated = false;
    private boolean runtime_updated = false;
    private boolean partner_updated = false;

    /**
     * Passed back in every BleManager callback so the manager can tell which tapper reported.
     */
    public int tapper_instance;

    /**
     * Reset on disconnect so the next connection repeats the full read chain.
     */
    public boolean readCharacteristics; // has intial reads been done
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_DISCONNECTING = 1;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_DISCOVERING = 5;
    private static final int STATE_DISCOVERED = 6;
    private static final int STATE_READING = 7;
    private static final int STATE_READY = 8;
    private static final int STATE_WRITING = 9;
    private static final int STATE_WRITTEN = 10;
    private static final int STATE_START_WRITING = 11;
    private static final int STATE_START_WRITTEN = 12;
    private static final int STATE_UPDATING = 13;


    /**
     * Only READY, WRITTEN, START_WRITTEN and DISCONNECTING are tested by this class. The other
     * values record progress through connection, discovery, reads and writes.
     */
    private int state = STATE_DISCONNECTED;

    private final
    ParcelUuid BLETappServiceUUID                          =
            ParcelUuid.fromString("bcdbd886-bdca-497f-bf16-0af038055c09");
    private final
    ParcelUuid BLETappCharacteristicRateUUID               =
            ParcelUuid.fromString("01e4c916-8d64-4d9a-8636-5f234c8a0f9b");
    private final
    ParcelUuid BLETappCharacteristicIntensityUUID          =
            ParcelUuid.fromString("191f6aa1-7450-4cdb-9130-46dc09008bff");
    private final
    ParcelUuid BLETappCharacteristicRuntimeUUID            =
            ParcelUuid.fromString("288fd262-3aa8-4a2c-ab25-7ac98cc7ee31");
    private final
    ParcelUuid BLETappCharacteristicPartnerUUID            =
            ParcelUuid.fromString("04e4f157-a75a-4910-9553-54818f106da6");
    private final
    ParcelUuid BLETappCharacteristicStartUUID              =
            ParcelUuid.fromString("35258cf8-fb1a-4c0a-96bb-eb7b86e0dc7a");
    private final
    ParcelUuid BLETappCharacteristicRunleftUUID            =
            ParcelUuid.fromString("e46cf688-8308-4560-9c7f-6e025eb49119");
    private final
    ParcelUuid BLEBatteryServiceUUID                       =
            ParcelUuid.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private final
    ParcelUuid BLEBatteryCharacteristicUUID                =
            ParcelUuid.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private final
    ParcelUuid BLEClientCharacteristicConfig               =
            ParcelUuid.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final
    ParcelUuid BLEDeviceInformationServiceUUID             =
            ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private final
    ParcelUuid BLEDeviceInformationCharacteristicFirmwareVersion         =
            ParcelUuid.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private final
    ParcelUuid BLEDeviceInformationCharacteristicSoftwareVersion         =
            ParcelUuid.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    /**
     * Marks rate dirty only when it differs, so setRate(120) called twice leaves one pending
     * write. Nothing is sent until writeSettings is called.
     */
    void setRate(int r) {
        if (r != rate) {
            rate = r;
            rate_updated = true;
        }
    }

    void setIntensity(int i) {
        if (i != intensity) {
            intensity = i;
            intensity_updated = true;
        }
    }

    void setRuntime(int rt) {
        if (rt != runtime) {
            runtime = rt;
            runtime_updated = true;
        }
    }

    /**
     * Compares by content, and a null current partner always counts as a change.
     */
    void setPartner(String p) {
        if (partner == null || !p.equals(partner)) {
            partner = p;
            partner_updated = true;
        }
    }

    public void connect() {
        if (device == null) {
            Log.e(TAG, "No device in connect()");
            return;
        }

        // autoConnect false asks for a direct connection, and progress arrives in
        // mGattCallback.onConnectionStateChange.
        mBleGatt = device.connectGatt(mBleManager, false, mGattCallback);
        if (mBleGatt != null) {
            state = STATE_CONNECTING;
            // Clears the stack's cached service table so that discovery reflects the device's
            // current GATT layout. The result is ignored.
            refreshDeviceCache();
        } else {
            device = null;
        }
    }

    /**
     * Marking DISCONNECTING before the disconnect call keeps the callback from restarting scanning.
     */
    public void disconnect(boolean destroy) {
        if (mBleGatt != null) {
            state = STATE_DISCONNECTING;
            mBleGatt.disconnect();
        }
        // With destroy set, mBleManager is nulled, so the later disconnect callback neither
        // restarts scanning nor calls tapperDisconnect.
        if (destroy)
            mBleManager = null;
    }

    /**
     * Invokes BluetoothGatt's non-public refresh method by reflection. It returns false when the
     * lookup or the call fails and logs instead of throwing.
     */
    private boolean refreshDeviceCache() {
        boolean result = false;
        try {
            Method refresh = mBleGatt.getClass().getMethod("refresh");
            if (refresh != null)
                result = (Boolean) refresh.invoke(mBleGatt);
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return result;
    }

    public boolean tapperIsReady() {
        return state == STATE_READY;
    }

    public boolean tapperHasWritten() { return state == STATE_WRITTEN; }

    public boolean tapperHasStartWritten() { return state == STATE_START_WRITTEN; }

    public void setTapperReady() { state = STATE_READY; }

    public void setTapperUpdating() { state = STATE_UPDATING; }

    /**
     * Needs the tapper service in mService, so it works only after the initial chain. Completion
     * shows as STATE_START_WRITTEN once onCharacteristicWrite sees the start characteristic. time
     * is sent as 16 bits, low byte first, so 300 goes out as bytes 0x2C 0x01.
     */
    public void startTapper(int time) {
        state = STATE_START_WRITING;
        start = time;
        mCharacteristic = mService.getCharacteristic(BLETappCharacteristicStartUUID.getUuid());
        mCharacteristic.setValue(time, BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBleGatt.writeCharacteristic(mCharacteristic);
    }

    /**
     * Sends all dirty settings, one per write. It returns false if the first write cannot be
     * queued.
     */
    public boolean writeSettings() {
        state = STATE_WRITING;
        return writeNextCharacteristic();
    }

    /**
     * Picks the first dirty setting in the fixed order rate, intensity, runtime, partner, clears
     * its flag and writes it; onCharacteristicWrite calls back here for the next one. Example:
     * with intensity and partner dirty, the first call writes intensity, the second writes
     * partner, and the third finds nothing dirty, sets WRITTEN and calls tapperWriteDone.
     */
    private boolean writeNextCharacteristic() { // initiate chain of writes
        boolean success = true;
        if (rate_updated) {
            rate_updated = false;
            mCharacteristic = mService.getCharacteristic(BLETappCharacteristicRateUUID.getUuid());
            mCharacteristic.setValue(rate, BluetoothGattCharacteristic.FORMAT_UINT16,0);
        }
        else if (intensity_updated) {
            intensity_updated = false;
            mCharacteristic = mService.getCharacteristic(BLETappCharacteristicIntensityUUID.getUuid());
            // Only the low 8 bits are stored, so intensity and runtime must fit 0 to 255.
            mCharacteristic.setValue(intensity, BluetoothGattCharacteristic.FORMAT_UINT8,0);
        }
        else if (runtime_updated) {
            runtime_updated = false;
            mCharacteristic = mService.getCharacteristic(BLETappCharacteristicRuntimeUUID.getUuid());
            mCharacteristic.setValue(runtime, BluetoothGattCharacteristic.FORMAT_UINT8,0);
        }
        else if (partner_updated) {
            partner_updated = false;
            mCharacteristic = mService.getCharacteristic(BLETappCharacteristicPartnerUUID.getUuid());
            mCharacteristic.setValue(partner);
        }
        else {
            // Reached once no flags remain. This includes the first call when nothing has changed,
            // in which case no GATT write is made at all.
            state = STATE_WRITTEN;
            mBleManager.tapperWriteDone(tapper_instance);
            return success;
        }

        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        success = mBleGatt.writeCharacteristic(mCharacteristic);
        // A refused write stops the chain with state left at WRITING. Because the flag was already
        // cleared, that setting is not tried again by later calls.
        if (!success) {
            Log.e(TAG,"Unable to write characteristic");
        }
        return success;
    }

    /**
     * Handles a read result (initial true) or a notification (initial false) by matching the UUID.
     * During the initial chain each branch stores its value and requests the next read in the
     * order battery, firmware, software, rate, intensity, runtime, partner, start, runLeft;
     * battery and start first enable notifications. On notifications the branches only store
     * values, and battery and start changes are reported to the manager.
     */
    private void characteristicUpdate(BluetoothGattCharacteristic ch, boolean initial)
    {
        if (ch.getUuid().equals(BLEBatteryCharacteristicUUID.getUuid())) {
            batteryLevel = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d(TAG, "batteryLevel: " + batteryLevel);
            if (initial) {
                // Enabling notifications takes both the local registration and a write of the
                // client configuration descriptor. onDescriptorWrite then resumes the chain with
                // the firmware read.
                mBleGatt.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor desc = ch.getDescriptor(BLEClientCharacteristicConfig.getUuid());
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBleGatt.writeDescriptor(desc);
            }
            else
                mBleManager.tapperBatteryUpdate(tapper_instance);
        }
        else if (ch.getUuid().equals(BLEDeviceInformationCharacteristicFirmwareVersion.getUuid())) {
            firmwareVersion = ch.getStringValue(0);
            Log.d(TAG, "firmwareVersion: " + firmwareVersion);
            if (initial) {
                mCharacteristic = mService.getCharacteristic(BLEDeviceInformationCharacteristicSoftwareVersion.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLEDeviceInformationCharacteristicSoftwareVersion.getUuid())) {
            softwareVersion = ch.getStringValue(0);
            Log.d(TAG, "softwareVersion " + softwareVersion);
            if (initial) {
                // The device information reads are done, so mService moves to the tapper service
                // for the remaining reads and for later writes.
                mService = mBleGatt.getService(BLETappServiceUUID.getUuid());
                mCharacteristic = mService.getCharacteristic(BLETappCharacteristicRateUUID.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLETappCharacteristicRateUUID.getUuid())) {
            rate = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            Log.d(TAG, "rate: " + rate);
            if (initial) {
                mCharacteristic = mService.getCharacteristic(BLETappCharacteristicIntensityUUID.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLETappCharacteristicIntensityUUID.getUuid())) {
            intensity = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d(TAG, "intensity: " + intensity);
            if (initial) {
                mCharacteristic = mService.getCharacteristic(BLETappCharacteristicRuntimeUUID.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLETappCharacteristicRuntimeUUID.getUuid())) {
            runtime = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Log.d(TAG, "runtime: " + runtime);
            if (initial) {
                mCharacteristic = mService.getCharacteristic(BLETappCharacteristicPartnerUUID.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLETappCharacteristicPartnerUUID.getUuid())) {
            partner = ch.getStringValue(0);
            Log.d(TAG, "partner: " + partner);
            if (initial) {
                mCharacteristic = mService.getCharacteristic(BLETappCharacteristicStartUUID.getUuid());
                mBleGatt.readCharacteristic(mCharacteristic);
            }
        }
        else if (ch.getUuid().equals(BLETappCharacteristicStartUUID.getUuid())) {
            start = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            Log.d(TAG, "start: " + start);
            if (initial) {
                // Same two-step notification set-up as for battery. onDescriptorWrite continues
                // with the runLeft read.
                mBleGatt.setCharacteristicNotification(ch, true);
                BluetoothGattDescriptor desc = ch.getDescriptor(BLEClientCharacteristicConfig.getUuid());
                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBleGatt.writeDescriptor(desc);
            }
            else
                mBleManager.tapperStartNotification(tapper_instance);
        }
        else if (ch.getUuid().equals(BLETappCharacteristicRunleftUUID.getUuid())) {
            runLeft = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            Log.d(TAG, "runLeft: " + runLeft);
            if (initial) {
                // End of the initial chain: it clears the pending characteristic, marks READY and
                // sets readCharacteristics so that later discoveries skip the reads.
                mCharacteristic = null;
                state = STATE_READY;
                readCharacteristics = true;
                mBleManager.tapperReady(tapper_instance);
            }
        }
    }

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Discovery is only started here; the read chain begins in
                    // onServicesDiscovered.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.i(TAG, device.getName() + " connected");
                        state = STATE_CONNECTED;
                        if (mBleGatt.discoverServices()) {
                            state = STATE_DISCOVERING;
                            Log.i(TAG, "Started service discovery.");
                        }
                        else
                            Log.i(TAG, "Service discovery failure.");
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.i(TAG, device.getName() + " disconnected");
                        readCharacteristics = false;
                        Log.i(TAG, "closing mBleGatt");
                        // Closes and drops the GATT handle, so connect() must create a new one.
                        mBleGatt.close();
                        mBleGatt = null;
                        device = null;
                        // Scanning restarts only for drops not requested through disconnect().
                        // This check must come before state is reset to DISCONNECTED.
                        if (state != STATE_DISCONNECTING && mBleManager != null)
                            mBleManager.internalStartScanning();
                        state = STATE_DISCONNECTED;
                        if (mBleManager != null)
                            mBleManager.tapperDisconnect(tapper_instance);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "Services Discovered");
                        state = STATE_DISCOVERED;
                        // Starts the chain only while the full set of reads has not yet completed
                        // on this connection.
                        if (!readCharacteristics) {
                            // start reading characteristics
                            state = STATE_READING;
                            mService = mBleGatt.getService(BLEBatteryServiceUUID.getUuid());
                            mCharacteristic = mService.getCharacteristic(BLEBatteryCharacteristicUUID.getUuid());
                            mBleGatt.readCharacteristic(mCharacteristic);
                            Log.d(TAG, "Reading battery characteristic");
                        }
                    } else {
                        Log.w(TAG, "onServicesDiscovery error: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
                    // Failed reads are ignored, which leaves the initial chain stopped at that
                    // step.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        characteristicUpdate(ch, true);
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
                    // Of the characteristics handled, only battery and start have notifications
                    // enabled by this class.
                    characteristicUpdate(ch, false);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Matches the descriptor's owning characteristic to choose the next read
                        // in the initial chain.
                        if (descriptor.getCharacteristic().getUuid().equals(BLEBatteryCharacteristicUUID.getUuid())) {
                            mService = mBleGatt.getService(BLEDeviceInformationServiceUUID.getUuid());
                            mCharacteristic = mService.getCharacteristic(BLEDeviceInformationCharacteristicFirmwareVersion.getUuid());
                            mBleGatt.readCharacteristic(mCharacteristic);
                        }
                        else if (descriptor.getCharacteristic().getUuid().equals(BLETappCharacteristicStartUUID.getUuid())) {
                            mCharacteristic = mService.getCharacteristic(BLETappCharacteristicRunleftUUID.getUuid());
                            mBleGatt.readCharacteristic(mCharacteristic);
                        }
                    } else {
                        Log.e(TAG, "Error writing descriptor");
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // A start write ends its own sequence here; any other successful write
                        // advances the settings chain.
                        if (ch.getUuid().equals(BLETappCharacteristicStartUUID.getUuid())) {
                            state = STATE_START_WRITTEN;
                            mBleManager.tapperStartWritten(tapper_instance);
                        }
                        else
                            writeNextCharacteristic();
                    } else {
                        // On failure neither chain advances, leaving state at WRITING or
                        // START_WRITING.
                        Log.e(TAG, "Error writing characteristic");
                    }
                }
            };
}
