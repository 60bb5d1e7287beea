/*
 * Forwards Firebase messaging callbacks to ObreNixPush: a new FID or token goes to registered
 * with its kind label, an unregistered FID goes to unregistered, and each message's data map goes
 * to receive.
 */
package com.obrenix.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class ObreNixMessagingService extends FirebaseMessagingService {
  @Override
  public void onRegistered(@NonNull String fid) {
    ObreNixPush.registered(this, fid, "fid");
  }

  @Override
  public void onUnregistered(@NonNull String fid) {
    ObreNixPush.unregistered(this, fid);
  }

  @Override
  public void onNewToken(@NonNull String token) {
    ObreNixPush.registered(this, token, "token");
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage message) {
    ObreNixPush.receive(this, message.getData());
  }
}
