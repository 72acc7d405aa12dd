/*
 * An Android bound service that manages a pair of BLE tapper units held in slots 0 and 1. It scans
 * for devices that advertise the tapper service UUID and assigns each one to a slot, using names
 * stored in shared preferences. The BleTapp and BleUpdate objects call back into it as units
 * connect, report readiness, confirm writes or disconnect. It then sends settings to both units,
 * starts them together, ends the run with a timer, and broadcasts intents for the UI. It also
 * saves firmware-update state so an interrupted update can resume.
 */
package com.evtafen.bi_tapp;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients bind in-process through LocalBinder and call the public methods directly; the per-slot
 * objects report back through the tapper* callbacks.
 */
public class BleManager extends Service {

    private final static String TAG = BleManager.class.getSimpleName();

    public static final String ACTION_TAPPER_READY = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPER_READY";
    public static final String ACTION_TAPPER_DISCONNECT = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPER_DISCONNECT";
    public static final String ACTION_TAPPER_BATT_LEVEL = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPER_BATT_LEVEL";
    public static final String ACTION_TAPPER_UPDATE_PROGRESS = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPER_UPDATE_PROGRESS";
    public static final String ACTION_TAPPERS_WRITTEN = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPERS_WRITTEN";
    public static final String ACTION_TAPPING_STARTED = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPING_STARTED";
    public static final String ACTION_TAPPING_STOPPED = "com.evtafen.bi_tapp.BleManager.ACTION_TAPPING_STOPPED";

    public static final String EXTRA_TAPPER_INSTANCE = "com.evtafen.bi_tapp.BleManager.EXTRA_TAPPER_INSTANCE";

	/**
	 * Both arrays are indexed by tapper instance 0 or 1, the same index used by doingUpdate, the
	 * preference keys and the broadcast extra.
	 */
	public BleTapp[] bleTapp;
	public BleUpdate[] bleUpdate;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    private final IBinder mBinder = new LocalBinder();

	/**
	 * Each slot keeps three saved values: the device name, its Bluetooth address and whether a
	 * firmware update was in progress.
	 */
	private final String prefs = "com.evtafen.bi_tapp.settings";
	private final String tapper_name_key_0 = "Tapper 0";
	private final String tapper_name_key_1 = "Tapper 1";
	private final String tapper_id_key_0 = "Tapper 0 id";
	private final String tapper_id_key_1 = "Tapper 1 id";
	private final String tapper_updating_key_0 = "Tapper 0 updating";
	private final String tapper_updating_key_1 = "Tapper 1 updating";
	/**
	 * Loaded in onCreate, overwritten in scanResult when a slot connects, and used to filter scan
	 * results and to pair the units.
	 */
	private String tapper_0;
	private String tapper_1;

	private final ParcelUuid BLETappServiceUUID = ParcelUuid.fromString("bcdbd886-bdca-497f-bf16-0af038055c09");
    /**
     * mScanning records that a caller asked for scanning; mInternalScanning records that the
     * scanner is actually running, so scanning can pause and resume while the request stays open.
     */
    private boolean mScanning = false;
	private boolean mInternalScanning = false;
	/**
	 * Set when a close unit in discovery mode is seen; it allows the new pair of names to be saved
	 * once both slots are filled.
	 */
	private boolean mDiscoveryModeObserved = false;
	private Timer tapperTimer;
	private long startTime;
	/**
	 * Volatile because tappingStopped also runs on the Timer thread.
	 */
	private volatile boolean tapping = false;
	private boolean[] doingUpdate = { false, false };

    /**
     * getUpdateMode returns -1 instead of these when the slot is not updating.
     */
    public static final int UPDATE_MODE_UPDATING = 0;
    public static final int UPDATE_MODE_WAITING = 1;

	public void onCreate() {
		Log.d(TAG, "onCreate()");

        // Each object gets a back reference and its slot index so its callbacks can name the slot
        // they belong to.
        bleTapp = new BleTapp[2];
        bleTapp[0] = new BleTapp();
        bleTapp[1] = new BleTapp();

        bleTapp[0].mBleManager = this;
        bleTapp[1].mBleManager = this;
        bleTapp[0].tapper_instance = 0;
        bleTapp[1].tapper_instance = 1;
        bleUpdate = new BleUpdate[2];

        bleUpdate[0] = new BleUpdate();
        bleUpdate[1] = new BleUpdate();

        bleUpdate[0].mBleManager = this;
        bleUpdate[1].mBleManager = this;
        bleUpdate[0].tapper_instance = 0;
        bleUpdate[1].tapper_instance = 1;

		SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);
		tapper_0 = settings.getString(tapper_name_key_0, "");
		tapper_1 = settings.getString(tapper_name_key_1, "");
		Log.i(TAG,"Read tapper settings: " + tapper_0 + " and " + tapper_1);
	}

	public IBinder onBind(Intent intent) {
		Log.d(TAG,"onBind()");
		return mBinder;
	}

	public boolean onUnbind(Intent intent) {
		Log.d(TAG,"onUnbind()");
		return super.onUnbind(intent);
	}

	/**
	 * Scanning and the timer are stopped before the units are disconnected, so no scan result or
	 * timer callback lands on a nulled slot.
	 */
	public void onDestroy() {
		Log.d(TAG,"onDestroy()");
		stopScanning();
		stopTapperTimer();
		bleTapp[0].disconnect(true);
		bleTapp[1].disconnect(true);
		bleTapp[0] = null;
		bleTapp[1] = null;
		mBluetoothScanner = null;
		mBluetoothAdapter = null;
		mBluetoothManager = null;
	}
    /**
     * Returns the service instance itself, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        BleManager getService() {
            return BleManager.this;
        }
    }

    /**
     * Fetches the manager, adapter and LE scanner lazily and caches each one. It returns false at
     * the first one that is unavailable; the scanner is null, for example, while Bluetooth is off.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                return false;
            }
        }

		if (mBluetoothScanner == null) {
			mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mBluetoothScanner == null) {
				Log.e(TAG, "Unable to obtain a BluetoothLeScanner.");
				return false;
			}
		}

        return true;
    }

    /**
     * Returns null, with a log, for a null or malformed address. It expects initialize() to have
     * set mBluetoothAdapter.
     */
    public BluetoothDevice createDevice(String ble_addr) {
		BluetoothDevice dev = null;
		if (ble_addr == null) {
			Log.e(TAG, "No ble address in createDevice()");
		} else if (!BluetoothAdapter.checkBluetoothAddress(ble_addr)) {
			Log.e(TAG, "address invalid in createDevice()");
		} else {
			dev = mBluetoothAdapter.getRemoteDevice(ble_addr);
			if (dev == null) {
				Log.e(TAG, "getRemoteDevice() failed in createDevice()");
			}
		}
		return dev;
	}

	/**
	 * Before scanning, it resumes any update saved as in progress. That sets doingUpdate, which
	 * then keeps internalStartScanning from starting the scanner.
	 */
	public void startScanning() {
		if (initialize()) {
			if (!mScanning) {
				if (!doingUpdate[0])
					restartTapperUpdate(0);
				if (!doingUpdate[1])
					restartTapperUpdate(1);
				mScanning = true;
				internalStartScanning();
			}
		}
	}

	/**
	 * The scanner runs only while scanning is requested and not already running, while at least
	 * one slot is empty and while neither slot is updating. Results are filtered by the tapper
	 * service UUID.
	 */
	public void internalStartScanning() {
		if (mScanning && !mInternalScanning &&
			(bleTapp[0].device == null || bleTapp[1].device == null) &&
			!doingUpdate[0] && !doingUpdate[1]) {
			mInternalScanning = true;
			ScanFilter filter = new ScanFilter.Builder().setServiceUuid(BLETappServiceUUID).build();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
			List<ScanFilter> filters = new ArrayList<>();
			filters.add(filter);
			mBluetoothScanner.startScan(filters, settings, mScanCallback);
			Log.i(TAG, "started Bi-Tapp scanning");
		}
	}

	/**
	 * Clears the request, so later internalStartScanning calls from other paths do nothing.
	 */
	public void stopScanning() {
		if (mScanning) {
			mScanning = false;
			internalStopScanning();
		}
	}

	private void internalStopScanning() {
		if (mInternalScanning) {
			mInternalScanning = false;
			if (mBluetoothScanner != null)
				mBluetoothScanner.stopScan(mScanCallback);
		}
	}

	/**
	 * Every scan result goes through here, from single or batch callbacks.
	 */
	private void scanResult(ScanResult scanres) {
        BluetoothDevice device = scanres.getDevice();
        String deviceName = device.getName();
		int rssi = scanres.getRssi();
		int txPowLev = scanres.getScanRecord().getTxPowerLevel();

		if (deviceName == null || deviceName.equals(""))
			return;
		// A unit counts as in discovery mode when bit 0 of its advertised TX power level is set
		// and its RSSI is above -50 dBm. Such a unit is accepted even if its name isn't stored.
		// For example, a level of 5 with RSSI -40 counts, while RSSI -60 falls through to the
		// stored-name check.
		if (1 == (txPowLev & 0x01) && (rssi > -50)) {
			Log.d(TAG,"Unit found in discovery mode");
			mDiscoveryModeObserved = true;
		} else if (!deviceName.equals(tapper_0) && !deviceName.equals(tapper_1)) {
			Log.d(TAG,"Tossed device: " + deviceName);
			return;
		}

		Log.i(TAG, "Found " + deviceName);
		// A name already held by a slot is ignored, so repeated advertisements don't start a
		// second connect.
		if ((bleTapp[0].device != null && bleTapp[0].device.getName().equals(deviceName)) ||
			(bleTapp[1].device != null && bleTapp[1].device.getName().equals(deviceName))) {
		    return;
        }
        // A name stored for slot 1 never goes to slot 0, and the reverse, so units keep their
        // sides. For example, with stored names A and B, if B is seen first it skips slot 0 and
        // fills slot 1. Slots that are updating are skipped.
        if (bleTapp[0].device == null && !tapper_1.equals(deviceName) && !doingUpdate[0]) {
            tapper_0 = deviceName;
			bleTapp[0].device = device;
			Log.d(TAG, "connecting device 0: " + deviceName);
            bleTapp[0].connect();
        } else if (bleTapp[1].device == null && !tapper_0.equals(deviceName) && !doingUpdate[1]) {
            tapper_1 = deviceName;
			bleTapp[1].device = device;
			Log.d(TAG, "connecting device 1: " + deviceName);
			bleTapp[1].connect();
        }
        // Once both slots have devices the scanner stops. Names are saved only after a
        // discovery-mode unit was seen, so plain reconnects don't rewrite them.
        if (bleTapp[0].device != null && bleTapp[1].device != null)
        {
		    internalStopScanning();
            if (mDiscoveryModeObserved) {
				mDiscoveryModeObserved = false;
                Log.i(TAG,"writing tapper settings");
                SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);
                Editor editor = settings.edit();
                editor.putString(tapper_name_key_0, tapper_0);
                editor.putString(tapper_name_key_1, tapper_1);
                editor.commit();
            }
        }
	}

	/* Scan callback handler */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			scanResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult res : results) {
				scanResult(res);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.e(TAG, "Scan failure error code: " + errorCode);
			mScanning = false;
		}
	};

	/**
	 * Runtime is kept in minutes; for example, 20 minutes gives 1,200,000 ms.
	 */
	private long getRuntimeMS() {
		return 60000*getRuntime();
	}

	/**
	 * The end is timed from startTime. The timer length is the runtime minus the time already
	 * elapsed, for example 10 minutes minus 4 minutes gives 360,000 ms. A negative remainder stops
	 * tapping at once. Each call makes a new Timer, so callers cancel the old one first.
	 */
	private void startTapperTimer() {
		long elapsedMS = System.currentTimeMillis() - startTime;
		long timerLengthMS = getRuntimeMS() - elapsedMS;

		if (timerLengthMS < 0)
			tappingStopped();
		else {
			tapperTimer = new Timer();
			tapperTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					tappingStopped();
				}
			}, timerLengthMS);
		}
	}

	private void stopTapperTimer() {
		if (tapperTimer != null)
			tapperTimer.cancel();
	}

	/**
	 * The getters read slot 0 only, because the setters give both slots the same value.
	 */
	public int getRate() {
		return bleTapp[0].rate;
	}

	public int getIntensity() {
		return bleTapp[0].intensity;
	}

	public int getRuntime() {
		return bleTapp[0].runtime;
	}

	/**
	 * While tapping, a change is sent to the units at once; otherwise writeSettings() does
	 * nothing.
	 */
	public void setRate(int rate) {
		bleTapp[0].setRate(rate);
		bleTapp[1].setRate(rate);
        if (tapping)
		    writeSettings();
	}

	public void setIntensity(int intensity) {
		bleTapp[0].setIntensity(intensity);
		bleTapp[1].setIntensity(intensity);
        if (tapping)
		    writeSettings();
	}

	public void setRuntime(int runtime_min) {
		bleTapp[0].setRuntime(runtime_min);
		bleTapp[1].setRuntime(runtime_min);
        if (tapping) {
		    writeSettings();
		    // The end is timed again from the same start, with the new runtime.
		    stopTapperTimer();
		    startTapperTimer();
        }
	}

	public int getBatteryLevel(int tapper_instance) {
	    return bleTapp[tapper_instance].batteryLevel;
    }

	/**
	 * Does not set tapping itself. Starting continues in tapperWriteDone once both units confirm
	 * their settings.
	 */
	public void startTapping() {
        if (!tapping) {
            // First write the settings
            bleTapp[0].writeSettings();
            bleTapp[1].writeSettings();
        }
	}

	/**
	 * The flag is cleared first, so when both units confirm, tapperStartWritten reports tapping
	 * stopped.
	 */
	public void stopTapping() {
        if (tapping) {
            tapping  = false;
            bleTapp[0].startTapper(0);
            bleTapp[1].startTapper(0);
        }
	}

	/**
	 * Sends only while tapping and while both units are ready; otherwise the call has no effect.
	 */
	public void writeSettings() {
        if (tapping) {
            if (tappersCheckReady()) {
                bleTapp[0].writeSettings();
                bleTapp[1].writeSettings();
            }
        }
	}

	public boolean tapping() {
		return tapping;
	}

	public boolean tappersCheckReady() {
		return bleTapp[0].tapperIsReady() && bleTapp[1].tapperIsReady();
	}
	public boolean tapperCheckReady(int tapper_instance){
		return bleTapp[tapper_instance].tapperIsReady();
	}

	/**
	 * Pass -1 for events about the pair; then no instance extra is added.
	 */
	private void broadcastAction(final String action, final int tapper_instance) {
		final Intent intent = new Intent(action);
		if ((tapper_instance == 0) || (tapper_instance == 1))
            intent.putExtra(EXTRA_TAPPER_INSTANCE, tapper_instance);
		sendBroadcast(intent);
	}

	private void tappingStopped() {
		Log.i(TAG, "tappingStopped");
		tapping = false;
        broadcastAction(ACTION_TAPPING_STOPPED, -1);
	}

	private void tappingStarted() {
		Log.i(TAG, "tappingStarted");
		tapping = true;
        broadcastAction(ACTION_TAPPING_STARTED, -1);
	}

	/**
	 * A start notification from either unit toggles tapping for both.
	 */
	public void tapperStartNotification(int tapper_instance) {
		Log.i(TAG,"tapperStartNotification " + tapper_instance);
		if (tapping)
			stopTapping();
		else
			startTapping();
	}

	/**
	 * The firmware check comes first. A unit that needs an update is handed to the updater and is
	 * not reported as ready.
	 */
	public void tapperReady(int tapper_instance) {
		Log.i(TAG, "tapperReady " + tapper_instance);

		if (checkForTapperUpdate(tapper_instance))
			startTapperUpdate(tapper_instance);
		else {
            broadcastAction(ACTION_TAPPER_READY, tapper_instance);
            if (bleTapp[0].tapperIsReady() && bleTapp[1].tapperIsReady())
            {
				// Each unit is given the other unit's name as its partner.
				bleTapp[0].setPartner(tapper_1);
				bleTapp[1].setPartner(tapper_0);
				// Check whether there was already a running tapping sequence
				long millis = bleTapp[tapper_instance].runLeft * 100;
				if (millis != 0) {
					startTime = System.currentTimeMillis() - (getRuntimeMS() - millis);
					stopTapperTimer();
					startTapperTimer();
					tappingStarted();
				} else
					tappingStopped();
			}
		}
	}

	/**
	 * During an update the disconnect is expected, because startTapperUpdate causes it. The slot
	 * is then handed to the updater instead of being reported to the UI.
	 */
	public void tapperDisconnect(int tapper_instance) {
		Log.i(TAG, "tapperDisconnect " + tapper_instance);
		if (doingUpdate[tapper_instance]) {
			bleTapp[tapper_instance].setTapperUpdating();
			bleUpdate[tapper_instance].connect();
		} else
			broadcastAction(ACTION_TAPPER_DISCONNECT, tapper_instance);
	}

	public void tapperBatteryUpdate(int tapper_instance) {
		Log.i(TAG, "tapperBatteryUpdate " + tapper_instance);
		broadcastAction(ACTION_TAPPER_BATT_LEVEL, tapper_instance);
	}

	/**
	 * Acts only after both units confirm their writes. If not yet tapping, this is a start. If
	 * already tapping, it is a settings change, so both are marked ready and
	 * ACTION_TAPPERS_WRITTEN is broadcast.
	 */
	public void tapperWriteDone(int tapper_instance) {
		Log.i(TAG, "tapperWriteDone " + tapper_instance);
		// both tappers received their configurations?
		if (bleTapp[0].tapperHasWritten() && bleTapp[1].tapperHasWritten()) {
            if (!tapping) {
                tapping = true;
                // synchronise the left and right side
                startTime = System.currentTimeMillis();
                bleTapp[0].startTapper(1);
                // Both start values come from the first unit's rate; for example, rate 60 gives 1
                // and 61.
                bleTapp[1].startTapper(bleTapp[0].rate + 1);
                stopTapperTimer();
                startTapperTimer();
            } else {
                bleTapp[0].setTapperReady();
                bleTapp[1].setTapperReady();
                broadcastAction(ACTION_TAPPERS_WRITTEN, -1);
            }
        }
	}

	public void tapperStartWritten(int tapper_instance) {
		Log.i(TAG, "tapperStartWritten " + tapper_instance);
        // Waits for both confirmations, then reports started or stopped according to the tapping
        // flag, which startTapping and stopTapping set earlier.
        if (bleTapp[0].tapperHasStartWritten() && bleTapp[1].tapperHasStartWritten()) {
            bleTapp[0].setTapperReady();
            bleTapp[1].setTapperReady();
            if (tapping)
                tappingStarted();
            else
                tappingStopped();
		}
	}

	public boolean checkForTapperUpdate(int tapper_instance) {
		Log.i(TAG, "checkForTapperUpdate " + tapper_instance);
		return bleUpdate[tapper_instance].UpdateNeeded(bleTapp[tapper_instance].firmwareVersion,
				bleTapp[tapper_instance].softwareVersion);
	}

    /**
     * Both progress getters return -1 when the slot is not updating.
     */
    public int getUpdateMode(int tapper_instance) {
        return doingUpdate[tapper_instance]?bleUpdate[tapper_instance].getProgressMode():-1;
    }
    public int getUpdateProgress(int tapper_instance) {
        return doingUpdate[tapper_instance]?bleUpdate[tapper_instance].getProgressLevel():-1;
    }

	/**
	 * doingUpdate is set before the disconnect so that tapperDisconnect takes the update branch.
	 * Name, address and flag are saved first so restartTapperUpdate can resume after the service
	 * restarts.
	 */
	public void startTapperUpdate(int tapper_instance) {
		Log.i(TAG, "startTapperUpdate " + tapper_instance);
		String ble_addr = bleTapp[tapper_instance].device.getAddress();
		if (ble_addr == null)
			Log.e(TAG, "fatal error: unable to get ble address from device!");
		else {
			doingUpdate[tapper_instance] = true;
			// Stop scanning (if still doing that)
            internalStopScanning();
			// Write the preferences (persistent memory)
			Log.i(TAG,"writing tapper start update settings");
			SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);
			Editor editor = settings.edit();
			if (tapper_instance == 0) {
				editor.putString(tapper_name_key_0, tapper_0);
				editor.putString(tapper_id_key_0, ble_addr);
				editor.putBoolean(tapper_updating_key_0, true);
			} else {
				editor.putString(tapper_name_key_1, tapper_1);
				editor.putString(tapper_id_key_1, ble_addr);
				editor.putBoolean(tapper_updating_key_1, true);
			}
			editor.commit();
            // setup the update so we know which device we're updating
            bleUpdate[tapper_instance].device = bleTapp[tapper_instance].device;
            // disconnect; tapperDisconnect() then connects the updater
            bleTapp[tapper_instance].disconnect(false);
        }
	}

	/**
	 * Resumes only if the saved flag is set. The device is rebuilt from the saved address, because
	 * the scan that would normally find it is blocked while updating.
	 */
	public void restartTapperUpdate(int tapper_instance) {
		String ble_addr;
		boolean updating;
		SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);
		if (tapper_instance == 0) {
			ble_addr = settings.getString(tapper_id_key_0, "");
			updating = settings.getBoolean(tapper_updating_key_0, false);
		} else {
			ble_addr = settings.getString(tapper_id_key_1, "");
			updating = settings.getBoolean(tapper_updating_key_1, false);
		}
		if (updating) {
			doingUpdate[tapper_instance] = updating;
            // Stop scanning (if still doing that)
            internalStopScanning();
			bleTapp[tapper_instance].setTapperUpdating();
            bleUpdate[tapper_instance].device = createDevice(ble_addr);
			bleUpdate[tapper_instance].SetUpdateStackNeeded();
			if (bleUpdate[tapper_instance].device == null)
				Log.e(TAG, "fatal error: createDevice() failed!");
			else {
				String device_name = (tapper_instance == 0) ? tapper_0 : tapper_1;
				Log.d(TAG, "connecting device " + tapper_instance + ": " + device_name);
				bleUpdate[tapper_instance].connect();
			}
		}
	}

	/**
	 * Clearing the device empties the slot, so internalStartScanning can find the unit again. The
	 * saved flag is cleared so a restart doesn't resume the update.
	 */
	public void finishedTapperUpdate(int tapper_instance) {
		Log.i(TAG, "finishedTapperUpdate " + tapper_instance);
		doingUpdate[tapper_instance] = false;
		bleTapp[tapper_instance].device = null;
		// Write the preferences (persistent memory)
		Log.i(TAG,"writing tapper finished update settings");
		SharedPreferences settings = getSharedPreferences(prefs, Context.MODE_PRIVATE);
		Editor editor = settings.edit();
		if (tapper_instance == 0) {
			editor.putBoolean(tapper_updating_key_0, false);
		} else {
			editor.putBoolean(tapper_updating_key_1, false);
		}
		editor.commit();
	}

	/**
	 * Receivers read the level through getUpdateProgress and getUpdateMode.
	 */
	public void tapperUpdateProgress(int tapper_instance) {
        broadcastAction(ACTION_TAPPER_UPDATE_PROGRESS, tapper_instance);
	}
}
