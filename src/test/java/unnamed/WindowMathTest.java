/*
 * Checks the edges, key and end time of the default 22:00–07:00 night, with the default time zone
 * forced to UTC.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.TimeZone;
import org.junit.Test;

public class WindowMathTest {
  /**
   * MIDNIGHT is a whole number of days after the epoch, so it falls at 00:00 UTC.
   */
  static final long H = 3_600_000L, DAY = 24 * H, MIDNIGHT = 20_000 * DAY; // 2024-10-04 00:00 UTC

  static NightWindow at(long wall) { return WindowMath.nightWindow(wall, 1320, 420); }

  @Test public void nightCrossingMidnight() {
    // nightWindow reads the default zone through Calendar, so UTC is set here and the old zone is
    // restored in finally.
    TimeZone zone = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    try {
      assertFalse(at(MIDNIGHT + 22 * H - 1).inNight); assertTrue(at(MIDNIGHT + 22 * H).inNight);
      assertTrue(at(MIDNIGHT + DAY + 7 * H - 1).inNight); assertFalse(at(MIDNIGHT + DAY + 7 * H).inNight);
      assertEquals("2024-10-04", at(MIDNIGHT + 23 * H).key); assertEquals("2024-10-04", at(MIDNIGHT + DAY + 2 * H).key);
      assertEquals(MIDNIGHT + DAY + 7 * H, at(MIDNIGHT + 23 * H).endAt);
      assertEquals(MIDNIGHT + DAY + 7 * H, at(MIDNIGHT + DAY + 2 * H).endAt);
    } finally { TimeZone.setDefault(zone); }
  }
}
