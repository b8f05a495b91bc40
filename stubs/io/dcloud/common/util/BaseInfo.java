// Stand-in for the DCloud runtime's BaseInfo: where the installed apps lie, set when the app starts.
package io.dcloud.common.util;

public class BaseInfo {
  public static String sBaseFsAppsPath;
}
