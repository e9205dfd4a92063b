// Stand-in for the offline map SDK's popup field definition (no registry serves the SDK).
package com.esri.core.map.popup;

public class PopupFieldInfo {

  private final String label;
  private final boolean visible;

  public PopupFieldInfo(String label, boolean visible) {
    this.label = label;
    this.visible = visible;
  }

  public String getLabel() {
    return label;
  }

  public boolean isVisible() {
    return visible;
  }
}
