// Stand-in for the offline map SDK's tap listener (no registry serves the SDK).
package com.esri.android.map.event;

public interface OnSingleTapListener {

  void onSingleTap(float x, float y);
}
