/*
 * Calls DGKitActivity methods directly, as the engine would, and checks the effects through
 * Robolectric: the game view's keep-screen-on flag, the activity recorded as started for a link,
 * and lookups against a package installed into the shadow package manager.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The engine's small requests: keep the screen on, open a link, ask for another installed game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EngineRequestsTest
{
  @Test
  public void screenStaysOnWhileTheEngineAsks() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    activity.disableScreenSaver(true);
    // idle runs any work posted to the main looper before the flag is read.
    GameHarness.idle();
    assertTrue(activity.findViewById(1).getKeepScreenOn());
    activity.disableScreenSaver(false);
    GameHarness.idle();
    assertFalse(activity.findViewById(1).getKeepScreenOn());
  }

  @Test
  public void openUrlStartsAViewIntent() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    activity.openUrl("http://games.example/more");
    // Robolectric records started activities instead of opening them, and this takes the first
    // one.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("http://games.example/more"), intent.getData());
  }

  @Test
  public void installedGameIsFoundByItsPackage() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    PackageInfo other = new PackageInfo();
    other.packageName = "com.zalmevan.othergame";
    other.applicationInfo = new ApplicationInfo();
    other.applicationInfo.packageName = other.packageName;
    shadowOf(activity.getPackageManager()).installPackage(other);

    // Only the last part of the package name is passed: "othergame" finds the package installed
    // above, while "missinggame" matches nothing installed.
    assertTrue(activity.HasGameInstalled("othergame"));
    assertFalse(activity.HasGameInstalled("missinggame"));
  }
}
