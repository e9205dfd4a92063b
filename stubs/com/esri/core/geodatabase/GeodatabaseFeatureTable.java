// Stand-in for the offline map SDK's feature table (no registry serves the SDK): runs queries on
// one layer table of the SQLite file that Geodatabase describes.
package com.esri.core.geodatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.query.QueryParameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds SQL SELECT statements over one table of the given SQLite database and turns each result
 * row into a Feature: the SHAPE column is parsed from POINT or POLYGON text into a geometry, and
 * every other column becomes an attribute keyed by its column name. queryFeatures runs its query
 * on the calling thread and calls the callback before it returns.
 */
public class GeodatabaseFeatureTable {

  private static final String ID = "OBJECTID";
  private static final String SHAPE = "SHAPE";

  private final SQLiteDatabase database;
  private final String tableName;

  GeodatabaseFeatureTable(SQLiteDatabase database, String tableName) {
    this.database = database;
    this.tableName = tableName;
  }

  /** Runs the query and hands the features found to the callback, a failure to its onError. */
  public void queryFeatures(QueryParameters parameters, CallbackListener<FeatureResult> callback) {
    String columns = "*";
    if (parameters.getOutFields() != null) {
      columns = ID + ", " + SHAPE + ", " + String.join(", ", parameters.getOutFields());
    }
    String sql = "SELECT " + columns + " FROM " + tableName;
    if (parameters.getWhere() != null) {
      sql += " WHERE " + parameters.getWhere();
    }
    List<Feature> features;
    try {
      features = query(sql, null, parameters.isReturnGeometry());
    } catch (RuntimeException e) {
      callback.onError(e);
      return;
    }
    callback.onCallback(new FeatureResult(features));
  }

  /** The feature with that OBJECTID, or null. */
  public Feature getFeature(long id) {
    List<Feature> features = query("SELECT * FROM " + tableName + " WHERE " + ID + " = ?",
        new String[] {String.valueOf(id)}, true);
    return features.isEmpty() ? null : features.get(0);
  }

  private List<Feature> query(String sql, String[] args, boolean withGeometry) {
    List<Feature> features = new ArrayList<Feature>();
    Cursor cursor = database.rawQuery(sql, args);
    try {
      while (cursor.moveToNext()) {
        Map<String, Object> attributes = new LinkedHashMap<String, Object>();
        Geometry geometry = null;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
          String name = cursor.getColumnName(i);
          if (name.equals(SHAPE)) {
            geometry = withGeometry ? parse(cursor.getString(i)) : null;
          } else {
            attributes.put(name, value(cursor, i));
          }
        }
        features.add(new Feature(attributes, geometry));
      }
    } finally {
      cursor.close();
    }
    return features;
  }

  private static Object value(Cursor cursor, int i) {
    switch (cursor.getType(i)) {
      case Cursor.FIELD_TYPE_INTEGER:
        return cursor.getLong(i);
      case Cursor.FIELD_TYPE_FLOAT:
        return cursor.getDouble(i);
      case Cursor.FIELD_TYPE_STRING:
        return cursor.getString(i);
      case Cursor.FIELD_TYPE_BLOB:
        return cursor.getBlob(i);
      default:
        return null;
    }
  }

  /** Reads "POINT (x y)" or "POLYGON ((x1 y1, x2 y2, ...))". */
  private static Geometry parse(String text) {
    List<Point> points = new ArrayList<Point>();
    String coordinates = text.substring(text.indexOf('(')).replaceAll("[()]", "");
    for (String pair : coordinates.split(",")) {
      String[] xy = pair.trim().split("\\s+");
      points.add(new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
    }
    return text.trim().startsWith("POINT") ? points.get(0) : new Polygon(points);
  }
}
