// Stand-in for the offline map SDK's feature (no registry serves the SDK): one row of a
// geodatabase layer table.
package com.esri.core.map;

import com.esri.core.geometry.Geometry;

import java.util.Map;

public class Feature {

  private final Map<String, Object> attributes;
  private final Geometry geometry;

  public Feature(Map<String, Object> attributes, Geometry geometry) {
    this.attributes = attributes;
    this.geometry = geometry;
  }

  public Object getAttributeValue(String name) {
    return attributes.get(name);
  }

  /** The feature's geometry, or null when the query asked for none. */
  public Geometry getGeometry() {
    return geometry;
  }
}
