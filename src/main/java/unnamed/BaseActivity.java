/*
 * Builds the setup screen in code from BlockStore's shared preferences, and every control writes
 * its change straight back to them. build() throws away the old view tree and makes a new root
 * each time, so onResume, the protection button and the time picker all call it to show fresh
 * values. The helpers below add to whatever root is current, so they only work after build() has
 * set it. The start and end minutes read here go into WindowMath.nightWindow, as they do in
 * BlockStore.
 */
package unnamed;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

/** The setup screen, built again each time the user comes back. */
public class BaseActivity extends Activity {
  public BlockStore store;
  /**
   * Replaced on every build(); button() and label() add to it, and tests search it for views by
   * their text.
   */
  public LinearLayout root;

  /**
   * Rebuilding here shows preference values that changed while the screen was hidden, including
   * whether endAt has passed.
   */
  @Override protected void onResume() { super.onResume(); build(); }

  public final void build() {
    store = new BlockStore(this); SharedPreferences prefs = store.prefs;
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(48,48,48,48);
    ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(Color.rgb(19,39,49)); scroll.addView(root); setContentView(scroll);
    // These values are read once and captured by the listeners below. The defaults 1320 and 420
    // (22:00 and 07:00) are also used in BlockStore, so both places must change together.
    boolean on = store.isQuietActive(); int start = prefs.getInt("startMinute",1320); int end = store.endMinute();
    label(on ? "Protection is on until "+hhmm(end)+"." : "Protection is off.");
    // Integer division rounds earned time down, e.g. 899,000 ms shows as 14 of 15 minutes.
    label(store.isQuietFinished() ? "Quiet time is locked in." : "Quiet time earned: "+prefs.getLong("quietMs",0L)/60_000L+" of 15 minutes.");
    label("Blocked attempts: "+prefs.getInt("blockedAttempts",0));
    // The label and the action both use on as read at build time, which is why the handler
    // rebuilds afterwards.
    button(on ? "End protection" : "Start protection", v -> {
      // Removing endAt turns protection off, because a missing value reads as 0. bypassNight gets
      // the key of the night holding now, or of the coming night when now is outside it: ending at
      // 12:00 with 22:00–07:00 bypasses the night that starts today. Starting calls
      // recordLimitHit, which sets endAt to the next end time and resets earned quiet time.
      long now = System.currentTimeMillis();
      // Ending is intentional, so automatic mode leaves the rest of this night alone.
      if (on) prefs.edit().remove("endAt").putString("bypassNight", WindowMath.nightWindow(now, start, end).key).apply();
      else store.recordLimitHit(now);
      build();
    });
    // Each picker saves its key as hours*60+minutes and rebuilds, e.g. choosing 23:30 stores 1410.
    button("Night starts at "+hhmm(start), v -> pickTime("startMinute", start));
    button("Night ends at "+hhmm(end), v -> pickTime("endMinute", end));
    label("Nightly allowance in minutes");
    // The allowance is limited to 1–240 minutes with a default of 20, and each change is saved at
    // once.
    NumberPicker allowance = new NumberPicker(this); allowance.setMinValue(1); allowance.setMaxValue(240); allowance.setValue(prefs.getInt("allowance",20)); root.addView(allowance);
    allowance.setOnValueChangedListener((picker, old, value) -> prefs.edit().putInt("allowance", value).apply());
    Switch automatic = new Switch(this); automatic.setText("Start protection once the allowance is spent"); automatic.setChecked(prefs.getBoolean("automatic",false)); root.addView(automatic);
    automatic.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean("automatic", checked).apply());
    label("Blocked apps");
    PackageManager pm = getPackageManager();
    // Every launcher activity gets a row, so an app with several launcher entries shows several
    // checkboxes tied to the same package.
    for (ResolveInfo app : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
      // This app's own package is skipped, so it is never offered for blocking.
      String pkg = app.activityInfo.packageName; if (pkg.equals(getPackageName())) continue;
      CheckBox box = new CheckBox(this); box.setText(app.loadLabel(pm)); box.setChecked(store.blockedPackages().contains(pkg)); root.addView(box);
      box.setOnCheckedChangeListener((b, checked) -> {
        // The stored set is copied before editing because a set from getStringSet must not be
        // modified. It is read again here, not at build time, so changes made by other boxes are
        // kept.
        Set<String> blocked = new HashSet<>(store.blockedPackages()); if (checked) blocked.add(pkg); else blocked.remove(pkg);
        prefs.edit().putStringSet("blockedPackages", blocked).apply();
      });
    }
  }

  /**
   * The dialog opens in 24-hour mode at minute/60 and minute%60, e.g. 1320 opens at 22:00.
   */
  public final void pickTime(String key, int minute) { new TimePickerDialog(this, (picker, h, m) -> { store.prefs.edit().putInt(key, h*60+m).apply(); build(); }, minute/60, minute%60, true).show(); }
  public final void button(String s, View.OnClickListener l) { Button b = new Button(this); b.setText(s); b.setOnClickListener(l); root.addView(b); }
  public final void label(String s) { TextView v = new TextView(this); v.setText(s); v.setTextSize(16); v.setTextColor(Color.rgb(245,240,228)); v.setPadding(0,12,0,12); root.addView(v); }
  /**
   * Formats minutes since midnight as two-digit hours and minutes, e.g. 420 gives 07:00.
   */
  public static final String hhmm(int minute) { return String.format("%02d:%02d", minute/60, minute%60); }
}
