// Stand-in for the offline map SDK's tile package layer (no registry serves the SDK): it keeps
// the package's path and draws no tiles.
package com.esri.android.map.ags;

import com.esri.android.map.Layer;

public class ArcGISLocalTiledLayer extends Layer {

  private final String path;

  public ArcGISLocalTiledLayer(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
