/*
 * Stand-in for Firebase's messaging service. Android starts it with MESSAGING_EVENT intents:
 * one whose EVENT extra names an installation id registered or unregistered, or a new token,
 * carries that value in VALUE; any other is a data message whose string extras are its data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
  static final String ACTION = "com.google.firebase.MESSAGING_EVENT";
  static final String EVENT = "event";
  static final String VALUE = "value";
  static final String REGISTERED = "registered";
  static final String UNREGISTERED = "unregistered";
  static final String NEW_TOKEN = "newToken";

  public void onRegistered(@NonNull String fid) {}

  public void onUnregistered(@NonNull String fid) {}

  public void onNewToken(@NonNull String token) {}

  public void onMessageReceived(@NonNull RemoteMessage message) {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION.equals(intent.getAction())) {
      dispatch(intent);
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  private void dispatch(Intent intent) {
    final String event = intent.getStringExtra(EVENT);
    final String value = intent.getStringExtra(VALUE);
    if (REGISTERED.equals(event) && value != null) {
      onRegistered(value);
    } else if (UNREGISTERED.equals(event) && value != null) {
      onUnregistered(value);
    } else if (NEW_TOKEN.equals(event) && value != null) {
      onNewToken(value);
    } else if (event == null) {
      final Map<String, String> data = new HashMap<>();
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        for (String key : extras.keySet()) {
          final Object item = extras.get(key);
          if (item instanceof String) {
            data.put(key, (String) item);
          }
        }
      }
      onMessageReceived(new RemoteMessage(data));
    }
  }
}
