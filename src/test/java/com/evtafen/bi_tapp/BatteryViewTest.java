/*
 * Checks how BatteryView draws its fill under Robolectric. Each case lays the view out at 200 by
 * 50, calls onDraw with a Canvas that records the last drawRect call, and compares the recorded
 * width and colour. Width is judged against a default view's fill, taken as a full battery, so the
 * level shows up as a fraction of it.
 */
package com.evtafen.bi_tapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryViewTest {

  private final Context context = RuntimeEnvironment.getApplication();

  /** Keeps the fill, the one plain rectangle that onDraw draws. */
  private static class Fill extends Canvas {
    RectF rect;
    int color;

    @Override
    public void drawRect(RectF rect, Paint paint) {
      // Copied so that later changes to the passed rectangle cannot alter what was recorded.
      this.rect = new RectF(rect);
      color = paint.getColor();
    }
  }

  private static Fill draw(BatteryView view) {
    // A fixed size keeps widths comparable between draws.
    view.layout(0, 0, 200, 50);
    Fill fill = new Fill();
    view.onDraw(fill);
    return fill;
  }

  @Test
  public void xmlAttributesReachTheView() {
    BatteryView view = new BatteryView(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.batteryLevel, "40")
        .addAttribute(R.attr.batteryLevelColor, "#ff123456")
        .build());
    Fill fill = draw(view);
    assertEquals(0xff123456, fill.color);
    // Level 40 from XML should give 0.4 of a default view's fill width: with a full width of w,
    // the expected width is 0.4w.
    assertEquals(0.4f * draw(new BatteryView(context)).rect.width(), fill.rect.width(), 0.01f);
  }

  @Test
  public void theLevelIsClampedToZeroThroughHundred() {
    BatteryView view = new BatteryView(context);
    float full = draw(view).rect.width();
    // 150 draws like a full battery, and -5 like an empty one.
    view.setLevel(BatteryView.battery_mode_normal, 150);
    assertEquals(full, draw(view).rect.width(), 0.01f);
    view.setLevel(BatteryView.battery_mode_normal, -5);
    assertEquals(0f, draw(view).rect.width(), 0.01f);
  }

  @Test
  public void eachModeFillsInItsOwnColour() {
    BatteryView view = new BatteryView(context);
    int[][] modeColours = {
        { BatteryView.battery_mode_normal, Color.GREEN },
        { BatteryView.battery_mode_disconnected, Color.GRAY },
        { BatteryView.battery_mode_updating, Color.RED },
        { BatteryView.battery_mode_update_wait, Color.YELLOW },
        { BatteryView.battery_mode_ble_off, Color.BLUE },
        { 99, Color.GREEN } };
    for (int[] modeColour : modeColours) {
      view.setLevel(modeColour[0], 50);
      assertEquals(modeColour[1], draw(view).color);
    }
  }
}
