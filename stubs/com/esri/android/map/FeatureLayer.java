// Stand-in for the offline map SDK's feature layer (no registry serves the SDK): it shows one
// geodatabase table, draws nothing and hit-tests the table's features on its map.
package com.esri.android.map;

import android.graphics.Color;

import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import java.util.ArrayList;
import java.util.List;

public class FeatureLayer extends Layer {

  private final GeodatabaseFeatureTable table;
  private float opacity = 1;
  private double minScale;

  public FeatureLayer(GeodatabaseFeatureTable table) {
    this.table = table;
  }

  public void setOpacity(float opacity) {
    this.opacity = opacity;
  }

  public float getOpacity() {
    return opacity;
  }

  public void setMinScale(double minScale) {
    this.minScale = minScale;
  }

  public double getMinScale() {
    return minScale;
  }

  public int getSelectionColor() {
    return Color.CYAN;
  }

  public Feature getFeature(long id) {
    return table.getFeature(id);
  }

  /**
   * The OBJECTIDs of the features whose bounding box lies within tolerance pixels of the screen
   * point on the map the layer was added to.
   */
  public long[] getFeatureIDs(float x, float y, int tolerance) {
    final Point tap = mapView.toMapPoint(x, y);
    Envelope extent = mapView.getExtent();
    final double toleranceX =
        tolerance * (extent.getXMax() - extent.getXMin()) / mapView.getWidth();
    final double toleranceY =
        tolerance * (extent.getYMax() - extent.getYMin()) / mapView.getHeight();
    final List<Long> ids = new ArrayList<Long>();
    table.queryFeatures(new QueryParameters(), new CallbackListener<FeatureResult>() {
      @Override
      public void onCallback(FeatureResult result) {
        for (Object entry : result) {
          Feature feature = (Feature) entry;
          Envelope box = new Envelope();
          feature.getGeometry().queryEnvelope(box);
          if (tap.getX() >= box.getXMin() - toleranceX && tap.getX() <= box.getXMax() + toleranceX
              && tap.getY() >= box.getYMin() - toleranceY
              && tap.getY() <= box.getYMax() + toleranceY) {
            ids.add((Long) feature.getAttributeValue("OBJECTID"));
          }
        }
      }

      @Override
      public void onError(Throwable e) {
        throw new IllegalStateException(e);
      }
    });
    long[] found = new long[ids.size()];
    for (int i = 0; i < found.length; i++) {
      found[i] = ids.get(i);
    }
    return found;
  }
}
