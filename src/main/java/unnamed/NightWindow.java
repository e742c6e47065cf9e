/*
 * Value returned by WindowMath.nightWindow; each field is set once in the constructor.
 */
package unnamed;

public final class NightWindow {
  public final String key;
  public final boolean inNight;
  public final long endAt;

  public NightWindow(String key, boolean inNight, long endAt) { this.key = key; this.inNight = inNight; this.endAt = endAt; }
}
