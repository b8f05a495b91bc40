// Stand-in for the DCloud runtime's webview of a page, which the runtime hands to each action.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {
  IFrameView obtainFrameView();

  Activity getActivity();

  // runs JS in the page: how a callback reaches it
  void executeScript(String js);
}
