// Stand-in for the DCloud runtime's base class of a plug-in (a feature that pages call by name).
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

import io.dcloud.application.DCloudApplication;

public class StandardFeature {
  // called by the runtime when the app starts
  public void onStart(Context context, Bundle bundle, String[] args) {
  }

  public Context getDPluginContext() {
    return DCloudApplication.getInstance();
  }
}
