/*
 * Runs an over-the-air firmware update of one BLE device, driven entirely by the GATT callbacks in
 * mGattCallback. connect() leads to service discovery, then a read of the manufacturer
 * characteristic, then an OTA_BEGIN write to the control characteristic. Each completed write
 * streams the next block of a raw resource image to the data characteristic, and OTA_END follows
 * at end of file. The device is then disconnected, and the ensuing reconnect repeats the cycle.
 * The flags stackUpdateNeeded, appUpdateNeeded and verifyAppOnDevice choose what the next cycle
 * does, while progress and updateMode are reported to BleManager through tapperUpdateProgress.
 */
package com.evtafen.bi_tapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

public class BleUpdate {
    private static final String TAG = BleUpdate.class.getSimpleName();
    private final String UpdateAppVersion = "1.0.5";
    private final String UpdateStackVersion = "2.1.1.1691";

    /**
     * The disconnect callback checks these: a drop while state is DISCONNECTING or RECONNECTING
     * closes the session, and a drop in any other state reconnects.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_DISCONNECTING = 1;
    private static final int STATE_RECONNECTING = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;
    private static final int STATE_DISCOVERING = 5;
    private static final int STATE_DISCOVERED = 6;
    private static final int STATE_READING = 7;
    private static final int STATE_READY = 8;

    /**
     * Reported by getProgressMode: WAITING goes with the fixed progress values 25 and 75, UPDATING
     * goes with a live percentage while blocks stream.
     */
    private static final int UPDATE_MODE_UPDATING = 0;
    private static final int UPDATE_MODE_WAITING = 1;

    /**
     * Upper bound of bytes per data-characteristic write, and the size of file_buffer.
     */
    private final int max_packet_len = 55;
    private final int OTA_BEGIN = 0;
    private final int OTA_END = 3;

    private final String manufacturerSiLabs = "Silicon Labs";

    /**
     * Set just before the OTA_BEGIN write so onCharacteristicWrite can tell that completion apart
     * from the OTA_END completion on the same control characteristic.
     */
    private boolean waitingForOTA_BEGIN = false;

    /**
     * Each OTA_END completion moves these one step, from stack to app to verification, and the
     * next reconnect acts on them.
     */
    private boolean stackUpdateNeeded = false;
    private boolean appUpdateNeeded = false;
    private boolean verifyAppOnDevice = false;

    private BluetoothGatt mBleGatt;
    private int state = STATE_DISCONNECTED;
    private int updateMode = UPDATE_MODE_WAITING;
    private int progress = 0;
    private int nextProgress = 0;

    private long fileLength = 0;
    private long totalBytesRead = 0;

    public BleManager mBleManager;
    public BluetoothDevice device;
    public int tapper_instance;
    /**
     * Cleared on every disconnect, so each new connection reads the manufacturer again and
     * restarts the OTA sequence.
     */
    public boolean readCharacteristics;

    private final ParcelUuid BLEOTAServiceUUID = ParcelUuid.fromString("1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0");
    private final ParcelUuid BLEOTAControlCharacteristicUUID = ParcelUuid.fromString("f7bf3564-fb6d-4e53-88a4-5e37e0326063");
    private final ParcelUuid BLEOTADataCharacteristicUUID = ParcelUuid.fromString("984227f3-34fc-4045-a5d0-2c581f81a153");

    private final ParcelUuid BLEDeviceInformationServiceUUID = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private final ParcelUuid BLEDeviceInformationCharacteristicManufacturer = ParcelUuid.fromString("00002a29-0000-1000-8000-00805f9b34fb");

    private BluetoothGattService mOTAService;
    private BluetoothGattCharacteristic mOTACharacteristicControl;
    private BluetoothGattCharacteristic mOTACharacteristicData;

    private InputStream file = null;
    byte[] file_buffer = null;

    public int getProgressMode() {
        return updateMode;
    }
    public int getProgressLevel() {
        return progress;
    }

    // gatt callback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, device.getName() + " connected");
                state = STATE_CONNECTED;
                if (mBleGatt.discoverServices()) {
                    state = STATE_DISCOVERING;
                    Log.i(TAG, "Started service discovery.");
                } else {
                    Log.i(TAG, "Service discovery failure.");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, device.getName() + " disconnected");
                readCharacteristics = false;

                // disconnect() sets DISCONNECTING, but the disconnect after OTA_END or after a
                // write error does not change state, so those drops take the reconnect branch.
                if ((state == STATE_DISCONNECTING) || (state == STATE_RECONNECTING)) {
                    Log.i(TAG, "closing mBleGatt");
                    mBleGatt.close();
                    mBleGatt = null;
                    device = null;
                    state = STATE_DISCONNECTED;
                    if (mBleManager != null) {
                        mBleManager.internalStartScanning();
                    }
                } else {
                    // The cache refresh before reconnecting makes the next discovery fetch the
                    // service table afresh.
                    if (null != mBleGatt) {
                        refreshDeviceCache();
                        mBleGatt.connect();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "Services Discovered");
                state = STATE_DISCOVERED;
                // need to get manufacturer data
                // read recvd value in onCharacteristicRead()
                if (!readCharacteristics) {
                    state = STATE_READING;
                    // These handles are used by every later control and data write until the next
                    // discovery replaces them.
                    mOTAService = mBleGatt.getService(BLEOTAServiceUUID.getUuid());
                    mOTACharacteristicControl = mOTAService.getCharacteristic(BLEOTAControlCharacteristicUUID.getUuid());
                    mOTACharacteristicData = mOTAService.getCharacteristic(BLEOTADataCharacteristicUUID.getUuid());
                    BluetoothGattService mService = mBleGatt.getService(BLEDeviceInformationServiceUUID.getUuid());
                    BluetoothGattCharacteristic mCharacteristic = mService.getCharacteristic(BLEDeviceInformationCharacteristicManufacturer.getUuid());
                    // The result arrives in onCharacteristicRead, which is where the update
                    // actually begins.
                    mBleGatt.readCharacteristic(mCharacteristic);
                    Log.d(TAG, "Reading manufacturer characteristic");
                }
            } else {
                Log.w(TAG, "onServicesDiscovery error: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BLEDeviceInformationCharacteristicManufacturer.getUuid())) {
                    String value = characteristic.getStringValue(0);
                    Log.i(TAG, "manufacturer: " + value);
                    state = STATE_READY;
                    readCharacteristics = true;

                    // check if this is a verification command
                    if (verifyAppOnDevice) {
                        verifyAppOnDevice = false;
                        // A reconnect after the app image: if the manufacturer string still equals
                        // manufacturerSiLabs, the whole stack-then-app sequence starts again;
                        // otherwise the update is reported finished and the session closes.
                        if(manufacturerSiLabs.equals(value)) {
                            Log.i(TAG,"BLE application is not running - restarting complete update");
                            stackUpdateNeeded = true;
                        } else {
                            Log.i(TAG,"Verified BLE app is running");
                            mBleManager.finishedTapperUpdate(tapper_instance);
                            disconnect();
                            return;
                        }
                    }
                    // need to force update to start
                    updateMode = UPDATE_MODE_WAITING;
                    progress = 25;
                    mBleManager.tapperUpdateProgress(tapper_instance);
                    // start the update
                    waitingForOTA_BEGIN = true;
                    Log.i(TAG, "Sending OTA BEGIN");
                    // initialize the control characteristic
                    mOTACharacteristicControl.setValue(OTA_BEGIN, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    mBleGatt.writeCharacteristic(mOTACharacteristicControl);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (characteristic.getUuid().equals(BLEOTAControlCharacteristicUUID.getUuid())) {
                    // OTA_BEGIN finished: open the image for the current flags and send its first
                    // block.
                    if (waitingForOTA_BEGIN) {
                        waitingForOTA_BEGIN = false;
                        Log.i(TAG, "OTA_BEGIN write completed on control characteristic");
                        openUpdateFile();
                        sendNextFileBlock();
                    } else {
                        Log.i(TAG, "OTA_END write completed on control characteristic");
                        // For example, with a stack and app update pending, the first OTA_END
                        // leaves only appUpdateNeeded, the second leaves only verifyAppOnDevice,
                        // and the next manufacturer read then settles it.
                        if(stackUpdateNeeded) {
                            stackUpdateNeeded = false;
                            appUpdateNeeded = true;
                        } else if(appUpdateNeeded) {
                            appUpdateNeeded = false;
                            verifyAppOnDevice = true;
                            Log.i(TAG, "Verifying the BLE app is running");
                        }
                        mBleGatt.disconnect();
                    }
                } else if (characteristic.getUuid().equals(BLEOTADataCharacteristicUUID.getUuid())) {
                    // Each data write is started only from the completion of the previous one, so
                    // one write is outstanding at a time.
                    sendNextFileBlock();
                }
            } else {
                Log.e(TAG, "Error writing characteristic");
                // The drop that follows reconnects and sends the current image again from the start.
                closeFile();
                mBleGatt.disconnect();
            }
        }
    };

    public void connect() {
        if (device != null) {
            // autoConnect is false, so this is a direct connect; a null result clears device and
            // leaves the state unchanged.
            mBleGatt = device.connectGatt(mBleManager,false, mGattCallback);
            if (mBleGatt != null) {
                state = STATE_CONNECTING;
                refreshDeviceCache();
            } else {
                device = null;
            }
        }
    }

    public void disconnect() {
        if (mBleGatt != null) {
            // Marking DISCONNECTING makes the disconnect callback close the GATT and restart
            // scanning instead of reconnecting.
            state = STATE_DISCONNECTING;
            mBleGatt.disconnect();
        }
    }

    /*
     * Clears the Android cache of the device's services by invoking
     * the hidden refresh method available in BluetoothGatt.
     */
    private boolean refreshDeviceCache(){
        // Any failure, from a missing method to the invocation throwing, is logged and gives
        // false.
        boolean success = false;
        try {
            Method refresh = mBleGatt.getClass().getMethod("refresh");
            if(refresh != null) {
                success = (Boolean) refresh.invoke(mBleGatt);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return success;
    }

    void openUpdateFile() {
        if(stackUpdateNeeded) {
            Log.i(TAG, "Updating the BLE stack");
            // The flags at BEGIN time choose the image: the stack image while stackUpdateNeeded is
            // set, the app image otherwise.
            file = mBleManager.getApplicationContext().getResources().openRawResource(R.raw.stack);
        } else {
            Log.i(TAG, "Updating the BLE app");
            file = mBleManager.getApplicationContext().getResources().openRawResource(R.raw.app);
        }

        try {
            // available() is taken as the full image size and is the divisor for the progress
            // percentage.
            fileLength = file.available();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        totalBytesRead = 0;
        nextProgress = 0;
        if(file == null) {
            Log.i(TAG,"update file open failed");
        } else {
            file_buffer = new byte[max_packet_len];
        }
    }

    void sendNextFileBlock() {
        if (file != null) {
            int bytes_read = 0;
            try {
                // Reads up to file_buffer.length bytes; -1 at end of stream falls to the OTA_END
                // branch.
                bytes_read = file.read(file_buffer, 0, file_buffer.length);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            if (bytes_read > 0) {
                if (bytes_read != max_packet_len) {
                    // Shrinks the buffer so a short block is written with exactly bytes_read
                    // bytes.
                    file_buffer = Arrays.copyOfRange(file_buffer, 0, bytes_read);
                }
                mOTACharacteristicData.setValue(file_buffer);
                mBleGatt.writeCharacteristic(mOTACharacteristicData);
                totalBytesRead += bytes_read;
                // For example, with fileLength 1000, the first block gives 55*100/1000 = 5 and the
                // second gives 110*100/1000 = 11.
                progress = (int) ((totalBytesRead * 100) / fileLength);
                // Reports only when progress reaches nextProgress, roughly every 5 percent: at 5
                // the next report waits for 10, and 11 then sets the target to 16.
                if(nextProgress <= progress) {
                    nextProgress = progress + 5;
                    updateMode = UPDATE_MODE_UPDATING;
                    mBleManager.tapperUpdateProgress(tapper_instance);
                }
            } else {
                // initiate a verification
                Log.i(TAG, "Sending OTA END");
                // send OTA_END
                mOTACharacteristicControl.setValue(OTA_END, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                // Its completion lands in the non-BEGIN branch of onCharacteristicWrite.
                mBleGatt.writeCharacteristic(mOTACharacteristicControl);
                Log.i(TAG,"update finished closing file");
                // Nulling file makes further sendNextFileBlock calls do nothing until
                // openUpdateFile runs again.
                closeFile();
                updateMode = UPDATE_MODE_WAITING;
                progress = 75;
                mBleManager.tapperUpdateProgress(tapper_instance);
            }
        }
    }

    void closeFile() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                file = null;
            }
            file = null;
        }
        file_buffer = null;
    }

    void SetUpdateStackNeeded() {
        stackUpdateNeeded = true;
    }

    /**
     * Sets stackUpdateNeeded as well as returning it, so openUpdateFile and the OTA_END logic
     * follow this result.
     */
    boolean UpdateStackNeeded(String currentStackVersion) {
        if (versionCompare(currentStackVersion, UpdateStackVersion) < 0) {
            stackUpdateNeeded = true;
        } else {
            stackUpdateNeeded = false;
        }
        return stackUpdateNeeded;
    }

    /**
     * Sets appUpdateNeeded as well as returning it; the app version is compared with
     * UpdateAppVersion.
     */
    boolean UpdateAppNeeded(String currentAppVersion) {
        if (versionCompare(currentAppVersion, UpdateAppVersion) < 0) {
            appUpdateNeeded = true;
        } else {
            appUpdateNeeded = false;
        }
        return appUpdateNeeded;
    }

    boolean UpdateNeeded(String currentStackVersion, String currentAppVersion) {
        // Both checks run before the OR, so both flags are refreshed even when the stack already
        // needs an update.
        boolean stack_update = UpdateStackNeeded(currentStackVersion);
        boolean app_update = UpdateAppNeeded(currentAppVersion);
        return stack_update || app_update;
    }

    /**
     * True only when no stack update, app update or pending verification is flagged.
     */
    boolean UpdateCompleted() {
        // if an update is not needed and a verification has been done
        return !(stackUpdateNeeded || appUpdateNeeded || verifyAppOnDevice);
    }

    /**
     * Compares dotted numeric versions and returns -1, 0 or 1. With "2.1.1.1691" and "2.1.1.1700",
     * the first three parts match and 1691 vs 1700 gives -1. With "1.0" and "1.0.5", the shared
     * prefix matches, so the longer string is larger and the result is signum(2-3) = -1. A part
     * that is not an integer makes Integer.valueOf throw NumberFormatException.
     */
    public static int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");
        int i = 0;
        while (i < vals1.length && i < vals2.length &&
                vals1[i].equals(vals2[i])) {
            i++;
        }
        if (i < vals1.length && i < vals2.length) {
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
