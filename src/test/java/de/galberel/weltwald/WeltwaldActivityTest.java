/*
 * Drives the app through Robolectric as Android would start it and checks its jobs end to end:
 * copying the bundled map data to external storage, loading the map layers, tree search,
 * info-point callouts, GPS follow mode, the legend panel and the menu screens. The data copies run
 * as AsyncTasks on a paused executor, so a test decides when they finish: launch leaves them
 * pending and start runs them. Idling the main looper then flushes the callbacks the app posts.
 * The helpers read state back through the controller, activity and mapView fields, which each
 * launch replaces.
 */
package de.galberel.weltwald;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.android.map.ags.ArcGISLocalTiledLayer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.Graphic;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/** Runs the app's jobs as Android starts it: WeltwaldActivity from the manifest's launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class WeltwaldActivityTest {

  /**
   * The files the first start is expected to copy from the APK assets into dataDir, byte for byte.
   */
  private static final String[] DATA_FILES =
      {"Weltwald.tpk", "Continents.tpk", "Weltwald.geodatabase"};
  /**
   * The extent the map is expected to show once loaded, and again after the home button.
   */
  private static final Envelope INITIAL = new Envelope(1297320.49, 6174836.87, 1300577.52, 6177154.62);

  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * AsyncTask work queued here stays pending until runAll, which lets a test inspect the progress
   * dialog and the empty map before the copy ends.
   */
  private final PausedExecutorService copyExecutor = new PausedExecutorService();
  /**
   * The app's data folder, named Weltwald, directly under the external storage root.
   */
  private File dataDir;
  private ActivityController<? extends Activity> controller;
  private WeltwaldActivity activity;
  private MapView mapView;

  /**
   * Runs before each test, so the app sees mounted, writable external storage and its AsyncTasks
   * land on copyExecutor rather than running at once.
   */
  @Before
  public void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    Environment.getExternalStorageDirectory().mkdirs();
    dataDir = new File(Environment.getExternalStorageDirectory(), "Weltwald");
    ShadowPausedAsyncTask.overrideExecutor(copyExecutor);
  }

  /**
   * Drops the executor override after each test, so the paused executor cannot carry over into the
   * next one.
   */
  @After
  public void resetCopies() {
    ShadowPausedAsyncTask.reset();
  }

  /** Starts the launcher activity; the copies started in onCreate are left pending. */
  private void launch() throws Exception {
    // Resolves the activity from the manifest's launcher intent rather than naming
    // WeltwaldActivity. The cast below and startShowsMainScreen therefore also check which
    // activity the manifest launches.
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start, resume and visible; the copies queued in
    // onCreate stay on copyExecutor.
    controller = Robolectric.buildActivity(launcher, intent).setup();
    activity = (WeltwaldActivity) controller.get();
    mapView = (MapView) activity.findViewById(R.id.map);
  }

  /** Starts the app and lets the copies and the posted callbacks finish. */
  private void start() throws Exception {
    launch();
    finishCopies();
  }

  private void finishCopies() {
    // Runs the queued copies first. The idle then delivers what they post to the main thread, such
    // as closing the dialog and loading the layers.
    copyExecutor.runAll();
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String read(String name) throws Exception {
    // Reads the copied file as UTF-8 text, so it can be compared with asset() of the same name.
    return new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8");
  }

  private String asset(String name) throws Exception {
    InputStream in = app.getAssets().open(name);
    try {
      return new String(in.readAllBytes(), "UTF-8");
    } finally {
      in.close();
    }
  }

  private void assertExtent(double xmin, double ymin, double xmax, double ymax) {
    Envelope shown = mapView.getExtent();
    // Compares all four bounds at once, each within 0.01 map units.
    assertArrayEquals(new double[] {xmin, ymin, xmax, ymax}, new double[] {shown.getXMin(),
        shown.getYMin(), shown.getXMax(), shown.getYMax()}, 0.01);
  }

  private void assertIcon(int viewId, int drawableId) {
    ImageButton button = (ImageButton) activity.findViewById(viewId);
    // Checks the icon by the resource the drawable was created from, since the drawable objects
    // themselves cannot be compared.
    assertEquals(drawableId, shadowOf(button.getDrawable()).getCreatedFromResId());
  }

  private void click(int viewId) {
    activity.findViewById(viewId).performClick();
    idle();
  }

  private void tap(float x, float y) {
    long now = SystemClock.uptimeMillis();
    // A down and an up at the same place and time make one tap. The map view only passes the up to
    // its single-tap listener.
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    idle();
  }

  private List<Graphic> highlights() {
    // Returns the graphics of the first graphics layer, the only one the app is expected to add,
    // where search results are drawn.
    for (Layer layer : mapView.getLayers()) {
      if (layer instanceof GraphicsLayer) {
        return ((GraphicsLayer) layer).getGraphics();
      }
    }
    throw new AssertionError("no highlight layer");
  }

  private AutoCompleteTextView searchField() {
    return (AutoCompleteTextView) activity.findViewById(R.id.search_text);
  }

  /** Filters the adapter as typing does; the filter runs on its own thread. */
  static List<String> suggestions(FilterAdapter adapter, String typed) {
    // The filter works on a background thread and reports back through the main looper. That is
    // why the loop below idles the main looper until the listener has run.
    final AtomicBoolean done = new AtomicBoolean();
    adapter.getFilter().filter(typed, new Filter.FilterListener() {
      @Override
      public void onFilterComplete(int count) {
        done.set(true);
      }
    });
    // The wait is capped at 5 seconds, so a filter that never completes fails the assertTrue below
    // instead of hanging the test.
    long end = System.currentTimeMillis() + 5000;
    while (!done.get() && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(done.get());
    List<String> names = new ArrayList<String>();
    // The adapter's items after filtering, kept in adapter order so that the caller can check the
    // sort.
    for (int i = 0; i < adapter.getCount(); i++) {
      names.add(adapter.getItem(i));
    }
    return names;
  }

  @Test
  public void startShowsMainScreen() throws Exception {
    start();
    assertEquals(WeltwaldActivity.class, activity.getClass());
    assertEquals(activity.getString(R.string.tree_text), searchField().getHint().toString());
    assertIcon(R.id.search_button, R.drawable.ic_search);
    assertIcon(R.id.gps_button, R.drawable.ic_location_on);
    assertIcon(R.id.home_button, R.drawable.ic_home);
    assertNotNull(mapView);
    View legend = activity.findViewById(R.id.scroll_view);
    // The legend starts hidden and with zero width, so the map can use the full screen width.
    assertTrue(legend.getVisibility() != View.VISIBLE);
    assertEquals(0, legend.getLayoutParams().width);
  }

  @Test
  public void firstStartCopiesDataUnderProgressDialog() throws Exception {
    launch();
    Dialog dialog = ShadowDialog.getLatestDialog();
    // On the first launch the copy is still pending, so the progress dialog shows and no layer has
    // been added yet.
    assertTrue(dialog instanceof ProgressDialog);
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.copy_files_title),
        shadowOf(dialog).getTitle().toString());
    assertTrue(mapView.getLayers().isEmpty());

    finishCopies();
    assertFalse(dialog.isShowing());
    // The version marker written after the copy; a later start compares it to decide whether to
    // copy again.
    assertEquals("1.0", read("version.txt"));
    for (String name : DATA_FILES) {
      assertEquals(asset(name), read(name));
    }
    assertEquals(11, mapView.getLayers().size());
    // Expects eight tree names to be loaded as search suggestions once the data is present.
    assertEquals(8, searchField().getAdapter().getCount());
  }

  @Test
  public void failedCopyLoadsNoDataAndIsRetriedOnNextStart() throws Exception {
    launch();
    // The basemap cannot be written: a folder stands at its path.
    File blocked = new File(dataDir, "Weltwald.tpk");
    assertTrue(blocked.mkdir());

    finishCopies();
    // After the failure the test expects the data folder to be cleared, including the blocking
    // directory, and no layers to be loaded.
    assertFalse(blocked.exists());
    assertTrue(mapView.getLayers().isEmpty());

    // A second start finds no valid data and copies again, this time without the blocking
    // directory.
    start();
    assertEquals(asset("Weltwald.tpk"), read("Weltwald.tpk"));
    assertEquals(11, mapView.getLayers().size());
  }

  @Test
  public void laterStartWithSameVersionKeepsData() throws Exception {
    start();
    // The basemap is overwritten so that the test can tell whether the next start copies again.
    Files.write(new File(dataDir, "Weltwald.tpk").toPath(), "kept".getBytes("UTF-8"));
    ShadowDialog.reset();

    launch();
    // With the same version already on disk no copy is queued and no dialog opens. A plain idle is
    // then enough to load the layers from the existing files.
    assertNull(ShadowDialog.getLatestDialog());
    idle();
    assertEquals("kept", read("Weltwald.tpk"));
    assertEquals(11, mapView.getLayers().size());
    assertEquals(8, searchField().getAdapter().getCount());
  }

  @Test
  public void startAfterVersionChangeWipesAndCopiesAnew() throws Exception {
    start();
    // An older version marker makes the next start wipe the folder, stale.txt included, and copy
    // everything afresh.
    Files.write(new File(dataDir, "version.txt").toPath(), "0.9".getBytes("UTF-8"));
    Files.write(new File(dataDir, "Weltwald.tpk").toPath(), "old".getBytes("UTF-8"));
    Files.write(new File(dataDir, "stale.txt").toPath(), "old".getBytes("UTF-8"));

    start();
    assertFalse(new File(dataDir, "stale.txt").exists());
    assertEquals("1.0", read("version.txt"));
    assertEquals(asset("Weltwald.tpk"), read("Weltwald.tpk"));
    assertEquals(11, mapView.getLayers().size());
  }

  @Test
  public void mapLayersExtentHomeAndLifecycle() throws Exception {
    start();
    List<Layer> layers = mapView.getLayers();
    // The expected layer stack from bottom to top: the basemap, a feature layer, the continents
    // tiles, three more feature layers, the highlight graphics layer, and four feature layers on
    // top.
    Class<?>[] order = {ArcGISLocalTiledLayer.class, FeatureLayer.class,
        ArcGISLocalTiledLayer.class, FeatureLayer.class, FeatureLayer.class, FeatureLayer.class,
        GraphicsLayer.class, FeatureLayer.class, FeatureLayer.class, FeatureLayer.class,
        FeatureLayer.class};
    for (int i = 0; i < order.length; i++) {
      assertEquals(order[i], layers.get(i).getClass());
    }
    assertEquals(new File(dataDir, "Weltwald.tpk").getPath(),
        ((ArcGISLocalTiledLayer) layers.get(0)).getPath());
    // Layer 5 is expected to be half transparent; the search test also takes its selection colour
    // for the highlights.
    assertEquals(0.5f, ((FeatureLayer) layers.get(5)).getOpacity(), 0);
    // Layer 10 is expected to draw only at a scale of 1:5000 or closer.
    assertEquals(5000, ((FeatureLayer) layers.get(10)).getMinScale(), 0);
    assertExtent(INITIAL.getXMin(), INITIAL.getYMin(), INITIAL.getXMax(), INITIAL.getYMax());

    // Moving the map away first shows that the home button really resets the extent.
    mapView.setExtent(new Envelope(0, 0, 10, 10));
    click(R.id.home_button);
    assertExtent(INITIAL.getXMin(), INITIAL.getYMin(), INITIAL.getXMax(), INITIAL.getYMax());

    // Pausing and resuming the activity is expected to pause and unpause the map view along with
    // it.
    controller.pause();
    assertTrue(mapView.isPaused());
    controller.resume();
    assertFalse(mapView.isPaused());
  }

  @Test
  public void typingSuggestsMatchingTreeNamesOnceSorted() throws Exception {
    start();
    FilterAdapter adapter = (FilterAdapter) searchField().getAdapter();
    // Two expectations in one: matches come back sorted with each name once, and "SOM" still finds
    // "Sommereiche", so the match ignores case.
    assertEquals(Arrays.asList("Sequoiadendron giganteum", "Stieleiche, Sommereiche"),
        suggestions(adapter, "s"));
    assertEquals(Arrays.asList("Stieleiche, Sommereiche"), suggestions(adapter, "SOM"));
  }

  @Test
  public void searchHighlightsParcelsAndClearRemovesThem() throws Exception {
    start();
    InputMethodManager keyboard =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // The keyboard is opened first so that the test can check that a search hides it again.
    keyboard.showSoftInput(searchField(), 0);
    searchField().setText("Fagus sylvatica");
    click(R.id.search_button);

    // "Fagus sylvatica" is expected to highlight two parcels, drawn in layer 5's selection colour,
    // with the map zoomed to their joint extent.
    assertEquals(2, highlights().size());
    for (Graphic graphic : highlights()) {
      assertEquals(((FeatureLayer) mapView.getLayers().get(5)).getSelectionColor(),
          graphic.getSymbol().getColor());
    }
    assertExtent(1297600, 6175000, 1298500, 6176300);
    assertFalse(shadowOf(keyboard).isSoftInputVisible());
    assertIcon(R.id.search_button, R.drawable.ic_clear_search);

    // After a search the same button clears the search: the text, the highlights and the icon.
    click(R.id.search_button);
    assertEquals("", searchField().getText().toString());
    assertTrue(highlights().isEmpty());
    assertIcon(R.id.search_button, R.drawable.ic_search);
  }

  @Test
  public void searchIgnoresEmptyFieldAndTakesQuotes() throws Exception {
    start();
    // An empty field leaves the map without highlights and the button still in search mode.
    click(R.id.search_button);
    assertTrue(highlights().isEmpty());
    assertIcon(R.id.search_button, R.drawable.ic_search);

    // The name contains apostrophes, and the search is still expected to find its single parcel.
    searchField().setText("Acer palmatum 'Atropurpureum'");
    click(R.id.search_button);
    assertEquals(1, highlights().size());
    assertExtent(1299800, 6176000, 1299900, 6176100);
  }

  private LinearLayout openCallout(double x, double y) {
    // Shows a 200 by 200 unit window centred on the point, so that the tap below lands on it.
    mapView.setExtent(new Envelope(x - 100, y - 100, x + 100, y + 100));
    // The map point is taken before the tap, because the tap moves the extent and with it the
    // result of toMapPoint.
    Point tapped = mapView.toMapPoint(mapView.getWidth() / 2 + 4, mapView.getHeight() / 2);
    // The tap is 4 pixels right of centre. The test expects the callout to recentre the map
    // horizontally on the tapped point and to leave the vertical bounds at y ± 100.
    tap(mapView.getWidth() / 2 + 4, mapView.getHeight() / 2);
    assertEquals(1, mapView.getChildCount());
    assertExtent(tapped.getX() - 100, y - 100, tapped.getX() + 100, y + 100);
    return (LinearLayout) mapView.getChildAt(0);
  }

  private static String text(ViewGroup parent, int index) {
    return ((TextView) parent.getChildAt(index)).getText().toString();
  }

  @Test
  public void tapOnInfoPointOpensCalloutWithVisibleFields() throws Exception {
    start();
    // toMapPoint and the hit test divide by the view size, so a view that was never laid out would
    // give no usable positions.
    assertTrue(mapView.getWidth() > 0);
    LinearLayout callout = openCallout(1298000, 6175800);

    LinearLayout header = (LinearLayout) callout.getChildAt(0);
    assertEquals("Infopunkt", text(header, 0));
    TableLayout table = (TableLayout) callout.getChildAt(1);
    // Four visible fields are expected: Name, Beschreibung, Webseite and Hinweis. An empty value
    // still keeps its row.
    assertEquals(4, table.getChildCount());
    String[][] rows = {{"Name", "Eingang"},
        {"Beschreibung", "Start des Rundwegs durch die Wälder der Welt"},
        {"Webseite", activity.getString(R.string.link_hint)}, {"Hinweis", ""}};
    for (int i = 0; i < rows.length; i++) {
      TableRow row = (TableRow) table.getChildAt(i);
      assertArrayEquals(rows[i], new String[] {text(row, 0), text(row, 1)});
    }
    // The web row shows the link_hint text but carries the address as a URLSpan.
    Spanned link = (Spanned) ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(1)).getText();
    URLSpan[] urls = link.getSpans(0, link.length(), URLSpan.class);
    assertEquals("http://www.example.org/weltwald", urls[0].getURL());

    // The header's second child closes the callout and removes it from the map view.
    header.getChildAt(1).performClick();
    assertEquals(0, mapView.getChildCount());
  }

  @Test
  public void newTapClosesOldCalloutAndEmptyTapOpensNone() throws Exception {
    start();
    openCallout(1298000, 6175800);
    // Opening a second callout is expected to replace the first; openCallout checks that only one
    // child remains.
    LinearLayout second = openCallout(1299500, 6176300);
    TableRow name = (TableRow) ((TableLayout) second.getChildAt(1)).getChildAt(0);
    assertEquals("Mammutbaumhain", text(name, 1));

    mapView.setExtent(new Envelope(1297000, 6174000, 1297200, 6174200));
    // A tap where no info point lies closes the old callout and opens no new one.
    tap(mapView.getWidth() / 2, mapView.getHeight() / 2);
    assertEquals(0, mapView.getChildCount());
  }

  @Test
  public void gpsButtonFollowsFixesUntilPressedAgain() throws Exception {
    start();
    LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    click(R.id.gps_button);
    // While following GPS the button shows the location-off icon, which means that pressing it
    // again stops following.
    assertIcon(R.id.gps_button, R.drawable.ic_location_off);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLongitude(11.66);
    fix.setLatitude(48.42);
    shadowOf(locations).simulateLocation(fix);
    idle();
    Point position = mapView.getLocationDisplayManager().getLocation();
    // Longitude 11.66 gives x = 0.20351 rad × 6378137 m ≈ 1297985.3 in Web Mercator metres.
    // Latitude 48.42 gives y = ln(tan(45° + 24.21°)) × 6378137 ≈ 6177014.5.
    assertEquals(1297985.3, position.getX(), 0.1);
    assertEquals(6177014.5, position.getY(), 0.1);
    Envelope shown = mapView.getExtent();
    // In follow mode every fix recentres the map on the position while keeping the extent's size.
    assertEquals(position.getX(), (shown.getXMin() + shown.getXMax()) / 2, 0.01);
    assertEquals(position.getY(), (shown.getYMin() + shown.getYMax()) / 2, 0.01);

    click(R.id.gps_button);
    assertIcon(R.id.gps_button, R.drawable.ic_location_on);
    fix.setLongitude(11.67);
    shadowOf(locations).simulateLocation(fix);
    idle();
    // shown is the live extent object of the map view, so this check would see any recentre caused
    // by the new fix; after the second press there should be none.
    assertEquals(position.getX(), (shown.getXMin() + shown.getXMax()) / 2, 0.01);
  }

  @Test
  public void legendMenuShowsAndHidesPanel() throws Exception {
    start();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    View legend = activity.findViewById(R.id.scroll_view);

    // One menu item toggles the legend panel between wrap-content width and zero width.
    activity.onOptionsItemSelected(menu.findItem(R.id.menu_legend));
    assertEquals(View.VISIBLE, legend.getVisibility());
    assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, legend.getLayoutParams().width);

    activity.onOptionsItemSelected(menu.findItem(R.id.menu_legend));
    assertTrue(legend.getVisibility() != View.VISIBLE);
    assertEquals(0, legend.getLayoutParams().width);
  }

  @Test
  public void aboutMenuOpensInfoScreen() throws Exception {
    start();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onOptionsItemSelected(menu.findItem(R.id.menu_about));

    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
    // The started intent is used to build InfoActivity, so the about screen is checked as it would
    // open.
    Activity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
    assertEquals(info.getString(R.string.impressum_version_text),
        ((TextView) info.findViewById(R.id.impressum_version_text)).getText().toString());
    assertEquals(info.getString(R.string.impressum_data_text),
        ((TextView) info.findViewById(R.id.impressum_data_text)).getText().toString());
  }

  @Test
  public void legendScreenIsRegisteredAndShowsLegend() throws Exception {
    ComponentName legend = new ComponentName(app, LegendActivity.class);
    // getActivityInfo throws if the activity is missing from the manifest, so this line checks the
    // registration before the screen is built.
    assertNotNull(app.getPackageManager().getActivityInfo(legend, 0));
    Activity screen = Robolectric.buildActivity(LegendActivity.class,
        new Intent().setComponent(legend)).setup().get();
    ImageView image = (ImageView) screen.findViewById(R.id.legend_image);
    assertEquals(R.drawable.legende, shadowOf(image.getDrawable()).getCreatedFromResId());
  }
}
