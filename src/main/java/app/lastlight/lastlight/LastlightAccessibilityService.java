/*
 * Tracks which app is in front from window-state events and keeps a quiet-time balance and a
 * nightly usage count, both in BlockStore preferences. Each event calls tick() before switching
 * currentPackage, so time already spent is charged to the app that was in front. tickTask is
 * posted on the main looper at connect. tick() and updateOverlay() share the screenOff, tracking,
 * lastTickMs, lastWallMs and overlay fields. While quiet mode is active and a blocked package is
 * in front, a full-screen accessibility overlay covers it. Otherwise the overlay is removed.
 */
package app.lastlight.lastlight;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.BlockStore;
import unnamed.ButtonClickListener;
import unnamed.NightWindow;
import unnamed.PollTask;
import unnamed.WindowMath;

public final class LastlightAccessibilityService extends AccessibilityService {
  public BlockStore store;
  public String currentPackage = "";
  public long lastTickMs;
  public long lastWallMs;
  public boolean screenOff;
  public boolean tracking;
  public LinearLayout overlay;
  public final Handler handler = new Handler(Looper.getMainLooper());
  public final PollTask tickTask = new PollTask(this);

  /**
   * Set when the service connects and cleared in onDestroy, so other code can reach the running
   * service.
   */
  public static LastlightAccessibilityService instance = null;

  @Override public final void onServiceConnected() {
    super.onServiceConnected();
    instance = this;
    store = new BlockStore(this);
    // An active quiet session that has not finished restarts its accumulated quiet time from zero
    // when the service reconnects.
    if (store.isQuietActive() && !store.isQuietFinished()) store.setQuietMs(0L);
    // Both clocks are seeded here, so the first tick measures only from this connection.
    lastTickMs = SystemClock.elapsedRealtime(); lastWallMs = System.currentTimeMillis();
    handler.post(tickTask);
  }
  @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
    if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || store == null) return;
    CharSequence pkgSeq = event.getPackageName(); if (pkgSeq == null) return; String pkg = pkgSeq.toString();
    // While the overlay is showing, events from this app's own package leave currentPackage
    // unchanged, unless the class name ends in MainActivity.
    if (pkg.equals(getPackageName()) && overlay != null && !String.valueOf(event.getClassName()).endsWith("MainActivity")) return;
    // The system UI package, such as the notification shade, keeps the previous app as current.
    if (pkg.equals("com.android.systemui")) return;
    // Keyboard windows must not count as the foreground app
    InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    for(InputMethodInfo ime:imm.getEnabledInputMethodList())if(pkg.equals(ime.getPackageName()))return;
    // tick() runs before currentPackage changes, so the elapsed interval is charged to the
    // outgoing app.
    tick(); currentPackage = pkg; tracking = true; updateOverlay();
  }
  /**
   * Quiet time is reset unless the session has finished, matching the connect and destroy paths.
   */
  @Override public final void onInterrupt() { removeOverlay(); tracking = false; if (store != null && !store.isQuietFinished()) store.setQuietMs(0L); }
  @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); removeOverlay(); if (store != null && store.isQuietActive() && !store.isQuietFinished()) store.setQuietMs(0L); instance = null; super.onDestroy(); }

  public final void tick() {
    if (store == null) return;
    long now = SystemClock.elapsedRealtime();
    boolean interactive=((PowerManager) getSystemService(POWER_SERVICE)).isInteractive();
    long elapsed = now - lastTickMs;
    // elapsedRealtime is monotonic, but the clamp still guards against a negative difference.
    if (elapsed < 0L) elapsed = 0L;
    // While the screen was on, one tick credits at most 3 seconds of quiet time
    long credited = (screenOff || elapsed <= 3_000L) ? elapsed : 3_000L; lastTickMs = now;
    long wall = System.currentTimeMillis();
    NightWindow nw = WindowMath.nightWindow(wall, store.prefs.getInt("startMinute",1320), store.endMinute()); String key = nw.key;

    // For example, if endAt is 120000 ms after lastWallMs and 600000 ms have elapsed, 120000 ms is
    // credited.
    if (!store.isQuietActive() && store.prefs.getLong("endAt",0L)>lastWallMs && screenOff&&tracking){
      // Credit the part of the screen-off gap that fell before protection ended
      long gapCredit=Math.min(Math.max(store.prefs.getLong("endAt",0L)-lastWallMs,0L),elapsed);
      // The balance is capped at 900000 ms, and reaching the cap calls lockIn.
      store.setQuietMs(Math.min(store.prefs.getLong("quietMs",0L)+gapCredit,900_000L));
      if(store.prefs.getLong("quietMs",0L)>=900_000L)store.lockIn();
    }
    if (store.isQuietActive()) {
      if (tracking) {
        if (interactive && !screenOff && store.blockedPackages().contains(currentPackage) && overlay == null) {
          // A blocked app newly found in front only gets the overlay. lastTickMs has already
          // advanced, so this interval earns no credit.
          screenOff = !interactive; lastWallMs = wall; updateOverlay(); return;
        }
        store.setQuietMs(Math.min(store.prefs.getLong("quietMs",0L)+credited,900_000L));
        if(store.prefs.getLong("quietMs",0L)>=900_000L)store.lockIn();
      }
    } else if (store.prefs.getBoolean("automatic",false) && nw.inNight) {
      String bypass = store.prefs.getString("bypassNight","");
      // The night that bypassNight names is skipped for usage counting.
      if (!key.equals(bypass == null ? "" : bypass)) {
        String counter = store.prefs.getString("counterNight","");
        // A new night key resets usedMs to zero.
        if (!(counter == null ? "" : counter).equals(key))
          store.prefs.edit().putString("counterNight", key).putLong("usedMs", 0L).apply();
        if (interactive && !screenOff && tracking && store.blockedPackages().contains(currentPackage)) {
          long used = store.prefs.getLong("usedMs",0) + Math.min(elapsed, 3_000L); store.prefs.edit().putLong("usedMs", used).apply();
          // The default allowance of 20 minutes is 1200000 ms. recordLimitHit runs on every
          // counted tick once usage reaches it.
          if (used >= store.prefs.getInt("allowance",20) * 60_000L) store.recordLimitHit(wall);
        }
      }
    }
    // The interactive state is stored so the next tick can tell whether the gap passed with the
    // screen off.
    screenOff = !interactive; lastWallMs = wall; updateOverlay();
  }

  public final void updateOverlay() {
    if (store.isQuietActive() && store.blockedPackages().contains(currentPackage)) {
      // An overlay that is already shown is kept, so blockedAttempts counts each showing once.
      if (overlay != null) return;
      store.prefs.edit().putInt("blockedAttempts", store.prefs.getInt("blockedAttempts",0)+1).apply();
      float d = getResources().getDisplayMetrics().density;
      LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
      int p = (int)(32*d); root.setPadding(p,(int)(40*d),p,(int)(40*d)); root.setBackgroundColor(Color.rgb(19,39,49));
      int cream=Color.rgb(245,240,228); int mist=Color.rgb(172,201,183);
      root.addView(label(this,d,"✦  LASTLIGHT",14,mist)); root.addView(label(this,d,"Let the coast\nkeep you tonight.",30,cream));
      // endMinute is minutes since midnight. For example, 450 is shown as 07:30.
      root.addView(label(this,d,"This app is inside your quiet boundary.\nIt becomes available at "+String.format("%02d:%02d",store.endMinute()/60,store.endMinute()%60)+".\n\nYour calls and other unselected apps still work.",15,mist));
      Button stay=new Button(this); stay.setText("Return to Lastlight"); stay.setOnClickListener(new ButtonClickListener(this, 0)); root.addView(stay,new LinearLayout.LayoutParams(MATCH_PARENT,(int)(54*d)));
      Button lock=new Button(this); lock.setText("Put my phone down"); lock.setOnClickListener(new ButtonClickListener(this, 1)); root.addView(lock,new LinearLayout.LayoutParams(MATCH_PARENT,(int)(54*d)));
      root.addView(label(this,d,"Need access? Open Lastlight and intentionally end protection.\nYou stay in control.",12,mist));
      WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE); WindowManager.LayoutParams lp =
          new WindowManager.LayoutParams(MATCH_PARENT,MATCH_PARENT,WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.OPAQUE);
      // Without an overlay, send the user home instead
      try { wm.addView(root, lp); overlay = root; } catch (RuntimeException ignored) { performGlobalAction(GLOBAL_ACTION_HOME); }
    } else { removeOverlay(); }
  }
  /**
   * Builds a centred text line. The 12 dp vertical padding becomes 24 px at density 2.0.
   */
  public static final TextView label(LastlightAccessibilityService service, float density, String s, float sp, int c){TextView v=new TextView(service);v.setText(s);v.setTextSize(sp);v.setTextColor(c);v.setGravity(Gravity.CENTER);int m=(int)(12*density);v.setPadding(0,m,0,m);return v;}
  /**
   * The field is cleared even if removeView throws, so a later updateOverlay can add a new view.
   */
  public final void removeOverlay() { if (overlay != null) { try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay); } catch (RuntimeException ignored) { } } overlay = null; }
}
