// Stand-in for the offline map SDK's graphics layer (no registry serves the SDK): it keeps its
// graphics and draws none.
package com.esri.android.map;

import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

public class GraphicsLayer extends Layer {

  private final List<Graphic> graphics = new ArrayList<Graphic>();

  public void addGraphic(Graphic graphic) {
    graphics.add(graphic);
  }

  public void removeAll() {
    graphics.clear();
  }

  public List<Graphic> getGraphics() {
    return graphics;
  }
}
