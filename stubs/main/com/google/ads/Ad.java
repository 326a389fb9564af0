// Stand-in for the legacy ad SDK (com.google.ads), which no registry here serves: only the members
// DGKitActivity uses. An ad that a listener hears about.
package com.google.ads;

public interface Ad
{
}
