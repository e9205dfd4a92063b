// Stand-in for the offline map SDK's runtime licensing (no registry serves the SDK). There is no
// licence server: the call grants no licence level, so the app runs as it would unlicensed.
package com.esri.android.runtime;

public class ArcGISRuntime {

  public static void setClientId(String clientId) {
  }
}
