// Stand-in for the offline map SDK's envelope (no registry serves the SDK): an axis-parallel box,
// empty until coordinates are set or a box is merged in.
package com.esri.core.geometry;

public class Envelope {

  private double xmin = Double.NaN;
  private double ymin = Double.NaN;
  private double xmax = Double.NaN;
  private double ymax = Double.NaN;

  public Envelope() {
  }

  public Envelope(double xmin, double ymin, double xmax, double ymax) {
    setCoords(xmin, ymin, xmax, ymax);
  }

  public void setCoords(double xmin, double ymin, double xmax, double ymax) {
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
  }

  public void setEmpty() {
    setCoords(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
  }

  public boolean isEmpty() {
    return Double.isNaN(xmin);
  }

  /** Grows this box to hold the other one; an empty box takes the other one as it is. */
  public void merge(Envelope other) {
    if (other.isEmpty()) {
      return;
    }
    if (isEmpty()) {
      setCoords(other.xmin, other.ymin, other.xmax, other.ymax);
    } else {
      setCoords(Math.min(xmin, other.xmin), Math.min(ymin, other.ymin),
          Math.max(xmax, other.xmax), Math.max(ymax, other.ymax));
    }
  }

  public double getXMin() {
    return xmin;
  }

  public double getYMin() {
    return ymin;
  }

  public double getXMax() {
    return xmax;
  }

  public double getYMax() {
    return ymax;
  }
}
