/*
 * Stand-in for Firebase messaging, whose registration and delivery need Google Play services and
 * Google's servers. register makes this install's id once (22 characters of A-Z, a-z, 0-9, '_'
 * and '-', kept in the app's private storage) and hands it to the app's messaging service, as
 * unregister does, with a MESSAGING_EVENT intent sent to the app's own package.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public final class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private final FirebaseApp app;

  private FirebaseMessaging(FirebaseApp app) {
    this.app = app;
  }

  public static synchronized FirebaseMessaging getInstance() {
    final FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null) {
      instance = new FirebaseMessaging(app);
    }
    return instance;
  }

  // This stand-in registers only when asked, exports no metrics and delegates no notifications,
  // so these three settings change nothing here.
  public void setAutoInitEnabled(boolean enabled) {}

  public void setDeliveryMetricsExportToBigQuery(boolean enabled) {}

  public void setNotificationDelegationEnabled(boolean enabled) {}

  public Task<Void> register() {
    deliver(FirebaseMessagingService.REGISTERED);
    return Tasks.forResult(null);
  }

  public Task<Void> unregister() {
    deliver(FirebaseMessagingService.UNREGISTERED);
    return Tasks.forResult(null);
  }

  private synchronized String installationId(Context context) {
    final SharedPreferences values =
      context.getSharedPreferences("firebase_messaging_installation", Context.MODE_PRIVATE);
    String id = values.getString("id", null);
    if (id == null) {
      // 16 random bytes make 22 characters of URL-safe Base64 without padding.
      final byte[] random = new byte[16];
      new SecureRandom().nextBytes(random);
      id = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
      values.edit().putString("id", id).commit();
    }
    return id;
  }

  private void deliver(String event) {
    final Context context = app.getApplicationContext();
    context.startService(
      new Intent(FirebaseMessagingService.ACTION)
        .setPackage(context.getPackageName())
        .putExtra(FirebaseMessagingService.EVENT, event)
        .putExtra(FirebaseMessagingService.VALUE, installationId(context))
    );
  }
}
