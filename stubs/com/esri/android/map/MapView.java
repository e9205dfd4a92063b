/*
 * Stand-in for the offline map SDK's map view (no registry serves the SDK); it renders nothing.
 * It keeps its layers in the order added and the shown extent; screen positions map linearly onto
 * that extent (screen y grows downwards, map y upwards). A tap (touch down, then up) goes to the
 * single-tap listener; the first layer added loads the map, which then reports INITIALIZED.
 */
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

  private final List<Layer> layers = new ArrayList<Layer>();
  private final Envelope extent = new Envelope();
  private boolean paused;
  private OnStatusChangedListener onStatusChangedListener;
  private OnSingleTapListener onSingleTapListener;
  private LocationDisplayManager locationDisplayManager;

  public MapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void addLayer(Layer layer) {
    layer.mapView = this;
    layers.add(layer);
    if (layers.size() == 1) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (onStatusChangedListener != null) {
            onStatusChangedListener.onStatusChanged(MapView.this,
                OnStatusChangedListener.STATUS.INITIALIZED);
          }
        }
      });
    }
  }

  public List<Layer> getLayers() {
    return layers;
  }

  public boolean isLoaded() {
    return !layers.isEmpty();
  }

  /** Shows that envelope; an empty one leaves the extent as it is. */
  public void setExtent(Envelope envelope) {
    if (!envelope.isEmpty()) {
      extent.setCoords(envelope.getXMin(), envelope.getYMin(), envelope.getXMax(),
          envelope.getYMax());
    }
  }

  public void setExtent(Envelope envelope, int padding, boolean animated) {
    setExtent(envelope);
  }

  public Envelope getExtent() {
    return extent;
  }

  public void centerAt(Point point, boolean animated) {
    double halfWidth = (extent.getXMax() - extent.getXMin()) / 2;
    double halfHeight = (extent.getYMax() - extent.getYMin()) / 2;
    extent.setCoords(point.getX() - halfWidth, point.getY() - halfHeight,
        point.getX() + halfWidth, point.getY() + halfHeight);
  }

  public Point toMapPoint(float x, float y) {
    return new Point(extent.getXMin() + x / getWidth() * (extent.getXMax() - extent.getXMin()),
        extent.getYMax() - y / getHeight() * (extent.getYMax() - extent.getYMin()));
  }

  float[] toScreen(Point point) {
    return new float[] {
        (float) ((point.getX() - extent.getXMin()) / (extent.getXMax() - extent.getXMin())
            * getWidth()),
        (float) ((extent.getYMax() - point.getY()) / (extent.getYMax() - extent.getYMin())
            * getHeight())};
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (event.getActionMasked() == MotionEvent.ACTION_UP && onSingleTapListener != null) {
      onSingleTapListener.onSingleTap(event.getX(), event.getY());
    }
    return true;
  }

  public void setOnStatusChangedListener(OnStatusChangedListener listener) {
    onStatusChangedListener = listener;
  }

  public void setOnSingleTapListener(OnSingleTapListener listener) {
    onSingleTapListener = listener;
  }

  public void pause() {
    paused = true;
  }

  public void unpause() {
    paused = false;
  }

  public boolean isPaused() {
    return paused;
  }

  /** Draws no logo, as it draws nothing else. */
  public void setEsriLogoVisible(boolean visible) {
  }

  public LocationDisplayManager getLocationDisplayManager() {
    if (locationDisplayManager == null) {
      locationDisplayManager = new LocationDisplayManager(this);
    }
    return locationDisplayManager;
  }
}
