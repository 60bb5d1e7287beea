/*
 * Asks for POST_NOTIFICATIONS for the push flow or, when the LOCAL_PERMISSION extra is true, for
 * the local reminder. It closes at once below Android 13, when already authorized, or when push
 * asking is not allowed. In local mode it clears the reminder's requesting flag exactly once, on
 * finish or on a real destroy.
 */
package com.obrenix.push;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class ObreNixPushPermissionActivity extends Activity {
  private boolean localReminder;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localReminder = getIntent().getBooleanExtra(ObreNixLocalReminder.LOCAL_PERMISSION, false);
    if (
      Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || (!localReminder && !ObreNixPush.allowed(this))
        || "authorized".equals(ObreNixPush.permission(this))
    ) {
      finish();
      return;
    }

    // A recreated instance gets the pending result again; local mode waits for it, while push mode
    // just closes.
    if (savedInstanceState != null) {
      if (!localReminder) {
        finish();
      }
      return;
    }

    if (!localReminder) {
      ObreNixPush.markPermissionAsked(this);
    }
    try {
      requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7103);
    } catch (RuntimeException ignored) {
      finish();
    }
  }

  @Override
  public void onRequestPermissionsResult(
    int requestCode,
    @NonNull String[] permissions,
    @NonNull int[] grants
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grants);
    if (requestCode == 7103) {
      // Empty grants mean the request was cancelled, so it is not marked as asked.
      if (localReminder && grants.length != 0) {
        ObreNixPush.markPermissionAsked(this);
      }
      finish();
    }
  }

  @Override
  public void finish() {
    endLocalRequest();
    super.finish();
  }

  @Override
  protected void onDestroy() {
    if (!isChangingConfigurations()) {
      endLocalRequest();
    }
    super.onDestroy();
  }

  private void endLocalRequest() {
    if (localReminder) {
      localReminder = false;
      ObreNixLocalReminder.permissionFinished();
    }
  }
}
