// Stand-in for the legacy ad SDK (com.google.ads): banner sizes in dp.
package com.google.ads;

public class AdSize
{
  /**
   * Only two of the SDK's banner sizes are defined here.
   */
  public static final AdSize BANNER = new AdSize(320, 50);
  public static final AdSize IAB_BANNER = new AdSize(468, 60);

  final int width;
  final int height;

  private AdSize(int width, int height)
  {
    this.width = width;
    this.height = height;
  }
}
