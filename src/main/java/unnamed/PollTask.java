/*
 * Calls the service's tick, then reposts itself one second later, so ticks repeat until the
 * handler's callbacks are removed.
 */
package unnamed;

import app.lastlight.lastlight.LastlightAccessibilityService;

public final class PollTask implements Runnable {
  private final LastlightAccessibilityService service;

  public PollTask(LastlightAccessibilityService service) { this.service = service; }

  @Override public final void run() { service.tick(); service.handler.postDelayed(this, 1_000L); }
}
