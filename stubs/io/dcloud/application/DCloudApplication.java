// Stand-in for the DCloud runtime's application class (the runtime is a host program that can't be had here).
package io.dcloud.application;

import android.app.Application;
import android.os.Environment;

import io.dcloud.common.util.BaseInfo;

import java.io.File;

public class DCloudApplication extends Application {
  private static DCloudApplication instance;

  public static DCloudApplication getInstance() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    // the runtime keeps its apps under the app's own folder on external storage
    BaseInfo.sBaseFsAppsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android"
      + File.separator + "data" + File.separator + getPackageName() + File.separator + "apps" + File.separator;
  }
}
