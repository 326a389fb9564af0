/*
 * Checks start-up in both orientations. In landscape, launch gives a fullscreen window with no
 * title and a DGLayout holding a DGView. The engine then gets its create, start and resume calls
 * in order, and a bind request goes to the store's billing service. In portrait, the engine is not
 * created and no DGView exists even with focus. The engine starts only after the configuration
 * turns to landscape and focus comes again.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest
{
  @Test
  @Config(qualifiers = "land")
  public void landscapeLaunchStartsTheEngineFullscreen() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();

    assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    assertTrue(layout instanceof DGLayout);
    assertTrue(layout.findViewById(1) instanceof DGView);
    // The create call carries the files and cache dirs, then 160, 35, 44100 and 512; the last two
    // match the sample rate and block size AudioTest checks.
    assertEquals("NativeCreateApp " + activity.getFilesDir() + " " + activity.getCacheDir() + " 160 35 44100 512\nNativeOnStart\nNativeOnResume\n",
        GameHarness.engineLog());

    Intent bind = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("com.android.vending.billing.InAppBillingService.BIND", bind.getAction());
    assertEquals("com.android.vending", bind.getPackage());
  }

  @Test
  @Config(qualifiers = "port")
  public void portraitLaunchWaitsForFocusInLandscape() throws Exception
  {
    ActivityController<DGKitActivity> controller = GameHarness.launch();
    controller.windowFocusChanged(true);
    assertFalse(GameHarness.engineLog().contains("NativeCreateApp"));
    assertFalse(controller.get().findViewById(1) instanceof DGView);

    // "+land" changes only the orientation qualifier; configurationChange then hands the new
    // configuration to the activity.
    RuntimeEnvironment.setQualifiers("+land");
    controller.configurationChange();
    controller.windowFocusChanged(true);
    assertTrue(GameHarness.engineLog().startsWith("NativeCreateApp "));
    assertTrue(GameHarness.engineLog().endsWith("NativeOnFocus true\n"));
    assertTrue(controller.get().findViewById(1) instanceof DGView);
  }
}
