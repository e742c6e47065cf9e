/*
 * Click handler for the overlay's buttons. It holds the service so it can start an activity or run
 * a global action from it, and any value other than 0 locks the screen.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import app.lastlight.lastlight.LastlightAccessibilityService;
import app.lastlight.lastlight.MainActivity;

/** 0 opens MainActivity, 1 locks the screen. */
public final class ButtonClickListener implements View.OnClickListener {
  private final LastlightAccessibilityService service;
  private final int button;

  public ButtonClickListener(LastlightAccessibilityService service, int button) { this.service = service; this.button = button; }

  @Override public final void onClick(View v) {
    // A Service is not an activity context, so the new-task flag is needed to start an activity
    // from it.
    if (button == 0) service.startActivity(new Intent(service, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    else service.performGlobalAction(LastlightAccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
  }
}
