/*
 * Runs the app's launcher activity under Robolectric the way the home screen would, then prints
 * the push state and the ID of each notification channel that exists afterwards, for inspection by
 * hand.
 */
package com.obrenix.game;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.obrenix.push.ObreNixPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does and prints the push state. Not part of the default
 * test run: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
  @Test
  public void start() throws Exception {
    final Application application = RuntimeEnvironment.getApplication();
    // The launch intent comes from the manifest's launcher entry, so this follows whichever
    // activity the app declares.
    final Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    final Class<? extends Activity> launcher =
      Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start and resume, so the game's start-up work has
    // run before the state is read.
    final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    System.out.println(ObreNixPush.getState(activity));
    for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
      System.out.println("channel " + channel.getId());
    }
  }
}
