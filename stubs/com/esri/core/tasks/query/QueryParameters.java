// Stand-in for the offline map SDK's query parameters (no registry serves the SDK).
package com.esri.core.tasks.query;

public class QueryParameters {

  private String where;
  private String[] outFields;
  private boolean returnGeometry = true;

  /** An SQL condition on the layer table's columns; none selects every feature. */
  public void setWhere(String where) {
    this.where = where;
  }

  public String getWhere() {
    return where;
  }

  /** The attributes the features carry; none means all of them. */
  public void setOutFields(String[] outFields) {
    this.outFields = outFields;
  }

  public String[] getOutFields() {
    return outFields;
  }

  public void setReturnGeometry(boolean returnGeometry) {
    this.returnGeometry = returnGeometry;
  }

  public boolean isReturnGeometry() {
    return returnGeometry;
  }
}
