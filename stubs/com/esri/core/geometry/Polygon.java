// Stand-in for the offline map SDK's polygon geometry (no registry serves the SDK).
package com.esri.core.geometry;

import java.util.List;

public class Polygon extends Geometry {

  private final List<Point> vertices;

  public Polygon(List<Point> vertices) {
    this.vertices = vertices;
  }

  @Override
  public void queryEnvelope(Envelope envelope) {
    envelope.setEmpty();
    for (Point vertex : vertices) {
      Envelope box = new Envelope();
      vertex.queryEnvelope(box);
      envelope.merge(box);
    }
  }
}
