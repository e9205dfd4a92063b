// Stand-in for the offline map SDK's callback type (no registry serves the SDK).
package com.esri.core.map;

public interface CallbackListener<T> {

  void onCallback(T result);

  void onError(Throwable e);
}
