// Stand-in for the offline map SDK's location display (no registry serves the SDK): it follows
// Android's GPS provider, keeps the last position in Web Mercator metres and, in LOCATION mode,
// centres the map on each fix.
package com.esri.android.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.esri.core.geometry.Point;

public class LocationDisplayManager {

  public enum AutoPanMode {
    LOCATION
  }

  private static final double EARTH_RADIUS = 6378137;

  private final MapView mapView;
  private AutoPanMode autoPanMode;
  private Point location;
  private final LocationListener listener = new LocationListener() {
    @Override
    public void onLocationChanged(Location fix) {
      double x = Math.toRadians(fix.getLongitude()) * EARTH_RADIUS;
      double y = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(fix.getLatitude()) / 2))
          * EARTH_RADIUS;
      location = new Point(x, y);
      if (autoPanMode == AutoPanMode.LOCATION) {
        mapView.centerAt(location, true);
      }
    }
  };

  LocationDisplayManager(MapView mapView) {
    this.mapView = mapView;
  }

  public void setAutoPanMode(AutoPanMode autoPanMode) {
    this.autoPanMode = autoPanMode;
  }

  public void start() {
    locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
  }

  public void stop() {
    locationManager().removeUpdates(listener);
  }

  /** The last GPS position shown, or null before the first fix. */
  public Point getLocation() {
    return location;
  }

  private LocationManager locationManager() {
    return (LocationManager) mapView.getContext().getSystemService(Context.LOCATION_SERVICE);
  }
}
