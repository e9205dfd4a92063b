package de.galberel.weltwald;

/**
 * Receives the outcome of a background job on the UI thread; CopyUtil passes the target file path
 * as result, or null if the copy failed.
 */
public interface AsyncCallback {
  void onPostExecute(Object result);
}
