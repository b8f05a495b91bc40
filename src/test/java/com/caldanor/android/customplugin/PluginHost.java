/*
 * Runs a list of bridge calls against the plug-in and prints what the runtime would see for each.
 * It finds the plug-in class that dcloud_properties.xml names for the feature PGCustomPlugin,
 * starts it, and reads the calls file named by the calls property. Each line holds an action name
 * and an optional JSON argument array, and is invoked by reflection. After each call it prints the
 * return value or callback, any started activity, any new permission request, and any new trace
 * log lines. Its webview factory is also used by PGCustomPluginTest.
 */
package com.caldanor.android.customplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.baidu.trace.LBSTraceClient;

import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start: does the runtime's part for the bridge calls of a file, `mvn -q test -Dtest=PluginHost -Dcalls=FILE`. */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
  /** The webview of a page in the activity: each JS that the plug-in hands it goes to page. */
  static IWebview webview(Activity activity, BlockingQueue<String> page) {
    // Answers the three IWebview calls. The frame view and getActivity both lead to the given
    // activity, and executeScript queues the JS in page instead of running it.
    return new IWebview() {
      public IFrameView obtainFrameView() {
        // IFrameView and IApp each have one method, so these nested lambdas make
        // obtainFrameView().obtainApp().getActivity() return activity.
        return () -> () -> activity;
      }

      public Activity getActivity() {
        return activity;
      }

      public void executeScript(String js) {
        page.add(js);
      }
    };
  }

  @Test
  public void run() throws Exception {
    // The path is relative, so the run must start in the module folder, as mvn does.
    String properties = new String(Files.readAllBytes(Paths.get("src/main/assets/data/dcloud_properties.xml")), "UTF-8");
    // The class name comes from the value attribute of the feature named PGCustomPlugin, and name
    // must come before value in the tag. The file must declare that feature: find's result is not
    // checked, and without a match group(1) throws.
    Matcher feature = Pattern.compile("<feature name=\"PGCustomPlugin\" value=\"([^\"]+)\"").matcher(properties);
    feature.find();
    // The class needs a public no-argument constructor and must extend StandardFeature.
    StandardFeature plugin = (StandardFeature) Class.forName(feature.group(1)).getDeclaredConstructor().newInstance();
    plugin.onStart(RuntimeEnvironment.getApplication(), null, null);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BlockingQueue<String> page = new LinkedBlockingQueue<>();
    IWebview webview = webview(activity, page);
    // asked keeps the last request printed, because getLastRequestedPermission returns the same
    // request until a new one is made. logged counts the trace log lines printed so far.
    ShadowActivity.PermissionsRequest asked = null;
    int logged = 0;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.trim().isEmpty()) {
        continue;
      }
      // Splits at the first run of whitespace. For example, navByBaidu ['cb', ['39.9', '116.4']]
      // gives the action name and its JSON arguments, and a bare name gets an empty array.
      String[] call = line.trim().split("\\s+", 2);
      JSONArray args = new JSONArray(call.length > 1 ? call[1] : "[]");
      System.out.println("> " + line.trim());
      // Only public actions taking (IWebview, JSONArray) are found; any other name throws
      // NoSuchMethodException and ends the run.
      Method action = plugin.getClass().getMethod(call[0], IWebview.class, JSONArray.class);
      Object value = action.invoke(plugin, webview, args);
      // Actions with a return type answer synchronously. A void action answers through a callback
      // only when its first argument, the callback id, is non-empty. In that case one callback is
      // awaited for up to 10 s.
      if (action.getReturnType() != void.class) {
        System.out.println("  returned " + value);
      } else if (!args.optString(0).isEmpty()) {
        String js = page.poll(10, TimeUnit.SECONDS);
        System.out.println(js == null ? "  no callback in 10 s" : "  callback " + js);
      }
      // Each read takes one started intent off the activity's queue. An intent with no data URI is
      // shown by its action.
      Intent started = shadowOf(activity).getNextStartedActivity();
      if (started != null) {
        System.out.println("  activity started " + (started.getData() == null ? started.getAction() : started.getDataString()));
      }
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != asked) {
        asked = request;
        System.out.println("  permissions requested (" + request.requestCode + ") " + Arrays.toString(request.requestedPermissions));
      }
      // The list holds every line logged under the tag so far, including lines the gather timer
      // writes between calls, so printing resumes at logged.
      List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(LBSTraceClient.TAG);
      for (; logged < log.size(); logged++) {
        System.out.println("  trace log " + log.get(logged).msg);
      }
    }
  }
}
