/*
 * Decides whether a push may be sent. It admits only for hours 10 through 20, at least 24 hours
 * after lastSent (0 means never), and only when history has fewer than three entries in the past
 * seven days. For example, two recent entries admit, and a third rejects.
 */
package com.obrenix.push;

import androidx.annotation.Nullable;

public final class PushCadence {
  private static final long DAY_MS = 24L * 60L * 60L * 1000L;
  private static final long WEEK_MS = 7L * DAY_MS;
  private static final int WEEKLY_LIMIT = 3;

  private PushCadence() {}

  public static boolean admit(
    long now,
    long lastSent,
    int hour,
    @Nullable long[] history
  ) {
    if (
      now <= 0L
        || hour < 10
        || hour >= 21
        || lastSent > now
        || (lastSent > 0L && now - lastSent < DAY_MS)
    ) {
      return false;
    }

    if (history == null) {
      return true;
    }

    int recent = 0;
    for (long sentAt : history) {
      // A history entry later than now rejects the request.
      if (sentAt > now) {
        return false;
      }
      if (sentAt > now - WEEK_MS && ++recent >= WEEKLY_LIMIT) {
        return false;
      }
    }

    return true;
  }
}
