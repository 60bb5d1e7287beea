/*
 * Stand-in for Firebase's FirebaseApp: the default app of this process, made once from its
 * options and holding the application context that Firebase messaging works in.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one app, the default, so getApps returns an empty or one-item list; Firebase can
 * also hold named apps beside it.
 */
public final class FirebaseApp {
  private static final List<FirebaseApp> APPS = new ArrayList<>();
  private final Context context;
  private final FirebaseOptions options;

  private FirebaseApp(Context context, FirebaseOptions options) {
    this.context = context;
    this.options = options;
  }

  public static List<FirebaseApp> getApps(Context context) {
    synchronized (APPS) {
      return new ArrayList<>(APPS);
    }
  }

  public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
    synchronized (APPS) {
      if (!APPS.isEmpty()) {
        throw new IllegalStateException("The default FirebaseApp already exists");
      }
      final FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
      APPS.add(app);
      return app;
    }
  }

  public static FirebaseApp getInstance() {
    synchronized (APPS) {
      if (APPS.isEmpty()) {
        throw new IllegalStateException("The default FirebaseApp is not initialized");
      }
      return APPS.get(0);
    }
  }

  public Context getApplicationContext() {
    return context;
  }

  public FirebaseOptions getOptions() {
    return options;
  }
}
