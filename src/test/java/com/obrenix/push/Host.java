/*
 * Helpers that the push tests share. They stand in for what Android and a fresh process would
 * provide: they clear static state between tests, start the launcher activity, grant permission,
 * move the app to the background, set the local hour and deliver a Firebase data message through
 * the manifest-declared service. Tests call reset() in @Before, then usually startGame(), then opt
 * in and act. reset() and localTime() both change the JVM-wide default time zone, so a test's
 * clock holds until the next reset.
 */
package com.obrenix.push;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sets the host states that Android would, and starts each test in a fresh process's statics. */
final class Host {
  /**
   * 64 lowercase hex characters. push() places the same scope in every payload, so payloads match
   * the scope that optIn stores.
   */
  static final String SCOPE = "5c".repeat(32);

  private Host() {}

  /** Robolectric keeps the app's statics between tests in one sandbox; a new process would not. */
  static void reset() throws Exception {
    // Besides the two push classes, Firebase's statics are also cleared, so each test starts with
    // no cached FirebaseApp or messaging instance.
    for (Class<?> type : new Class<?>[] {
      ObreNixPush.class, ObreNixLocalReminder.class, FirebaseApp.class, FirebaseMessaging.class
    }) {
      for (Field field : type.getDeclaredFields()) {
        if (!Modifier.isStatic(field.getModifiers())) {
          continue;
        }
        field.setAccessible(true);
        // Final collections and AtomicBooleans cannot be replaced, so they are emptied or reset in
        // place. Other final statics are left as they are.
        final Object value = field.get(null);
        if (value instanceof Collection) {
          ((Collection<?>) value).clear();
        } else if (value instanceof AtomicBoolean) {
          ((AtomicBoolean) value).set(false);
        } else if (!Modifier.isFinal(field.getModifiers())) {
          // Non-final booleans become false, Strings become empty, and fields of any other type
          // become null.
          field.set(null, field.getType() == boolean.class ? Boolean.FALSE : field.getType() == String.class ? "" : null);
        }
      }
    }
    // UTC is the baseline, so a zone left by an earlier localTime() call does not carry over into
    // the next test.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  static Application application() {
    return RuntimeEnvironment.getApplication();
  }

  static NotificationManager notifications() {
    return application().getSystemService(NotificationManager.class);
  }

  /** Starts the app as Android's launcher does. */
  static ActivityController<? extends Activity> startGame() throws Exception {
    final Intent launch = application().getPackageManager().getLaunchIntentForPackage(application().getPackageName());
    return Robolectric.buildActivity(
      Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch
    ).setup();
  }

  static void grant() {
    shadowOf(application()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  static void optIn(Activity activity) {
    ObreNixPush.setScope(activity, SCOPE);
    ObreNixPush.setPolicy(activity, true, true, true, true);
  }

  static JSONObject state(Activity activity) throws Exception {
    return new JSONObject(ObreNixPush.getState(activity));
  }

  /** The game's activity stopped and its process no longer in the foreground. */
  static void background(ActivityController<? extends Activity> game) {
    game.pause().stop();
    // The shadow ActivityManager is told that this pid is cached, so any check for a foreground
    // process sees the app as backgrounded, and stopping the activity alone is not the only
    // signal.
    final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = Process.myPid();
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf(application().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
  }

  /** Picks a default time zone in which the local time now is hour:minute. */
  static void localTime(int hour, int minute) {
    final Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // The result is the offset in minutes, wrapped into [-720, 719]. Example: target 12:00 is 720,
    // and UTC 23:30 is 1410. Then 720 - 1410 + 720 = 30, floorMod gives 30, and 30 - 720 = -690.
    // So the zone is UTC-11:30, and local time is 12:00.
    final int offset = Math.floorMod(hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
    TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "Host"));
  }

  static Map<String, String> push(String id, String category) {
    final Map<String, String> data = new HashMap<>();
    data.put("ps_v", "1");
    data.put("ps_id", id);
    data.put("ps_scope", SCOPE);
    data.put("ps_route", "activities");
    data.put("ps_tab", "today");
    data.put("ps_index", "2");
    data.put("ps_category", category);
    // The payload expires one hour from the real clock, inside the expiry window that
    // PushRulesTest pins down.
    data.put("ps_exp", Long.toString(System.currentTimeMillis() + 3_600_000L));
    data.put("ps_title", "Reward ready");
    data.put("ps_body", "Your daily reward is waiting.");
    return data;
  }

  /** Android running the service that the manifest resolves an intent to. */
  static void runService(Intent intent) throws Exception {
    // The service is found through the manifest's intent filters, so this runs the component the
    // app really declares.
    final String name = application().getPackageManager().resolveService(intent, 0).serviceInfo.name;
    // startCommand(0, 1) passes flags 0 and start ID 1, the same path Android takes when the
    // service is started.
    Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
  }

  /** Firebase delivering a data message. */
  static void deliver(Map<String, String> data) throws Exception {
    // Giving the package makes the broadcast-style intent resolve only within this app. Each
    // payload entry becomes a String extra, the form Firebase uses for data messages.
    final Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application().getPackageName());
    for (Map.Entry<String, String> item : data.entrySet()) {
      intent.putExtra(item.getKey(), item.getValue());
    }
    runService(intent);
  }
}
