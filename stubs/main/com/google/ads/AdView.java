// Stand-in for the legacy ad SDK (com.google.ads): no ad network is reached. The view is a plain
// solid placeholder of the banner's size; loadAd answers later on the main thread, never inside
// loadAd: an ad for a non-empty ad unit id, INVALID_REQUEST for an empty one.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad
{
  private final AdSize adSize;
  private final String adUnitId;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener listener;
  private Runnable pendingAnswer;

  public AdView(Activity activity, AdSize adSize, String adUnitId)
  {
    super(activity);
    this.adSize = adSize;
    this.adUnitId = adUnitId;
    setBackgroundColor(Color.rgb(255, 160, 0));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension(Math.round(adSize.width * density), Math.round(adSize.height * density));
  }

  public void setAdListener(AdListener listener)
  {
    this.listener = listener;
  }

  public void loadAd(AdRequest request)
  {
    pendingAnswer = new Runnable()
    {
      public void run()
      {
        if (listener == null)
          return;
        if (adUnitId == null || adUnitId.isEmpty())
          listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.INVALID_REQUEST);
        else
          listener.onReceiveAd(AdView.this);
      }
    };
    handler.post(pendingAnswer);
  }

  /**
   * The SDK's destroy tears the ad view down, but here it only removes an answer still queued, and
   * only the one from the latest loadAd.
   */
  public void destroy()
  {
    handler.removeCallbacks(pendingAnswer);
  }
}
