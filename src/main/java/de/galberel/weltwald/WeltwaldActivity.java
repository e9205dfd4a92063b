/*
 * Runs the main screen of an offline map app. On start it makes sure two tile packages and a
 * geodatabase sit in a versioned folder on external storage, copying them from the app assets when
 * they are missing or outdated. Only once all three files are present does it build the map layers
 * and load tree names for autocompletion. Copies report back through onPostExecute, which shares
 * the three copied flags with initializeData, so layer setup runs from whichever of the two sees
 * the last flag set. Map taps build a callout from a JSON popup definition in the assets, and the
 * search button alternates between finding plant parcels by tree name, highlighting and zooming to
 * them, and clearing those highlights.
 */
package de.galberel.weltwald;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.android.map.CalloutPopupWindow;
import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.LocationDisplayManager;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.android.map.ags.ArcGISPopupInfo;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.runtime.ArcGISRuntime;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseFeatureTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;
import com.esri.core.symbol.SimpleFillSymbol;
import com.esri.core.tasks.query.QueryParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;

/**
 * 
 * WeltwaldActivity - Main activity of the Weltwald app.
 * 
 */

public class WeltwaldActivity extends Activity implements AsyncCallback {

  private final static String TAG = "Weltwald";
  /**
   * Folder holding all offline data; the trailing slash matters because every data path is built
   * by plain concatenation with a file name, as in targetFileDir + basemapFileName.
   */
  private String targetFileDir = Environment.getExternalStorageDirectory().
      getPath() + "/" + "Weltwald/";
  private String basemapFileName = "Weltwald.tpk";
  private String continentsFileName = "Continents.tpk";
  private String gdbFileName = "Weltwald.geodatabase";
  /**
   * Attribute names in the plant parcel table; the same two names serve as query out-fields in
   * getTreeNames, as the where-clause columns in searchTrees and as the source of the
   * autocompletion list.
   */
  private String latinTreeNameAttr = "BA_1_TAXON";
  private String germanTreeNameAttr = "BA_1_ART";

  /**
   * Envelope the map zooms to when it first initializes, when the home button is pressed and after
   * the tree names load.
   */
  private Envelope extent = new Envelope(
      1297320.49, 6174836.87,
      1300577.52, 6177154.62);

  private MapView mapView;
  private FeatureLayer infoPointFeatureLayer;
  private FeatureLayer continentFeatureLayer;
  private GeodatabaseFeatureTable plantParcelFeatureTable;
  private FeatureLayer plantParcelFeatureLayer;
  /**
   * Created up front so searchTrees and clearSearch always have a layer to work on;
   * addOfflineLayers inserts it above the plant parcels so highlights draw over them.
   */
  private GraphicsLayer highlightLayer = new GraphicsLayer();

  private CalloutPopupWindow popup;
  private AutoCompleteTextView searchTextField;
  private LocationDisplayManager locationDisplayManager;
  /**
   * Filled asynchronously by getTreeNames; this is the same list object handed to the
   * FilterAdapter in onCreate, so names arrive in it after the adapter was built.
   */
  private List<String> treeNames = new ArrayList<String>();

  private boolean showingGpsPosition;
  /**
   * True while the search button is in search mode, false while it shows the clear icon and a
   * search result is highlighted.
   */
  private boolean search = true;

  /**
   * Each flag becomes true either because initializeData found the file already on disk or because
   * onPostExecute received that file's path; layers are built only when all three are true.
   */
  private boolean basemapCopied;
  private boolean continentsCopied;
  private boolean gdbCopied;

  /**
   * @see android.app.Activity#onCreate(Bundle)
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // Get scroll_view for the legend
    ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
    ViewGroup.LayoutParams lparam = sv.getLayoutParams();
    // Zero width keeps the hidden legend from taking any room beside the map;
    // onOptionsItemSelected switches it between this and WRAP_CONTENT.
    lparam.width = 0; // No width at first
    sv.setLayoutParams(lparam);

    // Set the client id
    ArcGISRuntime.setClientId("YOUR_CLIENT_ID");

    // Retrieve the map from XML layout
    mapView = (MapView) findViewById(R.id.map);
    // Show the ESRI logo
    mapView.setEsriLogoVisible(true);

    // Load local data
    initializeData();

    // Add dynamic layers to MapView after initializing data.
    // see call to addOfflineLayers() in method initializeData

    // Initialize the adapter for the search filter
    FilterAdapter treeNameAdapter = new FilterAdapter(this,
        android.R.layout.select_dialog_item, treeNames);
    // Threshold 1 makes suggestions appear after the first typed character.
    searchTextField = (AutoCompleteTextView) findViewById(R.id.search_text);
    searchTextField.setThreshold(1);
    searchTextField.setAdapter(treeNameAdapter);

    // Configure the search button
    final ImageButton searchButton = (ImageButton) findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button toggles: in search mode an empty field is ignored and the mode stays
        // unchanged, otherwise the search runs and the button flips to clear mode; in clear mode
        // highlights and text are removed and it flips back.
        if (search) {
          // Search for trees
          if (!searchTextField.getText().toString().equals("")) {
            searchTrees();
            hideKeyboard();
            searchButton.setImageResource(R.drawable.ic_clear_search);
            search = false;
          }
        } else {
          // Clear the search results
          clearSearch();
          searchButton.setImageResource(R.drawable.ic_search);
          search = true;
        }
      }
    });

    // Configure the GPS button
    final ImageButton gpsButton = (ImageButton) findViewById(R.id.gps_button);
    gpsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The manager is fetched and started only on the first press that turns tracking on, so
        // the stop branch always has a started manager to stop.
        if (showingGpsPosition) {
          locationDisplayManager.stop();
          gpsButton.setImageResource(R.drawable.ic_location_on);
          showingGpsPosition = false;
        } else {
          locationDisplayManager = mapView.getLocationDisplayManager();
          locationDisplayManager.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
          locationDisplayManager.start();
          gpsButton.setImageResource(R.drawable.ic_location_off);
          showingGpsPosition = true;
        }
      }
    });

    // Configure the home button
    ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
    homeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Zoom to the initial extent
        mapView.setExtent(extent);
      }
    });

    // Add listener to the mapView to zoom to desired initial extent
    mapView.setOnStatusChangedListener(new OnStatusChangedListener() {

      private static final long serialVersionUID = 1L;

      @Override
      public void onStatusChanged(Object source, STATUS status) {
        // Status events from individual layers arrive with a different source and are ignored, so
        // only the map's own initialization triggers the zoom.
        if ((source == mapView) && (status == STATUS.INITIALIZED)) {
          mapView.setExtent(extent);
        }
      }
    });

    // Add single tap listener
    mapView.setOnSingleTapListener(new OnSingleTapListener() {

      @Override
      public void onSingleTap(final float x, final float y) {
        if (mapView.isLoaded()) {
          // Any open callout is hidden before a new one is built, so at most one is visible; if
          // the tap hits no info point, the old one is still closed and nothing replaces it.
          if (popup != null && popup.isShowing()) {
            popup.hide();
          }
          showPopup(x, y);
        }
      }

    });
  }

  /**
   * @see android.app.Activity#onDestroy()
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * @see android.app.Activity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Pausing and unpausing the map follow the activity lifecycle so the map stops its work while
    // the activity is in the background.
    mapView.pause();
  }

  /**
   * @see android.app.Activity#onResume()
   */
  @Override
  protected void onResume() {
    super.onResume();
    mapView.unpause();
  }

  /**
   * @see android.app.Activity#onCreateOptionsMenu(Menu)
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu
    // This adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu, menu);
    // Returning true makes the inflated menu appear.
    return true;
  }

  /**
   * @see android.app.Activity#onOptionsItemSelected(MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle menu item selection
    switch (item.getItemId()) {
      case R.id.menu_legend:
        // Show/Hide the legend
        ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
        ViewGroup.LayoutParams lparam = sv.getLayoutParams();
        // INVISIBLE alone would still reserve the legend's space, so the width is toggled together
        // with visibility.
        if (sv.getVisibility() != View.VISIBLE) {
          sv.setVisibility(View.VISIBLE);
          lparam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
          sv.setVisibility(View.INVISIBLE);
          lparam.width = 0;
        }
        sv.setLayoutParams(lparam);
        break;
      case R.id.menu_about:
        // Show the Info Activity
        Intent infoIntent = new Intent(this, InfoActivity.class);
        startActivity(infoIntent);
        break;
    }
    // Reports every selection as handled, including ids this switch does not list.
    return true;
  }

  /**
   * Check if there is already local data on device.<br>
   * If not copy it from assets to external storage.
   */
  private void initializeData() {
    try {
      // Check if target directory already exists
      File targetDir = new File(targetFileDir);

      // Get version name from Manifest
      String appVersionName = getPackageManager()
              .getPackageInfo(getPackageName(), 0).versionName;

      // Check if there is a file with the app version
      File versionFile = new File(targetFileDir, "version.txt");

      // Version check: the data folder is wiped whenever the version stored in version.txt differs
      // from the app's versionName. For example, with app version 1.2 and a file containing 1.1,
      // all files are deleted, 1.2 is written, and the copy steps below find nothing and copy
      // everything again.
      if (targetDir.exists()) {
        // The target directory exists
        // If the app version and the version number from the file does
        // not conform, the data are from an old version of the app
        String dataVersion = "0.1";
        // Without version.txt the stored version stays "0.1", so existing data is kept only if the
        // app's versionName is exactly "0.1".
        if(versionFile.exists()) {
          BufferedReader reader = new BufferedReader(new FileReader(versionFile));
          dataVersion = reader.readLine();
          reader.close();
        }

        // Delete old data if the versions do not conform
        if(!appVersionName.equals(dataVersion)) {
          // Delete the old data from device
          for(File f : targetDir.listFiles()) f.delete();
          // Create a new file with the app version for the new data
          if(!versionFile.exists()) versionFile.createNewFile();
          // PrintWriter truncates the file, so the new version text replaces rather than appends
          // to any old content.
          PrintWriter pr = new PrintWriter(versionFile);
          pr.write(appVersionName);
          pr.flush();
          pr.close();
        }
      } else {
        // Create the data dir
        targetDir.mkdir();

        // Create a new file with the app version for the new data
        if(!versionFile.exists()) versionFile.createNewFile();
        PrintWriter pr = new PrintWriter(versionFile);
        pr.write(appVersionName);
        pr.flush();
        pr.close();
      }

      // Copy basemap TPK if necessary
      String basemapFilePath = targetFileDir + basemapFileName;
      // An existing file counts as complete and sets the flag at once; a missing one starts a copy
      // whose success is reported to onPostExecute with this same path string.
      if (new File(basemapFilePath).exists()) {
        Log.i(TAG, "Basemap TPK file already copied.");
        basemapCopied = true;
      } else {
        // Use CopyUtil to copy map
        Log.i(TAG, "Copy basemap TPK...");
        AssetManager manager = getAssets();
        InputStream tpkIs = manager.open(basemapFileName);
        // Both constructor arguments are this activity; the second one receives onPostExecute when
        // the copy finishes.
        CopyUtil copyUtil = new CopyUtil(this, this);
        copyUtil.copyFile(tpkIs, basemapFilePath);
      }

      // Copy continents TPK if necessary
      String continentsFilePath = targetFileDir + continentsFileName;
      if (new File(continentsFilePath).exists()) {
        Log.i(TAG, "Continents TPK file already copied.");
        continentsCopied = true;
      } else {
        // Use CopyUtil to copy map
        Log.i(TAG, "Copy continents TPK...");
        AssetManager manager = getAssets();
        InputStream tpkIs = manager.open(continentsFileName);
        CopyUtil copyUtil = new CopyUtil(this, this);
        copyUtil.copyFile(tpkIs, continentsFilePath);
      }

      // Copy GDB if necessary
      String gdbFilePath = targetFileDir + gdbFileName;
      if (new File(gdbFilePath).exists()) {
        Log.i(TAG, "GDB file already copied.");
        gdbCopied = true;
      } else {
        // Use CopyUtil to copy GDB
        Log.i(TAG, "Copy GDB...");
        AssetManager manager = getAssets();
        InputStream gdbIs = manager.open(gdbFileName);
        CopyUtil copyUtil = new CopyUtil(this, this);
        copyUtil.copyFile(gdbIs, gdbFilePath);
      }

      // True here only when no copy was started, since each started copy sets its flag from the
      // callback; otherwise the same check in onPostExecute triggers layer setup after the last
      // copy.
      if (basemapCopied && continentsCopied && gdbCopied) {
        // Add layers to the MapView
        addOfflineLayers();
        getTreeNames();
      }

    } catch (Exception e) {
      // Any failure in checking, deleting or copying ends up here and only gets logged, leaving
      // the map without layers.
      Log.e(TAG, e.getMessage());
    }
  } // end initializeData()

  /**
   * Implementation of the AsyncCallback interface. It is called by
   * the CopyUtil task when it finishes copying a file.
   */
  @Override
  public void onPostExecute(Object result) {
    // Matching is done on the full path string, so it must be built exactly as in initializeData;
    // a result that is not a String, or a path matching none of the three, changes nothing.
    if (result instanceof String) {
      String copiedFile = (String) result;
      String basemap = targetFileDir + basemapFileName;
      if (copiedFile.equals(basemap)) {
        basemapCopied = true;
      }
      String continents = targetFileDir + continentsFileName;
      if (copiedFile.equals(continents)) {
        continentsCopied = true;
      }
      String gdb = targetFileDir + gdbFileName;
      if (copiedFile.equals(gdb)) {
        gdbCopied = true;
      }
      if (basemapCopied && continentsCopied && gdbCopied) {
        // After copying data, add layers to the MapView
        addOfflineLayers();
        getTreeNames();
      }
    }
  }

  /**
   * Add offline layers to MapView.
   */
  private void addOfflineLayers() {
    // Layers draw in the order added, each later one on top, so this sequence defines the
    // stacking: basemap tiles, continent features, continent tiles, lines, water, parcels,
    // highlights, tracks, topic path, equipment and info points.
    try {
      Log.i(TAG, "Add offline layers...");
      // Add offline basemap TPK
      String basemap = targetFileDir + basemapFileName;
      ArcGISLocalTiledLayer baseMapLayer = new ArcGISLocalTiledLayer(basemap);
      mapView.addLayer(baseMapLayer);
      // Open geodatabase offline
      String gdbFilePath = targetFileDir + gdbFileName;
      Geodatabase geodatabase = new Geodatabase(gdbFilePath);
      // The geodatabase tables are looked up by numeric layer id; the fields keep the tables and
      // layers that other methods use later.
      GeodatabaseFeatureTable continentTable = geodatabase.getGeodatabaseFeatureTableByLayerId(7);
      continentFeatureLayer = new FeatureLayer(continentTable);
      mapView.addLayer(continentFeatureLayer);
      // Add offline continents TPK
      String continents = targetFileDir + continentsFileName;
      ArcGISLocalTiledLayer continentsLayer = new ArcGISLocalTiledLayer(continents);
      mapView.addLayer(continentsLayer);
      // Add Lines layer to the mapView
      GeodatabaseFeatureTable linesTable = geodatabase.getGeodatabaseFeatureTableByLayerId(6);
      mapView.addLayer(new FeatureLayer(linesTable));
      // Add Water layer to the mapView
      GeodatabaseFeatureTable waterFeatureTable = geodatabase.getGeodatabaseFeatureTableByLayerId(5);
      mapView.addLayer(new FeatureLayer(waterFeatureTable));
      // Add Plant parcels layer to the mapView
      plantParcelFeatureTable =
          geodatabase.getGeodatabaseFeatureTableByLayerId(4);
      plantParcelFeatureLayer = new FeatureLayer(plantParcelFeatureTable);
      // Half opacity lets the basemap show through the parcel polygons.
      plantParcelFeatureLayer.setOpacity(0.5f);
      mapView.addLayer(plantParcelFeatureLayer);
      // Add highlight layer to the mapView
      mapView.addLayer(highlightLayer);
      // Add Tracks layer to the mapView
      GeodatabaseFeatureTable tracksFeatureTable = geodatabase.getGeodatabaseFeatureTableByLayerId(3);
      mapView.addLayer(new FeatureLayer(tracksFeatureTable));
      // Add Topic Path layer to the mapView
      GeodatabaseFeatureTable topicPathFeatureTable = geodatabase.getGeodatabaseFeatureTableByLayerId(2);
      mapView.addLayer(new FeatureLayer(topicPathFeatureTable));
      // Add Equipment layer to the mapView
      GeodatabaseFeatureTable equipmentFeatureTable =
          geodatabase.getGeodatabaseFeatureTableByLayerId(1);
      mapView.addLayer(new FeatureLayer(equipmentFeatureTable));
      // Add InfoPoint layer to the mapView
      GeodatabaseFeatureTable infoPointFeatureTable =
          geodatabase.getGeodatabaseFeatureTableByLayerId(0);
      infoPointFeatureLayer = new FeatureLayer(infoPointFeatureTable);
      // The info points are drawn only at scales larger than 1:5000, that is, when zoomed in
      // beyond that scale.
      infoPointFeatureLayer.setMinScale(5000);
      mapView.addLayer(infoPointFeatureLayer);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Show popups with attributes for the specified screen position.
   * @param x the screen x of the position
   * @param y the screen y of the position
   */
  private void showPopup(float x, float y) {
    // Only the info point layer is hit-tested. Without a hit, fieldInfos stays null, attributes
    // stays empty and no callout is built.
    try {
      String title = "";
      Map<String, PopupFieldInfo> fieldInfos = null;
      Feature feature = null;

      JsonFactory jsonfactory = new JsonFactory();

      // Check InfoPoint layer for selected features
      long[] ids = infoPointFeatureLayer.getFeatureIDs(x, y, 10);
      if (ids.length > 0) {
        // Get the first row of results
        feature = infoPointFeatureLayer.getFeature(ids[0]);

        // Retrieve desired popup configuration
        String json = getJson("tree_popup_json.txt");
        JsonParser parser = jsonfactory.createJsonParser(json);

        PopupInfo popupInfo = ArcGISPopupInfo.fromJson(parser);
        title = popupInfo.getTitle();
        fieldInfos = popupInfo.getFieldInfos();
      }

      List<Attribute> attributes = new ArrayList<Attribute>();
      // Create fields based on the popup definitions
      if (fieldInfos != null) {
        // Rows follow the iteration order of the returned map, and fields marked invisible in the
        // definition are left out.
        for (Map.Entry<String, PopupFieldInfo> entry : fieldInfos.entrySet()) {
          // Get field from field info
          String fieldName = entry.getKey();
          PopupFieldInfo fieldInfo = entry.getValue();

          // See if the field is configured to be visible
          // If it is not then it should not show in popup.
          if (!fieldInfo.isVisible()) {
            continue;
          }

          // get field alias to be displayed in the popup.
          String label = fieldInfo.getLabel();

          // Get the fields value from the selected row
          Object value = feature.getAttributeValue(fieldName);

          // Create an Attribute to represent this field in the popup
          Attribute attribute = new Attribute(fieldName, label, value);

          // Add attribute
          attributes.add(attribute);
        }
      } // END field infos

      if (attributes.size() > 0) {
        // Get the callout layout
        LinearLayout calloutLayout = new LinearLayout(this);
        LinearLayout.LayoutParams calloutLayoutParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        calloutLayout.setLayoutParams(calloutLayoutParams);
        calloutLayout.setOrientation(LinearLayout.VERTICAL);

        // Create a layout for the header
        LinearLayout headerLayout = new LinearLayout(this);
        LinearLayout.LayoutParams headerLayoutParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The header text takes all the remaining width via weight 1 and the close button keeps
        // its natural width via weight 0, so the button sits at the right edge.
        headerLayout.setBackgroundColor(Color.YELLOW);

        // Show popup title on popup header
        TextView headerText = new TextView(this);
        LinearLayout.LayoutParams headerTextLayoutParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headerText.setLayoutParams(headerTextLayoutParams);
        headerText.setPadding(4, 3, 4, 3);
        headerText.setTextColor(Color.rgb(0, 0, 0));
        headerText.setText(title);
        headerText.setTextSize(15);
        headerText.setTypeface(null, Typeface.BOLD);
        headerText.setBackgroundColor(Color.rgb(210, 210, 210));

        headerLayout.addView(headerText);


        Button closeButton = new Button(this);
        LinearLayout.LayoutParams closeButtonLayoutParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setPadding(12, 3, 12, 3);
        closeButton.setText("X");
        closeButton.setTextSize(15);
        closeButton.setBackgroundColor(Color.rgb(84, 145, 184));
        closeButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Hides whatever callout the field currently refers to; since every new tap hides the
            // old callout first and replaces the field, this is the one that holds the button.
            popup.hide();
          }
        });

        headerLayout.addView(closeButton);
        calloutLayout.addView(headerLayout);

        // Create a row for name and value
        // Set up the table for the callout content
        TableLayout table = new TableLayout(this);
        TableLayout.LayoutParams layoutParams =
            new TableLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        table.setLayoutParams(layoutParams);

        for (int i = 0; i < attributes.size(); i++) {

          // Attribute for field
          Attribute attribute = attributes.get(i);
          // Create a table row for each attribute.
          TableRow row = new TableRow(this);
          // Create the TextView for the column
          TextView nameText = new TextView(this);
          // Set text and format
          nameText.setPadding(2, 1, 6, 0);
          nameText.setTextColor(Color.rgb(0, 0, 0));
          nameText.setText(attribute.getLabel());
          nameText.setTextSize(15);

          // Create the TextView for the row
          TextView valueText = new TextView(this);
          valueText.setPadding(6, 1, 2, 0);
          valueText.setTextColor(Color.rgb(0, 0, 0));

          String value = "";
          // A null attribute value shows as an empty cell.
          if (attribute.getValue() != null)
            value = attribute.getValue().toString();

          valueText.setTextSize(15);

          // If the value is a link
          if (value.startsWith("http")) {
            String url = "<a href=\"" + value +
                "\">" + getString(R.string.link_hint) + "</a>";
            valueText.setMovementMethod(LinkMovementMethod.getInstance());
            valueText.setText(Html.fromHtml(url));
          } else {
            valueText.setText(value);
          }

          // Add the TextViews to the row
          row.addView(nameText);
          row.addView(valueText);

          // Add row to the table
          table.addView(row);
        }

        // Add the table view as the only view for the popup layout
        calloutLayout.addView(table);

        // Add the layout to a new CallOut popup
        popup = new CalloutPopupWindow(calloutLayout);

        // The tap is converted to map coordinates, the map is centered there without animation,
        // and the callout is anchored at that same point with no offset.
        Point mapPoint = mapView.toMapPoint(x, y);
        mapView.centerAt(mapPoint, false);
        popup.showCallout(mapView, mapPoint, 0, 0);

      } // end attributes

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Get the popup definition from a file (jsonFileName) in assets.
   * @param jsonFileName filename of the popup definition
   * @return the popup definition
   */
  private String getJson(String jsonFileName) {
    // Returns an empty string when the asset cannot be opened or read.
    String json = "";
    try {
      AssetManager manager = getAssets();
      InputStream is = manager.open(jsonFileName);
      // The buffer is sized from available() and filled by one read, then decoded with the
      // platform default charset.
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      json = new String(buffer);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return json;
  }

  /**
   * Get the german and latin tree names for the autocompletion / filter adapter
   * (plant parcel table -> treeNames list).
   */
  private void getTreeNames() {

    // Attributes to query
    QueryParameters queryParams = new QueryParameters();
    // Without a where clause the query returns every parcel; only the two name attributes are
    // fetched, since geometry is not needed for the list.
    queryParams.setReturnGeometry(false); // no geometry needed
    queryParams.setOutFields(new String[]{latinTreeNameAttr, germanTreeNameAttr});

    CallbackListener<FeatureResult> callback = new CallbackListener<FeatureResult>() {
      @Override
      public void onCallback(FeatureResult result) {
        if (result != null) {
          for (Object entry : result) {
            if (entry instanceof Feature) {
              Feature feature = (Feature) entry;
              String latinName =
                  (String) feature.getAttributeValue(latinTreeNameAttr);
              // Each name is added only when not yet in the list, so a species named on many
              // parcels appears once per spelling; Latin and German names share the one list.
              if (!treeNames.contains(latinName)) {
                treeNames.add(latinName);
              }
              String germanName =
                  (String) feature.getAttributeValue(germanTreeNameAttr);
              if (!treeNames.contains(germanName)) {
                treeNames.add(germanName);
              }
            }
          }
          // Runs only after a successful query: zooms to the initial extent with padding 30 and
          // animation.
          mapView.setExtent(extent, 30, true);
        }
      }

      @Override
      public void onError(Throwable e) {
        Log.e(TAG, e.getMessage());
      }
    };

    plantParcelFeatureTable.queryFeatures(queryParams, callback);
  }

  /**
   * Searches for tree names in the configured attributes (latinTreeNameAttr,
   * germanTreeNameAttr) of the PlantParcelFeatureTable.
   */
  private void searchTrees() {
    try {
      // Escape single quotes for the SQL string literal
      String searchText = searchTextField.getText().toString().replace("'", "''");
      // Where clause for the tree name attributes
      String where = latinTreeNameAttr + " like '" + searchText + "' or " +
          germanTreeNameAttr + " like '" + searchText + "'";
      // Attributes to query
      QueryParameters queryParams = new QueryParameters();
      queryParams.setWhere(where);

      CallbackListener<FeatureResult> callback = new CallbackListener<FeatureResult>() {
        @Override
        public void onCallback(FeatureResult result) {
          if (result != null) {
            // Starts empty and grows through merge with each matched polygon's envelope, so the
            // final zoom covers all matches.
            Envelope resultExtent = new Envelope();
            for (Object entry : result) {
              if (entry instanceof Feature) {
                Feature feature = (Feature) entry;
                // Highlight feature: symbol and graphic
                SimpleFillSymbol sfs = new SimpleFillSymbol(
                    plantParcelFeatureLayer.getSelectionColor());
                Geometry polygon = feature.getGeometry();
                Graphic graphic = new Graphic(polygon, sfs);
                highlightLayer.addGraphic(graphic);
                // Get extent of all selected features
                Envelope polygonEnvelope = new Envelope();
                // queryEnvelope writes the polygon's bounding box into the envelope passed in.
                polygon.queryEnvelope(polygonEnvelope);
                resultExtent.merge(polygonEnvelope);
              }
            }
            // Zoom to the extent of the selected features
            mapView.setExtent(resultExtent, 30, true);
          }
        }

        @Override
        public void onError(Throwable e) {
          Log.e(TAG, e.getMessage());
        }
      };

      // The query runs asynchronously; the button has already switched to clear mode by the time
      // results arrive.
      plantParcelFeatureTable.queryFeatures(queryParams, callback);

    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }
  }

  /**
   * Clear the search field.<br>
   * Clear the highlight layer.
   */
  private void clearSearch() {
    // Clear the search field
    searchTextField.setText("");
    // Clear the highlight layer
    highlightLayer.removeAll();
  }

  /**
   * Hide the on-screen keyboard.
   */
  private void hideKeyboard() {
    InputMethodManager inputManager = (InputMethodManager)
    this.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Uses the search field's window token, so the keyboard opened for that field is the one
    // dismissed.
    inputManager.hideSoftInputFromWindow(searchTextField.getWindowToken(), 0);
  }
}
