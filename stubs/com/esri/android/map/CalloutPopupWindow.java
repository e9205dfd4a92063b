// Stand-in for the offline map SDK's callout (no registry serves the SDK): it shows its content
// view inside the map view at a map point's screen position.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.esri.core.geometry.Point;

public class CalloutPopupWindow {

  private final View content;

  public CalloutPopupWindow(View content) {
    this.content = content;
  }

  public void showCallout(MapView mapView, Point point, int offsetX, int offsetY) {
    float[] screen = mapView.toScreen(point);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.leftMargin = (int) screen[0] + offsetX;
    params.topMargin = (int) screen[1] + offsetY;
    mapView.addView(content, params);
  }

  public void hide() {
    if (content.getParent() != null) {
      ((ViewGroup) content.getParent()).removeView(content);
    }
  }

  public boolean isShowing() {
    return content.getParent() != null;
  }
}
