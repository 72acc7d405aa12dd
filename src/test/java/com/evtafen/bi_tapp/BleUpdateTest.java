/*
 * Checks BleUpdate's version rules. Parts are compared as numbers, so 1.0.10 is newer than 1.0.5.
 * A version that is a prefix of another is older, so 2.1.1 is below 2.1.1.1691.
 */
package com.evtafen.bi_tapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BleUpdateTest {

  @Test
  public void versionsCompareByNumberPartByPartAndOnlyOlderOnesNeedAnUpdate() {
    assertEquals(0, BleUpdate.versionCompare("1.0.5", "1.0.5"));
    assertEquals(-1, BleUpdate.versionCompare("1.0.4", "1.0.5"));
    assertEquals(1, BleUpdate.versionCompare("1.0.10", "1.0.5"));
    assertEquals(-1, BleUpdate.versionCompare("2.1.1", "2.1.1.1691"));
    assertEquals(1, BleUpdate.versionCompare("3", "2.1.1.1691"));

    BleUpdate update = new BleUpdate();
    // An update is needed when either the stack is below 2.1.1.1691 or the app is below 1.0.5.
    // Newer versions of both need none, and a fresh BleUpdate reports no completed update.
    assertFalse(update.UpdateNeeded("2.1.1.1691", "1.0.5"));
    assertFalse(update.UpdateNeeded("2.2.0.1", "1.0.10"));
    assertTrue(update.UpdateNeeded("2.1.1.1690", "1.0.5"));
    assertTrue(update.UpdateNeeded("2.1.1.1691", "1.0.4"));
    assertTrue(update.UpdateNeeded("2.1.1", "1.0"));
    assertFalse(update.UpdateCompleted());
  }
}
