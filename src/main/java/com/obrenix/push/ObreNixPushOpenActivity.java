/*
 * Handles a notification tap without showing UI: it records the intent with ObreNixPush.storeTap,
 * brings the app's launcher activity to the front (reusing an existing instance) and then
 * finishes.
 */
package com.obrenix.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public final class ObreNixPushOpenActivity extends Activity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ObreNixPush.storeTap(this, getIntent());

    final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) {
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      startActivity(launch);
    }

    finish();
  }
}
