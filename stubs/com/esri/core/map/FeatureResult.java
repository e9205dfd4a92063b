// Stand-in for the offline map SDK's query result (no registry serves the SDK): the features found.
package com.esri.core.map;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureResult implements Iterable<Object> {

  private final List<Object> features;

  public FeatureResult(List<Feature> features) {
    this.features = new ArrayList<Object>(features);
  }

  @Override
  public Iterator<Object> iterator() {
    return features.iterator();
  }
}
