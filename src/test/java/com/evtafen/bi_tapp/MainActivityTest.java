/*
 * Runs MainActivity against a BleManager that the test creates and binds, with TapperUnit objects
 * advertising after the screen is up. Every GATT callback and broadcast is a task on the main
 * looper, so cases either idle it or step it task by task to watch each battery's colour and level
 * change. The cases cover pairing, Bluetooth off, a lost link, starting and stopping from the
 * screen and from a unit, a control moved while tapping, a session already running, and firmware
 * updates including a failed write.
 */
package com.evtafen.bi_tapp;

import static com.evtafen.bi_tapp.BleManagerTest.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Button;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a user starts it: the main screen with two stand-in units. Run with
 * -Drobolectric.logging=stdout, it shows the app's log as well.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Shared by every helper that waits for queued callbacks.
   */
  private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
  private BleManager manager;
  private MainActivity activity;

  /** The host's part: Robolectric creates BleManager and hands its binder to bindService. */
  private void startApp(boolean bluetoothOn, TapperUnit... units) {
    Application app = RuntimeEnvironment.getApplication();
    // Both the adapter state and scan availability follow the flag; with false, the screen shows
    // Bluetooth off.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(bluetoothOn);
    manager = Robolectric.setupService(BleManager.class);
    // MainActivity's bindService then receives this manager's binder, so the test and the screen
    // drive one manager.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleManager.class), manager.onBind(null));
    activity = Robolectric.setupActivity(MainActivity.class);
    // Delivers the service connection, which starts scanning, so the units advertise into a
    // running scan, in discovery mode at -40.
    mainLooper.idle();
    for (TapperUnit unit : units)
      unit.advertise(true, -40);
  }

  private TapperUnit[] pair() {
    // Two units already at the new firmware with no run left, so nothing is updated or picked up.
    TapperUnit[] units = { unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 0), unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 0) };
    startApp(true, units);
    mainLooper.idle();
    return units;
  }

  private static String state(int color, int level) {
    // Colour in hex plus level, so states compare as readable strings: green at 71 gives "ff00ff00
    // 71".
    return Integer.toHexString(color) + " " + level;
  }

  private String battery(int tapper_instance) {
    BatteryView view = (BatteryView) activity.findViewById(tapper_instance == 0 ? R.id.battery_left : R.id.battery_right);
    // Reads the private fields levelRectPaint and level, so this breaks if BatteryView renames
    // them.
    Paint fill = ReflectionHelpers.getField(view, "levelRectPaint");
    return state(fill.getColor(), ReflectionHelpers.<Integer>getField(view, "level"));
  }

  /** Runs the main looper task by task and returns each new state that the unit's battery shows. */
  private List<String> batteryStates(int tapper_instance) {
    List<String> states = new ArrayList<>();
    states.add(battery(tapper_instance));
    while (!mainLooper.isIdle()) {
      mainLooper.runOneTask();
      // Only changes are kept: a drop and return gives green 71, gray 100, green 71, rather than
      // one entry per task.
      if (!battery(tapper_instance).equals(states.get(states.size() - 1)))
        states.add(battery(tapper_instance));
    }
    return states;
  }

  private Button button() {
    return (Button) activity.findViewById(R.id.start_stop);
  }

  private void clickButton() {
    // Clicking needs the button enabled, that is, tapping or both units ready.
    assertTrue(button().isEnabled());
    button().performClick();
    mainLooper.idle();
  }

  @Test
  public void pairingShowsBothBatteriesAndANotificationMovesOne() {
    TapperUnit[] units = pair();
    assertEquals(state(Color.GREEN, 71), battery(0));
    assertEquals(state(Color.GREEN, 72), battery(1));
    // The rate bar takes 300 from the left unit once both units are ready.
    assertEquals(300, ((SeekBar) activity.findViewById(R.id.rate)).getProgress());

    // The notification reaches the screen through a battery-level broadcast.
    units[1].setBatteryLevel(35);
    mainLooper.idle();
    assertEquals(state(Color.GREEN, 35), battery(1));
  }

  @Test
  public void bluetoothOffShowsOnBothBatteries() {
    startApp(false);
    assertEquals(state(Color.BLUE, 100), battery(0));
    assertEquals(state(Color.BLUE, 100), battery(1));
  }

  @Test
  public void aLostLinkShowsTheUnitDisconnectedUntilItComesBack() {
    TapperUnit[] units = pair();
    units[0].loseLink();
    List<String> states = batteryStates(0);
    assertEquals(List.of(state(Color.GREEN, 71), state(Color.GRAY, 100), state(Color.GREEN, 71)), states);
    // After the link returns, both units count as ready again.
    assertTrue(manager.tappersCheckReady());
  }

  @Test
  public void startAndStopFromTheScreen() {
    TapperUnit[] units = pair();
    clickButton();
    // Start values written: 1 to the left unit and 301 to the right; both go back to 0 on stop.
    assertEquals(1, units[0].start());
    assertEquals(301, units[1].start());
    assertEquals("Stop", button().getText().toString());

    clickButton();
    assertEquals(0, units[0].start());
    assertEquals(0, units[1].start());
    assertEquals("Start", button().getText().toString());
  }

  @Test
  public void aPressOnAUnitsButtonStartsAndStopsTapping() {
    TapperUnit[] units = pair();
    // A press on either unit toggles tapping for both, and the screen's label follows.
    units[0].pressButton();
    mainLooper.idle();
    assertEquals(1, units[0].start());
    assertEquals("Stop", button().getText().toString());

    units[1].pressButton();
    mainLooper.idle();
    assertEquals(0, units[0].start());
    assertEquals(0, units[1].start());
    assertEquals("Start", button().getText().toString());
  }

  @Test
  public void movingAControlWhileTappingSendsThatValueToBothUnits() {
    TapperUnit[] units = pair();
    clickButton();
    SeekBar intensity = (SeekBar) activity.findViewById(R.id.intensity);
    intensity.setProgress(99);
    // setProgress alone sends nothing; the release handler does, and both units take 99 while
    // still tapping.
    shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
    mainLooper.idle();
    assertEquals(99, units[0].intensity());
    assertEquals(99, units[1].intensity());
    assertEquals(1, units[0].start());
  }

  @Test
  public void aRunningSessionIsPickedUpAndEndsWhenItsTimeRunsOut() throws Exception {
    // With run left set, the session is picked up as running when the units connect.
    TapperUnit[] units = { unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 3), unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 3) };
    startApp(true, units);
    mainLooper.idle();
    assertEquals("Stop", button().getText().toString());

    // The session's end needs this real wait before the looper is idled.
    Thread.sleep(600);
    mainLooper.idle();
    assertEquals("Start", button().getText().toString());
  }

  @Test
  public void aLongerRuntimeSetWhileTappingMovesTheEnd() throws Exception {
    TapperUnit[] units = { unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 3), unit("Tapper R", 2, "2.1.1.1691", "1.0.5", 3) };
    startApp(true, units);
    mainLooper.idle();
    SeekBar runtime = (SeekBar) activity.findViewById(R.id.runtime);
    runtime.setProgress(20);
    shadowOf(runtime).getOnSeekBarChangeListener().onStopTrackingTouch(runtime);
    mainLooper.idle();
    // The new runtime reaches the units, and after the same wait the session is still running.
    assertEquals(20, units[1].runtime());

    Thread.sleep(600);
    mainLooper.idle();
    assertEquals("Stop", button().getText().toString());
  }

  private int imageSize(int id) throws Exception {
    return activity.getResources().openRawResource(id).readAllBytes().length;
  }

  @Test
  public void unitsWithOlderFirmwareAreUpdatedOverTheAirAndComeBack() throws Exception {
    // The left unit needs both a stack and an app image, the right unit only an app image.
    TapperUnit[] units = { unit("Tapper L", 1, "2.1.0.1500", "1.0.4", 0), unit("Tapper R", 2, "2.1.1.1691", "1.0.4", 0) };
    startApp(true, units);
    List<String> states = batteryStates(0);
    // The left battery passes through yellow at 25, red at some point while updating, and yellow
    // at 75, and ends green at its battery level of 71.
    assertTrue(states.contains(state(Color.YELLOW, 25)));
    assertTrue(states.stream().anyMatch(s -> s.startsWith(Integer.toHexString(Color.RED))));
    assertTrue(states.contains(state(Color.YELLOW, 75)));
    assertEquals(state(Color.GREEN, 71), states.get(states.size() - 1));

    // The left unit received both images whole, the right unit only the app image.
    assertEquals(imageSize(R.raw.stack) + imageSize(R.raw.app), units[0].received);
    assertEquals(imageSize(R.raw.app), units[1].received);
    assertEquals("2.1.1.1691", units[0].stackVersion());
    assertEquals("1.0.5", units[0].appVersion());
    assertEquals("1.0.5", units[1].appVersion());
    assertEquals("2.1.1.1691", manager.bleTapp[0].firmwareVersion);
    assertTrue(manager.tappersCheckReady());
  }

  @Test
  public void aFailedFirmwareWriteSendsTheImageAgain() throws Exception {
    TapperUnit[] units = { unit("Tapper L", 1, "2.1.1.1691", "1.0.5", 0), unit("Tapper R", 2, "2.1.1.1691", "1.0.4", 0) };
    units[1].failNextDataWrite = true;
    startApp(true, units);
    mainLooper.idle();
    assertEquals("1.0.5", units[1].appVersion());
    // Received counts only writes that succeeded, so matching the image size shows the lost chunk
    // was sent again.
    assertEquals(imageSize(R.raw.app), units[1].received);
    assertTrue(manager.tappersCheckReady());
  }

  @Test
  public void theMenuOpensTheHelp() {
    pair();
    shadowOf(activity).clickMenuItem(R.id.info);
    // The info menu item starts InfoActivity.
    assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
