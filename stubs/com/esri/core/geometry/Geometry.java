// Stand-in for the offline map SDK's geometry base type (no registry serves the SDK).
package com.esri.core.geometry;

public abstract class Geometry {

  /** Writes this geometry's bounding box into the given envelope. */
  public abstract void queryEnvelope(Envelope envelope);
}
