/*
 * Shows two tapping units and their settings, driven through a BleManager bound as a service.
 * Binding hands over the manager, which is then initialized and set scanning; if initialization
 * fails, the screen is marked Bluetooth-off for good. From then on the manager's broadcasts drive
 * the screen: each one updates the connected flags or the button label, then redraws both
 * batteries and the button's enabled state through showState. The seek bars relabel themselves as
 * they move and send their value to the manager only on release.
 */
package com.evtafen.bi_tapp;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The main screen: binds BleManager, starts scanning and shows both units, the settings and the
 * start/stop button.
 */
public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

  /**
   * Null until onServiceConnected and again after onServiceDisconnected; the receiver, showState
   * and the control handlers all call into it.
   */
  private BleManager mBleManager;
  /**
   * Set only when initialize fails and never cleared; showState checks it before any other state.
   */
  private boolean bleOff = false;
  /**
   * One flag per slot, indexed by the broadcast's tapper instance (0 left, 1 right); set on READY
   * and cleared on DISCONNECT.
   */
  private final boolean[] connected = { false, false };

  private final BatteryView[] batteryView = new BatteryView[2];
  private SeekBar rateBar;
  private SeekBar intensityBar;
  private SeekBar runtimeBar;
  private TextView rateText;
  private TextView intensityText;
  private TextView runtimeText;
  private Button startStopButton;

  private final ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mBleManager = ((BleManager.LocalBinder) service).getService();
      // Scanning starts only after a successful initialize.
      if (mBleManager.initialize())
        mBleManager.startScanning();
      else
        bleOff = true;
      // Drawn at once so the Bluetooth-off state appears without waiting for a broadcast.
      showState();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mBleManager = null;
    }
  };

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Defaults to -1 when the extra is absent, so READY and DISCONNECT broadcasts must carry it
      // or indexing connected throws.
      int tapper_instance = intent.getIntExtra(BleManager.EXTRA_TAPPER_INSTANCE, -1);
      switch (intent.getAction()) {
        case BleManager.ACTION_TAPPER_READY:
          connected[tapper_instance] = true;
          // The bars take the manager's values only once both units are ready. setProgress fires
          // onProgressChanged, so the labels follow, but not onStopTrackingTouch, so nothing is
          // written back to the units.
          if (mBleManager.tappersCheckReady()) {
            rateBar.setProgress(mBleManager.getRate());
            intensityBar.setProgress(mBleManager.getIntensity());
            runtimeBar.setProgress(mBleManager.getRuntime());
          }
          break;
        case BleManager.ACTION_TAPPER_DISCONNECT:
          connected[tapper_instance] = false;
          break;
        case BleManager.ACTION_TAPPING_STARTED:
          startStopButton.setText(R.string.stop);
          break;
        case BleManager.ACTION_TAPPING_STOPPED:
          startStopButton.setText(R.string.start);
          break;
      }
      // Runs for every filtered action, so battery-level and update-progress broadcasts, which
      // have no case, still redraw.
      showState();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    batteryView[0] = (BatteryView) findViewById(R.id.battery_left);
    batteryView[1] = (BatteryView) findViewById(R.id.battery_right);
    rateBar = (SeekBar) findViewById(R.id.rate);
    intensityBar = (SeekBar) findViewById(R.id.intensity);
    runtimeBar = (SeekBar) findViewById(R.id.runtime);
    rateText = (TextView) findViewById(R.id.rate_text);
    intensityText = (TextView) findViewById(R.id.intensity_text);
    runtimeText = (TextView) findViewById(R.id.runtime_text);
    startStopButton = (Button) findViewById(R.id.start_stop);
    // Labels show 0 until the bars are seeded from the units.
    rateText.setText(getString(R.string.rate, 0));
    intensityText.setText(getString(R.string.intensity, 0));
    runtimeText.setText(getString(R.string.runtime, 0));
    rateBar.setOnSeekBarChangeListener(this);
    intensityBar.setOnSeekBarChangeListener(this);
    runtimeBar.setOnSeekBarChangeListener(this);

    IntentFilter filter = new IntentFilter();
    filter.addAction(BleManager.ACTION_TAPPER_READY);
    filter.addAction(BleManager.ACTION_TAPPER_DISCONNECT);
    filter.addAction(BleManager.ACTION_TAPPER_BATT_LEVEL);
    filter.addAction(BleManager.ACTION_TAPPER_UPDATE_PROGRESS);
    filter.addAction(BleManager.ACTION_TAPPING_STARTED);
    filter.addAction(BleManager.ACTION_TAPPING_STOPPED);
    // Registered before binding so broadcasts sent while the service starts are caught; onDestroy
    // unregisters and unbinds.
    registerReceiver(mReceiver, filter);
    bindService(new Intent(this, BleManager.class), mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(mReceiver);
    unbindService(mServiceConnection);
    super.onDestroy();
  }

  /**
   * A unit being updated shows the update's progress, a ready unit its battery level, any other
   * unit a full battery in the disconnected (or Bluetooth off) colour.
   */
  private void showState() {
    for (int i = 0; i < 2; i++) {
      int updateMode = mBleManager.getUpdateMode(i);
      // Priority runs Bluetooth off, updating, waiting for an update, connected, then
      // disconnected. A unit waiting for an update shows the update colour and progress even while
      // it is connected.
      if (bleOff)
        batteryView[i].setLevel(BatteryView.battery_mode_ble_off, 100);
      else if (updateMode == BleManager.UPDATE_MODE_UPDATING)
        batteryView[i].setLevel(BatteryView.battery_mode_updating, mBleManager.getUpdateProgress(i));
      else if (updateMode == BleManager.UPDATE_MODE_WAITING)
        batteryView[i].setLevel(BatteryView.battery_mode_update_wait, mBleManager.getUpdateProgress(i));
      else if (connected[i])
        batteryView[i].setLevel(BatteryView.battery_mode_normal, mBleManager.getBatteryLevel(i));
      else
        batteryView[i].setLevel(BatteryView.battery_mode_disconnected, 100);
    }
    // Enabled while tapping, so a session can be stopped after a unit drops, or when both units
    // are ready to start.
    startStopButton.setEnabled(mBleManager.tapping() || mBleManager.tappersCheckReady());
  }

  public void startStop(View view) {
    // Only asks the manager; the label changes later, when the STARTED or STOPPED broadcast
    // arrives.
    if (mBleManager.tapping())
      mBleManager.stopTapping();
    else
      mBleManager.startTapping();
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Also runs for programmatic setProgress calls, since fromUser is ignored; it only updates the
    // matching label.
    switch (seekBar.getId()) {
      case R.id.rate:
        rateText.setText(getString(R.string.rate, progress));
        break;
      case R.id.intensity:
        intensityText.setText(getString(R.string.intensity, progress));
        break;
      case R.id.runtime:
        runtimeText.setText(getString(R.string.runtime, progress));
        break;
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  /**
   * A value is sent once the user lets go of its control, not at each step of the move.
   */
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    // Reads the bar's final position; ids outside the three bars are ignored.
    switch (seekBar.getId()) {
      case R.id.rate:
        mBleManager.setRate(seekBar.getProgress());
        break;
      case R.id.intensity:
        mBleManager.setIntensity(seekBar.getProgress());
        break;
      case R.id.runtime:
        mBleManager.setRuntime(seekBar.getProgress());
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Only the info item is handled here; others go to the superclass.
    if (item.getItemId() == R.id.info) {
      startActivity(new Intent(this, InfoActivity.class));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
