// Stand-in for the offline map SDK's graphic (no registry serves the SDK): a geometry drawn with
// a symbol on a graphics layer.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;
import com.esri.core.symbol.SimpleFillSymbol;

public class Graphic {

  private final Geometry geometry;
  private final SimpleFillSymbol symbol;

  public Graphic(Geometry geometry, SimpleFillSymbol symbol) {
    this.geometry = geometry;
    this.symbol = symbol;
  }

  public Geometry getGeometry() {
    return geometry;
  }

  public SimpleFillSymbol getSymbol() {
    return symbol;
  }
}
