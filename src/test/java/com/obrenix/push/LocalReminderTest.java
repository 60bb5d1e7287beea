/*
 * Tests for the local reminder: scheduling, cancelling, re-arming after boot or a package update,
 * and posting when the alarm fires. The alarm and notification state is read through Robolectric
 * shadows. Each alarm is fired on the real clock, after waiting until its trigger time. The tests
 * also check that the reminder is refused or posts nothing when the game is visible, permission is
 * missing, the reminder channel is blocked or the evening cutoff is near.
 */
package com.obrenix.push;

import static com.obrenix.push.Host.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The local reminder jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {
  private static final long HOUR_MS = 3_600_000L;

  @Before
  public void setUp() throws Exception {
    Host.reset();
  }

  private static ShadowAlarmManager alarms() {
    return shadowOf(application().getSystemService(AlarmManager.class));
  }

  private static Notification posted() {
    // The reminder is posted with this tag and ID. If nothing has been posted, the lookup returns
    // null.
    return shadowOf(Host.notifications()).getNotification("ps_local_activities", 7214);
  }

  private static long nowSeconds() {
    return System.currentTimeMillis() / 1000L;
  }

  /** Fires the armed alarm once its time has come. */
  private static void fire() throws InterruptedException {
    final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    // The alarm is set in wall-clock milliseconds and the receiver may check the real time, so the
    // test sleeps until the trigger moment rather than firing early.
    while (System.currentTimeMillis() < alarm.getTriggerAtMs()) {
      Thread.sleep(20);
    }
    alarms().fireAlarm(alarm);
    // Idling the main looper runs the broadcast receiver and any work it posts before the
    // assertions read the results.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void broadcast(String action) {
    application().sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void reminderIsArmedAgainAfterBootAndPostedWhenDue() throws Exception {
    Host.grant();
    Host.localTime(12, 0);
    final ActivityController<? extends Activity> game = Host.startGame();
    // One second ahead keeps the time in the future while fire() waits only about a second.
    final long at = nowSeconds() + 1;
    assertTrue(ObreNixLocalReminder.schedule(game.get(), at, "Activities", "Your activities are ready."));
    assertEquals(at, ObreNixLocalReminder.scheduledAt(game.get()));
    final ShadowAlarmManager.ScheduledAlarm armed = alarms().getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, armed.getType());
    assertEquals(at * 1000L, armed.getTriggerAtMs());
    // A boot broadcast makes the reminder re-arm from stored state. Peek leaves the alarm in place
    // so fire() can still find it.
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertEquals(at * 1000L, alarms().peekNextScheduledAlarm().getTriggerAtMs());

    // Stopping the activity makes the game invisible; otherwise a due reminder posts nothing, as a
    // later test shows.
    game.pause().stop();
    fire();
    final Notification notification = posted();
    assertNotNull(notification);
    assertEquals("ps_local_activities_v1", notification.getChannelId());
    assertEquals("Activities", notification.extras.getString(Notification.EXTRA_TITLE));
    // At 12:00 local the 21:00 cap is far off, so the timeout is the full three hours. The
    // 10-second slack covers the time that passes between scheduling and posting.
    assertTrue(notification.getTimeoutAfter() > 3 * HOUR_MS - 10_000L && notification.getTimeoutAfter() <= 3 * HOUR_MS);
    assertEquals(0L, ObreNixLocalReminder.scheduledAt(game.get()));
  }

  @Test
  public void cancelDropsReminderAndAlarm() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    assertTrue(ObreNixLocalReminder.schedule(game, nowSeconds() + 600, "Activities", "Ready."));
    ObreNixLocalReminder.cancel(game);
    assertEquals(0L, ObreNixLocalReminder.scheduledAt(game));
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test
  public void scheduleChecksTimeTextAndPermission() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    final long now = nowSeconds();
    assertFalse(ObreNixLocalReminder.schedule(game, now, "Title", "Body"));
    // 259,300 seconds ahead is refused, but 259,000 is accepted below. The upper limit lies
    // between the two.
    assertFalse(ObreNixLocalReminder.schedule(game, now + 259_300L, "Title", "Body"));
    assertFalse(ObreNixLocalReminder.schedule(game, now + 600, "", "Body"));
    assertFalse(ObreNixLocalReminder.schedule(game, now + 600, "Title", null));
    assertFalse(ObreNixLocalReminder.schedule(game, now + 600, "t".repeat(161), "Body"));
    assertFalse(ObreNixLocalReminder.schedule(game, now + 600, "Title", "b".repeat(513)));
    assertTrue(alarms().getScheduledAlarms().isEmpty());
    // The limits are inclusive: a 160-character title and a 512-character body pass, and one more
    // character fails.
    assertTrue(ObreNixLocalReminder.schedule(game, now + 259_000L, "t".repeat(160), "b".repeat(512)));
    shadowOf(application()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(ObreNixLocalReminder.schedule(game, now + 600, "Title", "Body"));
  }

  @Test
  public void reminderNeverOutlivesNineInTheEvening() throws Exception {
    Host.grant();
    Host.localTime(20, 30);
    final ActivityController<? extends Activity> game = Host.startGame();
    assertTrue(ObreNixLocalReminder.schedule(game.get(), nowSeconds() + 1, "Activities", "Ready."));
    game.pause().stop();
    fire();
    // Posted at 20:30 local, the reminder times out within 30 minutes, so it is gone by 21:00.
    assertTrue(posted().getTimeoutAfter() <= HOUR_MS / 2);

    Host.localTime(21, 1);
    // After 21:00 the call still returns true, yet nothing stays scheduled.
    assertTrue(ObreNixLocalReminder.schedule(game.get(), nowSeconds() + 60, "Activities", "Ready."));
    assertEquals(0L, ObreNixLocalReminder.scheduledAt(game.get()));
  }

  @Test
  public void dueReminderPostsNothingWhileTheGameIsVisibleOrUnpermitted() throws Exception {
    Host.grant();
    Host.localTime(12, 0);
    final Activity game = Host.startGame().get();
    assertTrue(ObreNixLocalReminder.schedule(game, nowSeconds() + 1, "Activities", "Ready."));
    // The game is still visible here, so the fired alarm posts nothing, but it still clears the
    // stored time.
    fire();
    assertNull(posted());
    assertEquals(0L, ObreNixLocalReminder.scheduledAt(game));

    assertTrue(ObreNixLocalReminder.schedule(game, nowSeconds() + 600, "Activities", "Ready."));
    // getNextScheduledAlarm removes the armed alarm from the shadow's list, so any alarm seen
    // after the broadcast must have been armed by it.
    alarms().getNextScheduledAlarm();
    shadowOf(application()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With permission denied, the package-replaced broadcast does not re-arm and drops the stored
    // reminder. Granting permission again does not bring it back.
    broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
    assertNull(alarms().peekNextScheduledAlarm());
    Host.grant();
    assertEquals(0L, ObreNixLocalReminder.scheduledAt(game));
  }

  @Test
  public void requestPermissionAnswersRequestingUntilThePromptCloses() throws Exception {
    final Activity game = Host.startGame().get();
    assertEquals("notDetermined", ObreNixLocalReminder.permission(game));
    ObreNixLocalReminder.requestPermission(game);
    // The state reads "requesting" from the moment of the request, and it stays so while the
    // prompt is open, until a result arrives.
    assertEquals("requesting", ObreNixLocalReminder.permission(game));
    final Intent prompt = shadowOf(game).getNextStartedActivity();
    assertTrue(prompt.getBooleanExtra(ObreNixLocalReminder.LOCAL_PERMISSION, false));
    final Activity permission = Robolectric.buildActivity(ObreNixPushPermissionActivity.class, prompt).setup().get();
    assertEquals("requesting", ObreNixLocalReminder.permission(game));
    permission.onRequestPermissionsResult(7103, new String[] {Manifest.permission.POST_NOTIFICATIONS},
      new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", ObreNixLocalReminder.permission(game));
  }

  @Test
  public void blockedChannelDeniesTheReminderOnly() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    assertTrue(ObreNixLocalReminder.schedule(game, nowSeconds() + 600, "Activities", "Ready."));
    alarms().getNextScheduledAlarm();
    // The reminder channel is created blocked before the app's own code creates it. Only the
    // reminder turns "denied", while push permission stays "authorized".
    Host.notifications().createNotificationChannel(
      new NotificationChannel("ps_local_activities_v1", "Activity reminders", NotificationManager.IMPORTANCE_NONE));
    assertEquals("denied", ObreNixLocalReminder.permission(game));
    assertEquals("authorized", ObreNixPush.permission(game));
    broadcast(Intent.ACTION_BOOT_COMPLETED);
    assertNull(alarms().peekNextScheduledAlarm());
    assertFalse(ObreNixLocalReminder.schedule(game, nowSeconds() + 600, "Activities", "Ready."));
  }
}
