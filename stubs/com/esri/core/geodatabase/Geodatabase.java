/*
 * Stand-in for the offline map SDK's geodatabase (no registry serves the SDK). It reads the app's
 * offline geodatabase as a plain SQLite file laid out as follows:
 * - table layers (layer_id INTEGER PRIMARY KEY, table_name TEXT) names the table of each layer id;
 * - each layer table has OBJECTID INTEGER PRIMARY KEY, SHAPE TEXT holding the geometry as text,
 *   "POINT (x y)" or "POLYGON ((x1 y1, x2 y2, ...))" in Web Mercator metres, and one column per
 *   attribute.
 */
package com.esri.core.geodatabase;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Geodatabase {

  private final SQLiteDatabase database;

  public Geodatabase(String path) {
    database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
  }

  public GeodatabaseFeatureTable getGeodatabaseFeatureTableByLayerId(int layerId) {
    Cursor cursor = database.rawQuery("SELECT table_name FROM layers WHERE layer_id = ?",
        new String[] {String.valueOf(layerId)});
    try {
      if (!cursor.moveToFirst()) {
        throw new IllegalArgumentException("No layer " + layerId);
      }
      return new GeodatabaseFeatureTable(database, cursor.getString(0));
    } finally {
      cursor.close();
    }
  }
}
