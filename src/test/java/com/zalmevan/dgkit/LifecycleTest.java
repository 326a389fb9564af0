/*
 * Takes the activity through focus, a back press and release, loss of focus, pause, stop and
 * destroy. It checks that the engine gets one call for each step, in that order, and that the
 * activity, which is itself the service connection, is unbound.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LifecycleTest
{
  @Test
  public void lifecycleFocusAndBackReachTheEngine() throws Exception
  {
    ActivityController<DGKitActivity> controller = GameHarness.launch();
    controller.windowFocusChanged(true);
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    controller.windowFocusChanged(false);
    controller.pause().stop().destroy();

    String log = GameHarness.engineLog();
    assertEquals("NativeOnStart\nNativeOnResume\nNativeOnFocus true\nNativeOnBackPressed\nNativeOnFocus false\nNativeOnPause\nNativeOnStop\nNativeOnDestroy\n",
        log.substring(log.indexOf('\n') + 1));
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(controller.get()));
  }
}
