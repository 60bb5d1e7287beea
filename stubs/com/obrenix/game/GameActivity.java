/*
 * Stand-in for the game's own launcher activity, which belongs to its engine and is not part of
 * this code. Like the game, it starts the push code when it is created and does nothing more.
 */
package com.obrenix.game;

import android.app.Activity;
import android.os.Bundle;

import com.obrenix.push.ObreNixPush;

public final class GameActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ObreNixPush.initialize(this);
  }
}
