package de.galberel.weltwald;

/**
 * One row of the info-point callout: a field's label and the selected feature's value for it.
 */
public class Attribute {

  private String fieldName;
  private String label;
  private Object value;

  public Attribute(String fieldName, String label, Object value) {
    this.fieldName = fieldName;
    this.label = label;
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  public Object getValue() {
    return value;
  }
}
