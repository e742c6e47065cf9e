/*
 * Robolectric tests that drive the accessibility service directly. connect() calls
 * onServiceConnected and blocks one package, show() sends a window-change event for a package,
 * protect() sets endAt an hour ahead, and idle() runs the main looper's queued work for a number
 * of seconds. The tests cover the overlay over a blocked app, the rules for crediting quiet time,
 * and automatic start once the allowance is spent.
 */
package app.lastlight.lastlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.*;
import android.view.accessibility.AccessibilityEvent;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSystemClock;
import unnamed.WindowMath;

@RunWith(RobolectricTestRunner.class)
public class LastlightAccessibilityServiceTest {
  LastlightAccessibilityService service = Robolectric.setupService(LastlightAccessibilityService.class);
  SharedPreferences prefs;

  @Before public void connect() {
    // prefs comes from the service's own store, so writes here are the ones the service reads.
    service.onServiceConnected(); prefs = service.store.prefs;
    prefs.edit().putStringSet("blockedPackages", Set.of("com.game")).apply();
  }
  void show(String pkg) {
    AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    e.setPackageName(pkg); service.onAccessibilityEvent(e);
  }
  void protect() { prefs.edit().putLong("endAt", System.currentTimeMillis() + 3_600_000L).apply(); }
  void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }

  @Test public void overlayCoversBlockedAppAndItsButtonsOpenSetupOrLock() {
    // Without endAt, no overlay appears even for a blocked app.
    show("com.game"); assertNull(service.overlay);
    protect(); show("com.game"); show("com.game"); show("com.android.systemui");
    // Two events for the blocked app and one for the system UI leave one overlay and one counted
    // attempt. A repeat is not counted again, and the system UI does not clear the overlay.
    assertNotNull(service.overlay); assertEquals(1, prefs.getInt("blockedAttempts", 0));
    // Children 3 and 4 must be the setup and lock buttons, so reordering the overlay breaks these
    // indexes.
    service.overlay.getChildAt(3).performClick(); service.overlay.getChildAt(4).performClick();
    assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    assertEquals(List.of(LastlightAccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    show("com.other"); assertNull(service.overlay);
  }

  @Test public void quietTimeIsCreditedCappedAndLockedIn() {
    protect(); show("com.other"); idle(5);
    assertEquals(5_000L, prefs.getLong("quietMs", 0L));
    // Removing the callbacks stops the one-second polling, so only this manual tick counts, and it
    // adds just 3,000 ms for a ten-second gap.
    service.handler.removeCallbacksAndMessages(null); ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); service.tick();
    assertEquals(8_000L, prefs.getLong("quietMs", 0L));
    // Reconnecting resets earned time to zero.
    service.onServiceConnected(); assertEquals(0L, prefs.getLong("quietMs", 0L));
    service.store.setQuietMs(899_000L);
    // With 899,000 ms earned and the screen off, ticks stop at the 900,000 ms limit (15 minutes)
    // and lock in.
    shadowOf(service.getSystemService(PowerManager.class)).setIsInteractive(false); service.tick();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); service.tick();
    assertTrue(service.store.isQuietFinished()); assertEquals(900_000L, prefs.getLong("quietMs", 0L));
  }

  @Test public void automaticModeStartsProtectionOnceAllowanceIsSpent() {
    Calendar c = Calendar.getInstance(); int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    // Puts now inside a night that began an hour ago and ends in an hour, e.g. at 10:00 the start
    // is 09:00 and the end is 11:00. The modulo keeps both values within 0–1439 near midnight.
    int start = (minute + 1380) % 1440, end = (minute + 60) % 1440;
    prefs.edit().putBoolean("automatic", true).putInt("allowance", 1).putInt("startMinute", start).putInt("endMinute", end)
        .putString("bypassNight", WindowMath.nightWindow(System.currentTimeMillis(), start, end).key).apply();
    // While bypassNight matches this night's key, 70 seconds on a blocked app add no used time.
    show("com.game"); idle(70);
    assertEquals(0L, prefs.getLong("usedMs", 0L));
    // With the bypass removed, 70 seconds exceed the one-minute allowance, so protection starts
    // and the overlay appears.
    prefs.edit().remove("bypassNight").apply(); idle(70);
    assertTrue(service.store.isQuietActive()); assertNotNull(service.overlay);
  }
}
