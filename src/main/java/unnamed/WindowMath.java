/*
 * Places a wall-clock time against a nightly window given in minutes since midnight, using the
 * default time zone.
 */
package unnamed;

import java.util.Calendar;

public final class WindowMath {
  /** Nights may cross midnight; key is the local date a night began on, endAt the next endMinute after wall. */
  public static NightWindow nightWindow(long wall, int startMinute, int endMinute) {
    Calendar c = Calendar.getInstance(); c.setTimeInMillis(wall);
    int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    boolean crossesMidnight = startMinute > endMinute;
    // With 22:00–07:00, minutes 1380 (23:00) and 120 (02:00) are inside. An equal start and end
    // never count as night.
    boolean inNight = crossesMidnight ? minute >= startMinute || minute < endMinute : minute >= startMinute && minute < endMinute;
    Calendar began = (Calendar) c.clone();
    // At 02:00 the night began the previous day. Between end and start the key is today's date,
    // which names the night still to come.
    if (crossesMidnight && minute < endMinute) began.add(Calendar.DATE, -1);
    c.set(Calendar.HOUR_OF_DAY, endMinute / 60); c.set(Calendar.MINUTE, endMinute % 60); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
    // At 23:00 that day's 07:00 has passed, so a day is added. Exactly at 07:00 the end also moves
    // to the next day.
    if (c.getTimeInMillis() <= wall) c.add(Calendar.DATE, 1);
    return new NightWindow(String.format("%tF", began), inNight, c.getTimeInMillis());
  }
}
