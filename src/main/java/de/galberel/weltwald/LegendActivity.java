/*
 * Shows the legend screen layout as this activity's whole content, with no further logic.
 */
package de.galberel.weltwald;

import android.app.Activity;
import android.os.Bundle;

public class LegendActivity extends Activity {
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.legend_screen);
  }
}
