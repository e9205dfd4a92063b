// Stand-in for the offline map SDK's point geometry (no registry serves the SDK).
package com.esri.core.geometry;

public class Point extends Geometry {

  private final double x;
  private final double y;

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public void queryEnvelope(Envelope envelope) {
    envelope.setCoords(x, y, x, y);
  }
}
