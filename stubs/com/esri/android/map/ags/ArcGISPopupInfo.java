/*
 * Stand-in for the offline map SDK's popup definition reader (no registry serves the SDK). It reads
 * {"title": "...", "fieldInfos": [{"fieldName": "...", "label": "...", "visible": true}, ...]};
 * a field without "visible" is shown.
 */
package com.esri.android.map.ags;

import com.esri.core.map.popup.PopupFieldInfo;
import com.esri.core.map.popup.PopupInfo;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ArcGISPopupInfo {

  public static PopupInfo fromJson(JsonParser parser) throws IOException {
    String title = null;
    Map<String, PopupFieldInfo> fieldInfos = new LinkedHashMap<String, PopupFieldInfo>();
    parser.nextToken();
    while (parser.nextToken() == JsonToken.FIELD_NAME) {
      String key = parser.getCurrentName();
      parser.nextToken();
      if (key.equals("title")) {
        title = parser.getText();
      } else if (key.equals("fieldInfos")) {
        while (parser.nextToken() == JsonToken.START_OBJECT) {
          String fieldName = null;
          String label = null;
          boolean visible = true;
          while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String member = parser.getCurrentName();
            parser.nextToken();
            if (member.equals("fieldName")) {
              fieldName = parser.getText();
            } else if (member.equals("label")) {
              label = parser.getText();
            } else if (member.equals("visible")) {
              visible = parser.getBooleanValue();
            } else {
              parser.skipChildren();
            }
          }
          fieldInfos.put(fieldName, new PopupFieldInfo(label, visible));
        }
      } else {
        parser.skipChildren();
      }
    }
    return new PopupInfo(title, fieldInfos);
  }
}
