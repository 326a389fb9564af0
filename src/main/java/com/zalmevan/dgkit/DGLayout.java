/*
 * Holds the banner's last status, position and wanted visibility in fields, and on every change
 * posts one job to the UI thread that rebuilds the banner's layout params and visibility from
 * those fields. A job reads the fields when it runs, not when it was posted, so a quick run of
 * calls ends with the latest values.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root layout: the game view (id 1) fills it, the banner (id 2) sits at the position the engine
 * gives, in pixels. The banner shows only while an ad is received (status 1) and the engine wants it
 * visible. Status and position may come from the engine's thread, so views change on the UI thread.
 */
public class DGLayout extends FrameLayout
{
  /**
   * Starting at 3 keeps the banner hidden until the engine reports a status.
   */
  private int     iBannerStatus = 3;  // 0 loading, 1 ad received, 2 failed, 3 disabled
  private int     nBannerX;
  private int     nBannerY;
  private boolean bBannerVisible;

  public DGLayout(Context context)
  {
    super(context);
  }

  public void setBannerStatus(int iStatus)
  {
    iBannerStatus = iStatus;
    postBannerUpdate();
  }

  public void setBannerPos(int nPosX, int nPosY, boolean bVisible)
  {
    nBannerX = nPosX;
    nBannerY = nPosY;
    bBannerVisible = bVisible;
    postBannerUpdate();
  }

  private void postBannerUpdate()
  {
    post(new Runnable()
    {
      public void run()
      {
        View banner = findViewById(2);
        // With no banner view the job does nothing, and the fields keep the values for the next
        // job.
        if(banner == null)
          return;

        // Fresh params on each run, anchored top-left, so the margins are the banner's pixel
        // position from that corner.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
        params.leftMargin = nBannerX;
        params.topMargin = nBannerY;
        banner.setLayoutParams(params);
        banner.setVisibility(iBannerStatus == 1 && bBannerVisible ? View.VISIBLE : View.GONE);
      }
    });
  }
}
