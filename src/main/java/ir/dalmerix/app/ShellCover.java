/*
 * Places a full-screen cover over the activity's content that shows a splash, adds a progress
 * indicator after 2.5 seconds, and can switch to an offline screen with a retry button. The state
 * field records the current mode, and the two delayed tasks check it so they act only while the
 * splash is still up. hide, showOffline and destroy each cancel those tasks.
 */
package ir.dalmerix.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

final class ShellCover {
  private static final long PROGRESS_AFTER_MS = 2500;
  /**
   * If no page event has hidden the splash within 20 seconds, the cover hides itself.
   */
  private static final long SPLASH_LIMIT_MS = 20000;

  /**
   * Holds the timed splash tasks; removeCallbacksAndMessages(null) clears all of them at once.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private final View root;
  private final View splash;
  private final View progress;
  private final View offline;
  private final Button retry;
  private State state = State.SPLASH;

  ShellCover(Activity activity, Runnable retryPage) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    root = LayoutInflater.from(activity).inflate(R.layout.shell_cover, content, false);
    content.addView(root);
    splash = root.findViewById(R.id.shell_cover_splash);
    progress = root.findViewById(R.id.shell_cover_progress);
    offline = root.findViewById(R.id.shell_cover_offline);
    retry = root.findViewById(R.id.shell_cover_retry);
    // The button stays disabled with the retrying text until showOffline enables it again or hide
    // removes the cover.
    retry.setOnClickListener(view -> {
      retry.setEnabled(false);
      retry.setText(R.string.shell_offline_retrying);
      retryPage.run();
    });
    main.postDelayed(() -> {
      if (state == State.SPLASH) {
        progress.setVisibility(View.VISIBLE);
      }
    }, PROGRESS_AFTER_MS);
    main.postDelayed(() -> {
      if (state == State.SPLASH) {
        hide();
      }
    }, SPLASH_LIMIT_MS);
  }

  void hide() {
    // Repeated calls do nothing once the cover is hidden.
    if (state == State.HIDDEN) {
      return;
    }
    state = State.HIDDEN;
    main.removeCallbacksAndMessages(null);
    root.setVisibility(View.GONE);
  }

  void showOffline() {
    // The accessibility focus event is sent only when the cover first enters the offline state,
    // not again after each failed retry.
    boolean changed = state != State.OFFLINE;
    state = State.OFFLINE;
    main.removeCallbacksAndMessages(null);
    splash.setVisibility(View.GONE);
    offline.setVisibility(View.VISIBLE);
    root.setVisibility(View.VISIBLE);
    retry.setEnabled(true);
    retry.setText(R.string.shell_offline_retry);
    if (changed) {
      root.findViewById(R.id.shell_cover_title)
          .sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }
  }

  void destroy() {
    // Only cancels the pending timers; the views are left as they are.
    main.removeCallbacksAndMessages(null);
  }

  private enum State {
    SPLASH, OFFLINE, HIDDEN
  }
}
