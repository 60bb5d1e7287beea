/*
 * Robolectric tests of the rules behind the push jobs: identity persistence across a simulated
 * restart, scope and policy validation, permission states, address handling in the messaging
 * service, and which deliveries are dropped, posted or handed to the visible game. Host.reset()
 * between two startGame() calls stands in for a new process over the same stored files. Services
 * are built directly, so their callbacks can be called with chosen tokens.
 */
package com.obrenix.push;

import static com.obrenix.push.Host.application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The identity, policy, permission, address and delivery rules behind the push jobs. */
@RunWith(RobolectricTestRunner.class)
public class PushStateTest {
  private static final String FIRST = "11111111111111111111111111111111";
  private static final String SECOND = "22222222222222222222222222222222";

  @Before
  public void setUp() throws Exception {
    Host.reset();
  }

  @Test
  public void identityIsKeptAcrossARestartAndAMalformedOneReplacesAllState() throws Exception {
    Activity game = Host.startGame().get();
    Host.optIn(game);
    final String id = Host.state(game).getString("installationId");
    // Statics are cleared but files are kept, so the second start must read the identity and
    // policy back from disk.
    Host.reset();
    game = Host.startGame().get();
    assertEquals(id, Host.state(game).getString("installationId"));
    assertTrue(Host.state(game).getBoolean("enabled"));

    try (FileOutputStream output = new FileOutputStream(
      new File(application().getNoBackupFilesDir(), "obrenix_push_identity_v1.json"))) {
      // The identity file is overwritten with a malformed one. On the next start, a new ID
      // replaces it, and the policy and scope are cleared with it.
      output.write("{\"id\":\"not-an-id\",\"secret\":\"00\"}".getBytes(StandardCharsets.UTF_8));
    }
    Host.reset();
    final JSONObject state = Host.state(Host.startGame().get());
    assertNotEquals(id, state.getString("installationId"));
    assertFalse(state.getBoolean("enabled"));
    assertFalse(state.getBoolean("rewards"));
    assertEquals("", state.getString("notificationScope"));
  }

  @Test
  public void optInRefusesABadScopeAndAPolicyThatAllowsNothing() throws Exception {
    final Activity game = Host.startGame().get();
    // An uppercase scope is refused. Without a stored scope, even an all-true policy leaves push
    // disabled.
    ObreNixPush.setScope(game, Host.SCOPE.toUpperCase());
    ObreNixPush.setPolicy(game, true, true, true, true);
    assertEquals("", Host.state(game).getString("notificationScope"));
    assertFalse(Host.state(game).getBoolean("enabled"));

    Host.optIn(game);
    // Enabled with every category off counts as allowing nothing. It turns push off and clears the
    // stored scope.
    ObreNixPush.setPolicy(game, true, false, false, false);
    final JSONObject state = Host.state(game);
    assertFalse(state.getBoolean("enabled"));
    assertEquals("", state.getString("notificationScope"));
  }

  @Test
  public void permissionIsDeniedWhileNotificationsAreOffAndHidesTheToken() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    Host.optIn(game);
    Robolectric.buildService(ObreNixMessagingService.class).create().get().onRegistered("AAAAAAAAAAAAAAAAAAAAA_");
    assertEquals("AAAAAAAAAAAAAAAAAAAAA_", Host.state(game).getString("token"));
    // With app notifications switched off, permission is "denied" even though the runtime
    // permission is granted, and the stored token is hidden from the state.
    shadowOf(Host.notifications()).setNotificationsEnabled(false);
    assertEquals("denied", ObreNixPush.permission(game));
    assertEquals("", Host.state(game).getString("token"));
    shadowOf(Host.notifications()).setNotificationsEnabled(true);
    // With notifications on but the runtime permission denied, the answer is "notDetermined"
    // rather than "denied".
    shadowOf(application()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertEquals("notDetermined", ObreNixPush.permission(game));
  }

  @Test
  public void registeredChecksTheAddressAndKeepsAStoredInstallationId() throws Exception {
    Host.grant();
    final Activity game = Host.startGame().get();
    Host.optIn(game);
    final ObreNixMessagingService service = Robolectric.buildService(ObreNixMessagingService.class).create().get();
    service.onRegistered("too-short");
    assertEquals("registration_invalid", Host.state(game).getString("lastError"));
    // A token shorter than 40 characters is ignored, while 40 characters are stored as kind
    // "token".
    service.onNewToken("t".repeat(39));
    assertEquals("", Host.state(game).getString("token"));
    service.onNewToken("t".repeat(40));
    assertEquals("token", Host.state(game).getString("addressKind"));

    service.onRegistered("BBBBBBBBBBBBBBBBBBBBB-");
    // Once an installation ID is stored, a later token does not replace it, and the earlier
    // registration error is cleared.
    service.onNewToken("u".repeat(40));
    final JSONObject state = Host.state(game);
    assertEquals("BBBBBBBBBBBBBBBBBBBBB-", state.getString("token"));
    assertEquals("fid", state.getString("addressKind"));
    assertEquals("", state.getString("lastError"));
    service.onUnregistered("BBBBBBBBBBBBBBBBBBBBB-");
    assertEquals("", Host.state(game).getString("token"));
  }

  @Test
  public void receiveDropsWhatPolicyScopeOrHourRefuse() throws Exception {
    Host.grant();
    final ActivityController<? extends Activity> game = Host.startGame();
    Host.optIn(game.get());
    ObreNixPush.setPolicy(game.get(), true, true, false, false);
    Host.background(game);
    Host.localTime(12, 0);
    // News is off in this policy, and the second push carries another scope. Neither is posted.
    Host.deliver(Host.push(FIRST, "news"));
    final Map<String, String> otherScope = Host.push(FIRST, "rewards");
    otherScope.put("ps_scope", "6d".repeat(32));
    Host.deliver(otherScope);
    // At 21:00 the hour is outside the accepted range, while 20:30 still falls within hour 20, so
    // only the last push is posted.
    Host.localTime(21, 0);
    Host.deliver(Host.push(FIRST, "rewards"));
    assertEquals(0, shadowOf(Host.notifications()).size());
    Host.localTime(20, 30);
    Host.deliver(Host.push(FIRST, "rewards"));
    assertEquals(1, shadowOf(Host.notifications()).size());
  }

  @Test
  public void receiveDropsARepeatAndHandsTheVisibleGameItsEvent() throws Exception {
    Host.grant();
    final ActivityController<? extends Activity> game = Host.startGame();
    Host.optIn(game.get());
    Host.localTime(12, 0);
    Host.background(game);
    Host.deliver(Host.push(FIRST, "rewards"));
    assertNotNull(shadowOf(Host.notifications()).getNotification("ps_push", 1));

    // Starting the activity makes the game visible again. A repeat of FIRST is dropped and does
    // not become the foreground event.
    game.start();
    Host.deliver(Host.push(FIRST, "rewards"));
    assertEquals("", Host.state(game.get()).getString("foregroundEvent"));
    // A new ID delivered while the game is visible is handed to the game as its foreground event
    // and not posted, so the count stays at one.
    Host.deliver(Host.push(SECOND, "returns"));
    assertEquals(SECOND, Host.state(game.get()).getString("foregroundEvent"));
    assertEquals(1, shadowOf(Host.notifications()).size());
  }

  @Test
  @Config(qualifiers = "pt-rBR")
  public void channelsAreNamedInPortugueseForAPortugueseFirstLocale() throws Exception {
    Host.startGame();
    assertEquals("Recompensas e calendário", Host.notifications().getNotificationChannel("ps_rewards_v1").getName());
    assertEquals("Retorno e novidades", Host.notifications().getNotificationChannel("ps_marketing_v1").getName());
  }
}
