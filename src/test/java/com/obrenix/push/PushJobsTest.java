/*
 * Tests for each push job, end to end from the launcher activity: identity file and channels on
 * start, state reporting, opt-in, the permission prompt, registration and address refresh through
 * the started service, a received push, tapping it, disabling, and the settings screens. Services
 * that the code under test starts are captured by the shadow Application and run with
 * Host.runService. A delivered push is read back through the shadow NotificationManager.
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
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test for each push job, from the game's start through the components the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
  /**
   * 32 lowercase hex characters, the ID form that PushRulesTest shows parse accepts.
   */
  private static final String ID = "0123456789abcdef0123456789abcdef";

  @Before
  public void setUp() throws Exception {
    Host.reset();
  }

  @Test
  public void startMakesIdentityTracksForegroundAndCreatesChannels() throws Exception {
    final ActivityController<? extends Activity> game = Host.startGame();
    // The identity is stored in the no-backup directory, so it stays with this install and is read
    // here straight from disk.
    final File file = new File(application().getNoBackupFilesDir(), "obrenix_push_identity_v1.json");
    final JSONObject identity = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    assertEquals(identity.getString("id"), Host.state(game.get()).getString("installationId"));
    // setup() has resumed the activity, so the game counts as visible until it is paused and
    // stopped.
    assertTrue(ObreNixPush.isGameVisible());
    assertEquals("Rewards and attendance", Host.notifications().getNotificationChannel("ps_rewards_v1").getName());
    assertNotNull(Host.notifications().getNotificationChannel("ps_marketing_v1"));
    game.pause().stop();
    assertFalse(ObreNixPush.isGameVisible());
  }

  @Test
  public void stateReportsEveryField() throws Exception {
    final JSONObject state = Host.state(Host.startGame().get());
    for (String key : new String[] {
      "supported", "configured", "permission", "provider", "addressKind", "token", "installationId",
      "installationSecret", "timezone", "notificationScope", "build", "enabled", "rewards", "returns", "news",
      "lastError", "foregroundEvent"
    }) {
      assertTrue(key, state.has(key));
    }
    assertTrue(state.getBoolean("supported"));
    assertTrue(state.getBoolean("configured"));
    assertEquals("fcm", state.getString("provider"));
    // 64 lowercase hex characters. The test checks only the form, never the value.
    assertTrue(state.getString("installationSecret").matches("[a-f0-9]{64}"));
  }

  @Test
  public void optInStoresScopeAndPolicy() throws Exception {
    final Activity game = Host.startGame().get();
    ObreNixPush.setScope(game, Host.SCOPE);
    ObreNixPush.setPolicy(game, true, true, false, true);
    final JSONObject state = Host.state(game);
    assertEquals(Host.SCOPE, state.getString("notificationScope"));
    assertTrue(state.getBoolean("enabled"));
    assertTrue(state.getBoolean("rewards"));
    assertFalse(state.getBoolean("returns"));
    assertTrue(state.getBoolean("news"));
  }

  @Test
  public void requestPermissionOpensThePromptAndMarksItAsked() throws Exception {
    final Activity game = Host.startGame().get();
    Host.optIn(game);
    assertEquals("notDetermined", ObreNixPush.permission(game));
    ObreNixPush.requestPermission(game);
    final Intent prompt = shadowOf(game).getNextStartedActivity();
    assertEquals(ObreNixPushPermissionActivity.class.getName(), prompt.getComponent().getClassName());
    // The prompt activity is started by hand from the captured intent, because Robolectric records
    // started activities but does not launch them.
    final Activity permission = Robolectric.buildActivity(ObreNixPushPermissionActivity.class, prompt).setup().get();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
      shadowOf(permission).getLastRequestedPermission().requestedPermissions[0]);
    // 7103 is the request code the prompt uses. Denial finishes the prompt and turns the answer to
    // "denied".
    permission.onRequestPermissionsResult(7103, new String[] {Manifest.permission.POST_NOTIFICATIONS},
      new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(permission.isFinishing());
    assertEquals("denied", ObreNixPush.permission(game));
    // Granting afterwards changes the answer at once, so permission() reads the current host
    // permission on each call.
    Host.grant();
    assertEquals("authorized", ObreNixPush.permission(game));
  }

  @Test
  public void registerStoresTheInstallationIdHandedToTheService() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    Host.optIn(game);
    ObreNixPush.register(game);
    // register() only starts the service. The token appears after that service intent runs.
    Host.runService(shadowOf(application()).getNextStartedService());
    final JSONObject state = Host.state(game);
    // 22 characters drawn from the URL-safe base64 alphabet, reported as kind "fid".
    assertTrue(state.getString("token").matches("[A-Za-z0-9_-]{22}"));
    assertEquals("fid", state.getString("addressKind"));

    // A refresh starts the service again and keeps the same installation ID.
    ObreNixPush.refreshAddress(game);
    final Intent refreshed = shadowOf(application()).getNextStartedService();
    assertNotNull(refreshed);
    Host.runService(refreshed);
    assertEquals(state.getString("token"), Host.state(game).getString("token"));
    ObreNixPush.refreshAddress(game);
    // A second refresh starts no service. getNextStartedService removes each intent it returns, so
    // null means no new start.
    assertNull(shadowOf(application()).getNextStartedService());
  }

  /** Opts in, sends the game to the background at a permitted hour and delivers a push. */
  private static Notification receivedPush(ActivityController<? extends Activity> game) throws Exception {
    Host.optIn(game.get());
    // Noon local falls inside the accepted hours (10 to 20 in PushRulesTest), and the game is
    // backgrounded before delivery, so the push is posted rather than handed to the game.
    Host.localTime(12, 0);
    Host.background(game);
    Host.deliver(Host.push(ID, "rewards"));
    // Pushes are posted with tag "ps_push" and ID 1. A missing one reads as null.
    return shadowOf(Host.notifications()).getNotification("ps_push", 1);
  }

  @Test
  public void receivedPushIsPostedOnItsChannel() throws Exception {
    Host.grant();
    final Notification notification = receivedPush(Host.startGame());
    assertNotNull(notification);
    assertEquals("ps_rewards_v1", notification.getChannelId());
    assertEquals("Reward ready", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(application().getResources().getIdentifier("ps_push_small", "drawable", application().getPackageName()),
      notification.getSmallIcon().getResId());
  }

  @Test
  public void tapStoresThePushAndBringsTheGameForward() throws Exception {
    Host.grant();
    final ActivityController<? extends Activity> game = Host.startGame();
    // The saved intent behind the notification's PendingIntent is what a tap would send.
    final Intent tap = shadowOf(receivedPush(game).contentIntent).getSavedIntent();
    final Activity open = Robolectric.buildActivity(ObreNixPushOpenActivity.class, tap).create().get();
    assertEquals(game.get().getClass().getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    assertTrue(open.isFinishing());
    // The tap is kept until the game consumes it. Its ps_index reads back as 2 from the payload's
    // "2".
    final JSONObject consumed = new JSONObject(ObreNixPush.consumeTap(game.get()));
    assertEquals(ID, consumed.getString("ps_id"));
    assertEquals(2, consumed.getInt("ps_index"));
    // A tap can be consumed only once; the next call returns an empty string.
    assertEquals("", ObreNixPush.consumeTap(game.get()));
  }

  @Test
  public void disableClearsEverythingAndUnregisters() throws Exception {
    Host.grant();
    final ActivityController<? extends Activity> game = Host.startGame();
    Host.optIn(game.get());
    ObreNixPush.register(game.get());
    Host.runService(shadowOf(application()).getNextStartedService());
    assertNotNull(receivedPush(game));

    ObreNixPush.disable(game.get());
    // disable() starts an unregistration service, and the token is cleared once that service runs.
    final Intent unregistration = shadowOf(application()).getNextStartedService();
    assertNotNull(unregistration);
    Host.runService(unregistration);
    final JSONObject state = Host.state(game.get());
    assertEquals("", state.getString("token"));
    assertEquals("", state.getString("notificationScope"));
    assertFalse(state.getBoolean("enabled"));
    assertEquals(0, Host.notifications().getActiveNotifications().length);
    assertEquals("", ObreNixPush.consumeTap(game.get()));
  }

  @Test
  public void openSettingsOpensTheAppOrTheBlockedReminderChannel() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    ObreNixPush.openSettings(game);
    final Intent app = shadowOf(game).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.getAction());
    assertEquals(game.getPackageName(), app.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    // Blocking the reminder channel makes its own settings page the target, in place of the
    // app-wide page opened above.
    Host.notifications().createNotificationChannel(
      new NotificationChannel("ps_local_activities_v1", "Activity reminders", NotificationManager.IMPORTANCE_NONE));
    ObreNixLocalReminder.openSettings(game);
    final Intent channel = shadowOf(game).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
    assertEquals("ps_local_activities_v1", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }
}
