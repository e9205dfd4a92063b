// Stand-in for the offline map SDK's status listener (no registry serves the SDK).
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {

  enum STATUS {
    INITIALIZED
  }

  void onStatusChanged(Object source, STATUS status);
}
