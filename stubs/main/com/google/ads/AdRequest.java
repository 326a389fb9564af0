// Stand-in for the legacy ad SDK (com.google.ads): a request for an ad, and why one failed.
package com.google.ads;

public class AdRequest
{
  /**
   * Only INVALID_REQUEST is defined here, while the SDK's ErrorCode also has NO_FILL,
   * NETWORK_ERROR and INTERNAL_ERROR.
   */
  public enum ErrorCode
  {
    INVALID_REQUEST
  }
}
