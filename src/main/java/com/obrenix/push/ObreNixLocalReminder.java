/*
 * Keeps at most one local reminder. schedule validates and stores it in an AtomicFile, then arms
 * an RTC_WAKEUP alarm that is allowed while idle. The alarm's broadcast comes back to onReceive,
 * which rereads the file and posts a notification only if the reminder is still due, unexpired and
 * permitted. Stored times and the alarm extra are epoch seconds, while expiresAt returns
 * milliseconds. Every path that drops the reminder deletes the file, and schedule, scheduledAt,
 * cancel and onReceive all lock on the class, so reads and writes never interleave.
 */
package com.obrenix.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ObreNixLocalReminder extends BroadcastReceiver {
  /**
   * Longest a reminder stays valid after its due time, three hours; expiresAt can shorten it
   * further.
   */
  private static final long WINDOW_MS = 3L * 60L * 60L * 1000L;
  static final String LOCAL_PERMISSION = "com.obrenix.push.LOCAL_PERMISSION";
  private static final String TAG = "ps_local_activities";
  private static final String CHANNEL = TAG + "_v1";
  /**
   * Request code for both pending intents and, with TAG, the notification id, so a new reminder
   * replaces the old one rather than adding another.
   */
  private static final int ID = 7214;
  private static final String FIRE = "com.obrenix.push.LOCAL_REMINDER";
  /**
   * True from a successful compareAndSet in requestPermission until permissionFinished; while set,
   * permission answers "requesting".
   */
  private static final AtomicBoolean requesting = new AtomicBoolean();

  @NonNull
  private static AtomicFile file(@NonNull Context context) {
    // Kept under the no-backup directory, which automatic backup skips.
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "local_activity_reminder_v1"));
  }

  @Nullable
  private static Reminder read(@NonNull Context context) {
    // Record layout is a long of epoch seconds, then title and body as modified UTF-8. Any read
    // failure, including a missing file, yields null, which means no reminder.
    try (DataInputStream data = new DataInputStream(file(context).openRead())) {
      return new Reminder(data.readLong(), data.readUTF(), data.readUTF());
    } catch (IOException ignored) {
      return null;
    }
  }

  private static void save(@NonNull Context context, @NonNull Reminder reminder) throws IOException {
    final AtomicFile file = file(context);
    // startWrite writes to a side file, finishWrite commits it and failWrite discards it, so a
    // failed write leaves the previous record or none, never a partial one.
    final FileOutputStream output = file.startWrite();
    try {
      final DataOutputStream data = new DataOutputStream(output);
      data.writeLong(reminder.at);
      data.writeUTF(reminder.title);
      data.writeUTF(reminder.body);
      data.flush();
      file.finishWrite(output);
    } catch (IOException error) {
      file.failWrite(output);
      throw error;
    }
  }

  private static boolean channelBlocked(@NonNull Context context) {
    final NotificationChannel channel =
      context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
    // A channel that does not exist yet counts as not blocked; only importance NONE blocks.
    return channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
  }

  @NonNull
  public static String permission(@NonNull Activity activity) {
    if (requesting.get()) {
      return "requesting";
    }

    // The channel check comes first, so "denied" is returned even when ObreNixPush reports the
    // app as authorized.
    return channelBlocked(activity) ? "denied" : ObreNixPush.permission(activity);
  }

  public static void requestPermission(@NonNull Activity activity) {
    // Order matters: permission is read before compareAndSet, because once the flag is set it
    // answers "requesting" and the "notDetermined" test would fail. compareAndSet lets only one
    // caller through.
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || !"notDetermined".equals(permission(activity))
        || !requesting.compareAndSet(false, true)
    ) {
      return;
    }

    activity.runOnUiThread(() -> {
      try {
        // Every path that does not reach the activity clears the flag; otherwise permission would
        // keep answering "requesting".
        if (activity.isFinishing() || activity.isDestroyed()) {
          permissionFinished();
          return;
        }

        activity.startActivity(
          new Intent(activity, ObreNixPushPermissionActivity.class)
            .putExtra(LOCAL_PERMISSION, true)
        );
      } catch (RuntimeException ignored) {
        permissionFinished();
      }
    });
  }

  static void permissionFinished() {
    requesting.set(false);
  }

  public static void openSettings(@NonNull Activity activity) {
    // When only this channel is off, open that channel's own settings page; otherwise defer to
    // ObreNixPush.
    if (channelBlocked(activity) && "authorized".equals(ObreNixPush.permission(activity))) {
      activity.runOnUiThread(() -> {
        activity.startActivity(
          new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
            .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
        );
      });
      return;
    }

    ObreNixPush.openSettings(activity);
  }

  private static void createChannel(@NonNull Context context) {
    // Only the first locale is read: "pt" gets the Portuguese label. For an existing channel this
    // call updates just the label and keeps the importance the user chose.
    final String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    final NotificationChannel channel = new NotificationChannel(
      CHANNEL,
      language.equals("pt") ? "Lembretes de Atividades" : "Activity reminders",
      NotificationManager.IMPORTANCE_DEFAULT
    );
    channel.setShowBadge(false);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Nullable
  private static PendingIntent alarmIntent(
    @NonNull Context context,
    long scheduledAt,
    int flags
  ) {
    // Extras play no part in PendingIntent matching, so this intent always matches by component,
    // action and ID. FLAG_UPDATE_CURRENT replaces the scheduledAt extra, and cancel can find the
    // intent while passing 0L.
    final Intent intent = new Intent(context, ObreNixLocalReminder.class)
      .setAction(FIRE)
      .putExtra("scheduledAt", scheduledAt);
    return PendingIntent.getBroadcast(
      context,
      ID,
      intent,
      flags | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static void arm(@NonNull Context context, long scheduledAt) {
    // Seconds become milliseconds here. Arming again with a matching intent replaces the earlier
    // alarm.
    context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
      AlarmManager.RTC_WAKEUP,
      scheduledAt * 1000L,
      alarmIntent(context, scheduledAt, PendingIntent.FLAG_UPDATE_CURRENT)
    );
  }

  public static synchronized boolean schedule(
    @NonNull Activity activity,
    long scheduledAt,
    @Nullable String title,
    @Nullable String body
  ) {
    final long now = System.currentTimeMillis() / 1000L;
    // Requires a time strictly in the future and no more than 259200 seconds (72 hours) ahead, a
    // non-empty title of at most 160 chars, a non-empty body of at most 512 chars, and
    // "authorized", which also fails while a prompt is open or the channel is blocked.
    if (
      scheduledAt <= now
        || scheduledAt > now + 259200L
        || title == null
        || title.isEmpty()
        || body == null
        || body.isEmpty()
        || title.length() > 160
        || body.length() > 512
        || !"authorized".equals(permission(activity))
    ) {
      return false;
    }

    try {
      // Channel first, then file, then alarm, so the alarm never fires without a record. Any
      // failure rolls back through cancel.
      createChannel(activity);
      save(activity, new Reminder(scheduledAt, title, body));
      arm(activity, scheduledAt);
      return true;
    } catch (IOException | RuntimeException ignored) {
      cancel(activity);
      return false;
    }
  }

  public static synchronized long scheduledAt(@NonNull Activity activity) {
    final Reminder reminder = read(activity);
    if (reminder == null) {
      return 0L;
    }

    // An expired or no-longer-permitted reminder is cleared here. The result is in seconds, and 0
    // means none.
    if (
      System.currentTimeMillis() >= reminder.expiresAt()
        || !"authorized".equals(permission(activity))
    ) {
      cancel(activity);
      return 0L;
    }

    return reminder.at;
  }

  public static synchronized void cancel(@NonNull Activity activity) {
    file(activity).delete();
    // FLAG_NO_CREATE returns null when no matching intent exists, so this looks up the alarm
    // without creating one.
    final PendingIntent intent = alarmIntent(activity, 0L, PendingIntent.FLAG_NO_CREATE);
    if (intent != null) {
      activity.getSystemService(AlarmManager.class).cancel(intent);
      intent.cancel();
    }

    // Also withdraws a reminder notification that was already posted.
    activity.getSystemService(NotificationManager.class).cancel(TAG, ID);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    synchronized (ObreNixLocalReminder.class) {
      final Reminder reminder = read(context);
      if (reminder == null) {
        return;
      }

      final long now = System.currentTimeMillis();
      // These checks run for every action, so a reboot cannot re-arm a dead reminder.
      if (
        now >= reminder.expiresAt()
          || !"authorized".equals(ObreNixPush.permission(context))
          || channelBlocked(context)
      ) {
        file(context).delete();
        return;
      }

      final String action = intent.getAction();
      // Alarms do not survive a reboot or an app update, so the stored time is armed again.
      if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
        arm(context, reminder.at);
        return;
      }

      // Ignores an alarm from an earlier schedule (mismatched extra) or one delivered early; the
      // record stays for the current alarm.
      if (!FIRE.equals(action) || reminder.at != intent.getLongExtra("scheduledAt", 0L) || now < reminder.at * 1000L) {
        return;
      }

      // Deleted before any posting, so a reminder is used up even when a check below stops the
      // notification.
      file(context).delete();
      if (ObreNixPush.isGameVisible()) {
        // No notification while the game is in the foreground.
        return;
      }

      final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (launch == null) {
        return;
      }

      final PendingIntent content = PendingIntent.getActivity(
        context,
        ID,
        launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );

      createChannel(context);
      final int icon = context.getResources()
        .getIdentifier("ps_push_small", "drawable", context.getPackageName());
      // getIdentifier returns 0 when no drawable of that name exists, and no notification is
      // posted then.
      if (icon == 0) {
        return;
      }

      final Notification notification = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(icon)
        .setColor(0xFFA952ED)
        .setContentTitle(reminder.title)
        .setContentText(reminder.body)
        .setStyle(new Notification.BigTextStyle().bigText(reminder.body))
        .setCategory(Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(content)
        .setAutoCancel(true)
        .setTimeoutAfter(reminder.expiresAt() - now)
        .build();

      try {
        context.getSystemService(NotificationManager.class).notify(TAG, ID, notification);
      } catch (SecurityException ignored) {
      }
    }
  }

  /**
   * Record held in the file; at is epoch seconds.
   */
  private static final class Reminder {
    final long at;
    final String title;
    final String body;

    Reminder(long at, @NonNull String title, @NonNull String body) {
      this.at = at;
      this.title = title;
      this.body = body;
    }

    long expiresAt() {
      // Uses the default time zone. Example: at 19:30 gives 22:30 from the window, but 21:00 that
      // day is earlier, so 21:00. A reminder at or after 21:00 is already expired when it fires
      // and is dropped.
      final Calendar deadline = Calendar.getInstance();
      deadline.setTimeInMillis(at * 1000L);
      deadline.set(Calendar.HOUR_OF_DAY, 21);
      deadline.set(Calendar.MINUTE, 0);
      deadline.set(Calendar.SECOND, 0);
      deadline.set(Calendar.MILLISECOND, 0);
      return Math.min(at * 1000L + WINDOW_MS, deadline.getTimeInMillis());
    }
  }
}
