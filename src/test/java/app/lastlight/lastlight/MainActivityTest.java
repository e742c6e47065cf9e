/*
 * Robolectric test of the setup screen. It registers a fake launcher app, then clicks views found
 * by their text to block that app and to start and end protection.
 */
package app.lastlight.lastlight;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.view.View;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import unnamed.WindowMath;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  MainActivity activity;

  void click(String text) {
    ArrayList<View> found = new ArrayList<>();
    // The root is searched on each click because the protection button rebuilds the screen and
    // replaces root.
    activity.root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT); found.get(0).performClick();
  }

  @Test public void setupScreenBlocksAppsAndStartsAndEndsProtection() {
    ResolveInfo game = new ResolveInfo(); game.activityInfo = new ActivityInfo(); game.activityInfo.packageName = "com.game"; game.nonLocalizedLabel = "Game";
    // Registering the app for the launcher intent makes build() list it as a checkbox labelled
    // Game.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    click("Game"); assertEquals(Set.of("com.game"), activity.store.blockedPackages());
    click("Start protection"); assertTrue(activity.store.isQuietActive());
    click("End protection"); assertFalse(activity.store.isQuietActive());
    // Ending protection with the default 22:00–07:00 window stores the current night's key as
    // bypassNight.
    assertEquals(WindowMath.nightWindow(System.currentTimeMillis(), 1320, 420).key, activity.store.prefs.getString("bypassNight", null));
  }
}
