// Stand-in for the offline map SDK's popup definition (no registry serves the SDK).
package com.esri.core.map.popup;

import java.util.Map;

public class PopupInfo {

  private final String title;
  private final Map<String, PopupFieldInfo> fieldInfos;

  public PopupInfo(String title, Map<String, PopupFieldInfo> fieldInfos) {
    this.title = title;
    this.fieldInfos = fieldInfos;
  }

  public String getTitle() {
    return title;
  }

  /** Field name to field info, in the order the definition lists the fields. */
  public Map<String, PopupFieldInfo> getFieldInfos() {
    return fieldInfos;
  }
}
