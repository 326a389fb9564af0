/*
 * Drives the banner through DGKitActivity as the engine would: a position and visibility, then a
 * request, then idle so the posted layout jobs run. One test sees a received banner at its margins
 * and size, then hidden, then gone after pause. The other sees a failed request leave no banner
 * view.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BannerTest
{
  @Test
  public void receivedBannerShowsAtItsPosition() throws Exception
  {
    ActivityController<DGKitActivity> controller = GameHarness.launch();
    DGKitActivity activity = controller.get();
    activity.setBannerPos(10, 20, true);
    activity.requestBanner(2, "banner-unit");
    GameHarness.idle();

    View banner = activity.findViewById(2);
    assertEquals(View.VISIBLE, banner.getVisibility());
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
    assertEquals(10, params.leftMargin);
    assertEquals(20, params.topMargin);
    // measure(0, 0) passes unspecified specs, so the banner reports its own size, 468 by 60.
    banner.measure(0, 0);
    assertEquals(468, banner.getMeasuredWidth());
    assertEquals(60, banner.getMeasuredHeight());

    activity.setBannerPos(10, 20, false);
    GameHarness.idle();
    assertEquals(View.GONE, banner.getVisibility());

    controller.pause();
    assertNull(activity.findViewById(2));
  }

  @Test
  public void failedBannerIsRemoved() throws Exception
  {
    DGKitActivity activity = GameHarness.launch().get();
    activity.setBannerPos(0, 0, true);
    activity.requestBanner(1, "");
    GameHarness.idle();
    assertNull(activity.findViewById(2));
  }
}
