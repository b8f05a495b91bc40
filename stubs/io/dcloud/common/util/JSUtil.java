// Stand-in for the DCloud runtime's JSUtil: builds the JS text that answers a page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSUtil {
  public static final int OK = 1;
  public static final int ERROR = 2;

  // the value as a JS string literal
  public static String wrapJsVar(String value) {
    return JSONObject.quote(value);
  }

  public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
    callback(webview, callbackId, wrapJsVar(message), status, keepCallback);
  }

  public static void execCallback(IWebview webview, String callbackId, JSONArray message, int status, boolean keepCallback) {
    callback(webview, callbackId, message.toString(), status, keepCallback);
  }

  private static void callback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
    webview.executeScript("bridge.callback(" + JSONObject.quote(callbackId) + ", {status:" + status + ", message:" + message
      + ", keepCallback:" + keepCallback + "});");
  }
}
