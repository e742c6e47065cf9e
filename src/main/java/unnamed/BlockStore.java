/*
 * Wraps a private SharedPreferences file holding the protection state and settings used by both
 * the setup screen and the service. Protection counts as active only while the current time is
 * before the stored endAt. recordLimitHit starts protection by getting that time from WindowMath
 * and clearing earned quiet time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class BlockStore {
  public final SharedPreferences prefs;

  public BlockStore(Context context) { prefs = context.getSharedPreferences("lastlight", Context.MODE_PRIVATE); }

  /**
   * A missing endAt reads as 0, so protection stays off until recordLimitHit stores a time.
   */
  public final boolean isQuietActive() { return System.currentTimeMillis() < prefs.getLong("endAt", 0L); }
  public final boolean isQuietFinished() { return prefs.getBoolean("quietFinished", false); }
  public final void setQuietMs(long ms) { prefs.edit().putLong("quietMs", ms).apply(); }
  public final void lockIn() { prefs.edit().putBoolean("quietFinished", true).apply(); }
  public final int endMinute() { return prefs.getInt("endMinute", 420); }
  public final Set<String> blockedPackages() { return prefs.getStringSet("blockedPackages", new HashSet<>()); }

  public final void recordLimitHit(long wall) {
    long endAt = WindowMath.nightWindow(wall, prefs.getInt("startMinute", 1320), endMinute()).endAt;
    prefs.edit().putLong("endAt", endAt).putLong("quietMs", 0L).putBoolean("quietFinished", false).apply();
  }
}
