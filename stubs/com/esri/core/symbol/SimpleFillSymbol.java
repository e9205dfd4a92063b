// Stand-in for the offline map SDK's fill symbol (no registry serves the SDK).
package com.esri.core.symbol;

public class SimpleFillSymbol {

  private final int color;

  public SimpleFillSymbol(int color) {
    this.color = color;
  }

  public int getColor() {
    return color;
  }
}
