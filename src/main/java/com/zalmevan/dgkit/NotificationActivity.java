/*
 * Starts the app's own launch intent, as a launcher tap would, then finishes itself.
 */
package com.zalmevan.dgkit;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a tapped notification: brings the game up and finishes.
 */
public class NotificationActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
    finish();
  }
}
