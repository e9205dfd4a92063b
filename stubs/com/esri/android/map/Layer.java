// Stand-in for the offline map SDK's layer base type (no registry serves the SDK).
package com.esri.android.map;

public abstract class Layer {

  /** The map the layer was added to. */
  MapView mapView;
}
