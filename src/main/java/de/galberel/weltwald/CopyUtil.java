/*
 * Copies an input stream to a file path on a background thread while a modal progress dialog is
 * shown, then reports the outcome to an AsyncCallback on the UI thread. copyFile stores the stream
 * and path in fields that the inner task reads when it runs. The task closes the stream when done
 * and clears the path on failure, so the callback receives either the path or null.
 */
package de.galberel.weltwald;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CopyUtil {

  private static final String TAG = "Weltwald";

  private Context context;
  private String targetFilePath;
  private AsyncCallback callback;
  /**
   * Set by copyFile, then read, closed and cleared by the task, which runs after copyFile has
   * returned.
   */
  private InputStream inputStream;

  /**
   * Shows a blocking progress dialog while the copy runs off the UI thread, then hands the target
   * path to the callback, or null if the copy failed.
   */
  private class CopyTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      String title = (String)context.getResources().getText(R.string.copy_files_title);
      String message = (String)context.getResources().getText(R.string.copy_files_message);
      // The dialog is kept in a field so onPostExecute can dismiss it once the copy ends.
      dialog = ProgressDialog.show(context, title, message);
    }

    @Override
    protected Void doInBackground(Void... params) {
      FileOutputStream outputStream = null;

      try {
        Log.i(TAG, "Copy start");

        long start = System.currentTimeMillis();

        outputStream = new FileOutputStream(targetFilePath);        

        // Copies in chunks of up to 1024 bytes; each pass writes only the bytes actually read.
        byte[] buffer = new byte[1024];
        while(true) {
          int length = inputStream.read(buffer);    
          // read returns -1 only at end of stream, which ends the loop after flushing and logging
          // the elapsed time.
          if(length == -1) {
            outputStream.flush();
            long end = System.currentTimeMillis();
            long time = end - start;
            Log.i(TAG, "Copy time: " + time);
            break;
          }
          outputStream.write(buffer, 0, length);
        }

        Log.i(TAG, "Copy finished");
      }
      catch (Exception e) {
        Log.e(TAG, e.getMessage());
        // A failed copy leaves no partial file and hands no path to the callback.
        new File(targetFilePath).delete();
        targetFilePath = null;
      }      
      finally {        
        if (inputStream != null) {
          try {
            inputStream.close();
            inputStream = null;
          }
          catch (IOException e) {
            Log.e(TAG, e.getMessage());
          }
        }
        if (outputStream != null) {
          try {
            outputStream.close();
          }
          catch (IOException e) {
            Log.e(TAG, e.getMessage());
          }
        }
      }

      // The outcome travels in targetFilePath rather than the task's result, which is always null.
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {      
      if (dialog.isShowing()) {
        dialog.dismiss();       
      }      
      
      // Runs on the UI thread after the dialog is gone; targetFilePath is null here if the copy
      // threw.
      callback.onPostExecute(targetFilePath);
    }
  }

  public CopyUtil(Context context, AsyncCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  public void copyFile(InputStream inputStream, String targetFilePath) {
    this.inputStream = inputStream;
    this.targetFilePath = targetFilePath; 
    CopyTask copyFileTask = new CopyTask();
    copyFileTask.execute();
  }
}
