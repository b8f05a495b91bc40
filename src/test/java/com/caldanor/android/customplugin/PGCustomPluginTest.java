/*
 * Drives PGCustomPlugin's bridge actions under Robolectric and checks what a page would see. Each
 * test calls an action with a JSON argument array. It then reads either the action's return value
 * or the JS callback that the plug-in hands to the webview, which PluginHost.webview queues in
 * page. Side effects are checked through Robolectric shadows: the activity's last permission
 * request and next started intent, and the lines logged under LBSTraceClient.TAG. start runs
 * before every test on a fresh instance, so each test gets its own activity, queue and plug-in.
 */
package com.caldanor.android.customplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceClient;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PGCustomPluginTest {
  /**
   * Every JS text the plug-in runs in the page, in order. A blocking queue lets callback wait for
   * an answer that may arrive from another thread.
   */
  private final BlockingQueue<String> page = new LinkedBlockingQueue<>();
  private Activity activity;
  private IWebview webview;
  private PGCustomPlugin plugin;
  private File www;

  @Before
  public void start() throws Exception {
    // setup() takes the activity through create, start and resume, so it can start intents and
    // request permissions.
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    webview = PluginHost.webview(activity, page);
    // The demo app's page folder. Tests write manifest.json into it and unzip into it, so it must
    // exist before any action runs.
    www = new File(BaseInfo.sBaseFsAppsPath, "demo/www");
    www.mkdirs();
    plugin = new PGCustomPlugin();
    // Starts the plug-in with the application context and no bundle or arguments, before any
    // action is called.
    plugin.onStart(RuntimeEnvironment.getApplication(), null, null);
  }

  /**
   * org.json accepts single-quoted strings, so tests can write arguments such as ['cb',
   * ['app.zip', '']] inside Java strings.
   */
  private JSONArray args(String json) throws Exception {
    return new JSONArray(json);
  }

  /**
   * Takes the oldest queued JS, waiting up to 10 s, and fails the test if none came. Callbacks are
   * therefore read in the order the plug-in sent them.
   */
  private String callback() throws Exception {
    String js = page.poll(10, TimeUnit.SECONDS);
    assertTrue("no callback", js != null);
    return js;
  }

  /**
   * Asks for the manifest version of appId, with an empty first argument. The action returns a JS
   * string literal whose content is JSON. Wrapping it in brackets and reading element 0 with
   * org.json undoes the quoting, and fastjson then parses the object inside.
   */
  private JSONObject versionInfo(String appId) throws Exception {
    return JSON.parseObject(new JSONArray("[" + plugin.getManifestVersionInfo(webview, args("['', '" + appId + "']")) + "]").getString(0));
  }

  /**
   * Writes app.zip into the plug-in's root folder, overwriting any earlier one. Each entry holds
   * "content of " plus its own name, so a test can tell which entry a file came from. Names go in
   * unchanged, so entries with ../ or non-ASCII characters are possible.
   */
  private File zip(String... names) throws Exception {
    File zip = new File(PGCustomPlugin.getRootPath(), "app.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      for (String name : names) {
        out.putNextEntry(new ZipEntry(name));
        out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
      }
    }
    return zip;
  }

  @Test
  public void requestsTheTenPermissions() throws Exception {
    // No callback id is given, so the answer is checked only through the request the activity
    // recorded: request code 1002 with ten permissions.
    plugin.requestPermissions4App(webview, args("[]"));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(1002, request.requestCode);
    assertEquals(10, request.requestedPermissions.length);
  }

  @Test
  public void tellsDirFileOrNothing() throws Exception {
    new File(www, "index.html").createNewFile();
    // A path relative to the apps folder and an absolute path both work. Answers are JS string
    // literals, hence the escaped quotes, and a missing or blank path gives an empty string.
    assertEquals("\"Dir\"", plugin.isFileExists(webview, args("['apps/demo/www']")));
    assertEquals("\"File\"", plugin.isFileExists(webview, args("['" + www + "/index.html']")));
    assertEquals("\"\"", plugin.isFileExists(webview, args("['apps/demo/none']")));
    assertEquals("\"\"", plugin.isFileExists(webview, args("['  ']")));
  }

  @Test
  public void readsTheVersionOfTheDefaultApp() throws Exception {
    // Version name 1.2.0 and code 120. An empty app id must pick this demo app, so this manifest
    // is the one read.
    Files.write(new File(www, "manifest.json").toPath(), "{\"version\":{\"name\":\"1.2.0\",\"code\":120}}".getBytes(StandardCharsets.UTF_8));
    JSONObject info = versionInfo("");
    assertEquals("true", info.getString("status"));
    assertEquals(120, info.getIntValue("versionCode"));
    assertEquals("1.2.0", info.getString("versionName"));
  }

  @Test
  public void answersFalseWithoutManifest() throws Exception {
    // No folder exists for the app id missing, so the status is the string false and errMsg says
    // the file does not exist.
    JSONObject info = versionInfo("missing");
    assertEquals("false", info.getString("status"));
    assertEquals("文件不存在", info.getString("errMsg"));
  }

  @Test
  public void unzipsIntoTheAppsWwwAndSkipsEntriesOutside() throws Exception {
    // Two normal entries, one that would land two folders above www, and one with a Chinese folder
    // and file name.
    zip("index.html", "js/app.js", "../../evil.txt", "图片/说明.txt");
    // Callback id cb, then the zip path relative to the plug-in's root folder as the first item of
    // the inner array, then demo as the target app.
    plugin.unzipFile(webview, args("['cb', ['app.zip', ''], 'demo']"));
    // Status 1 is JSUtil.OK, and the message is a JSON array of true and the success text.
    // keepCallback false ends the callback.
    assertEquals("bridge.callback(\"cb\", {status:1, message:[true,\"解压成功。\"], keepCallback:false});", callback());
    assertEquals("content of js/app.js", new String(Files.readAllBytes(new File(www, "js/app.js").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(www, "index.html").isFile());
    assertTrue(new File(www, "图片/说明.txt").isFile());
    assertFalse(new File(www, "../../evil.txt").exists());
  }

  @Test
  public void unzipAnswersErrorForAnEmptyOrMissingZip() throws Exception {
    // A blank zip path answers status 2 (JSUtil.ERROR) with the missing-path message. A zip that
    // is not there answers the file-not-found message. Neither call names a target app.
    plugin.unzipFile(webview, args("['cb', [' ', '']]"));
    assertTrue(callback().contains("status:2, message:[false,\"缺少压缩文件所在路径！\"]"));
    plugin.unzipFile(webview, args("['cb', ['none.zip', '']]"));
    assertTrue(callback().contains("status:2, message:[false,\"压缩文件不存在！\"]"));
  }

  @Test
  public void navigatesByBaidu() throws Exception {
    plugin.navByBaidu(webview, args("['cb', ['39.9', '116.4']]"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    // Latitude 39.9 and longitude 116.4 become destination=39.9,116.4, with empty region and
    // origin and driving mode. The callback echoes the point joined by a comma.
    assertEquals("baidumap://map/direction?region=&origin=&destination=39.9,116.4&mode=driving", started.getDataString());
    assertEquals("bridge.callback(\"cb\", {status:1, message:\"39.9,116.4\", keepCallback:false});", callback());
  }

  @Test
  public void navigatesByAMap() throws Exception {
    plugin.navByAMap(webview, args("['cb', ['39.9', '116.4']]"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    // Only the scheme prefix and the closing lat, lon and dev parameters are checked. The callback
    // joins the point with a hyphen, as 39.9-116.4.
    assertTrue(started.getDataString().startsWith("androidamap://navi?"));
    assertTrue(started.getDataString().endsWith("&lat=39.9&lon=116.4&dev=0"));
    assertTrue(callback().contains("message:\"39.9-116.4\""));
  }

  private void startTrace(String entityName) throws Exception {
    // Callback id trace, then service id 7 (above 0, as LBSTraceClient requires) and the entity
    // name under test. Later items reach the logged columns: the sixth and seventh joined by a
    // semicolon as deviceInfo, the eighth to thirteenth as userInfo, and the last as
    // yingyanCustomData.
    plugin.startYingYanService(webview, args("['trace', [7, '" + entityName + "', false, 1, 2, 'imei1', '138', 'u1', 'Li',"
      + " 'd1', 'Dept', 'c1', 'Corp', 'extra']]"));
  }

  @Test
  public void startsTracingWithTheCustomColumns() throws Exception {
    startTrace("car1");
    String js = callback();
    // The start callback reports the gather result after the full-width colon; here that result is
    // 0, from LBSTraceClient.startGather.
    assertTrue(js, js.contains("status:1, message:\" StartGather：0-"));
    // The columns appear in the log either through a logged updateEntity request or through the
    // first gathered point. LBSTraceClient logs that first point as soon as gathering starts, so
    // no timer period need pass.
    String log = ShadowLog.getLogsForTag(LBSTraceClient.TAG).toString();
    assertTrue(log, log.contains("deviceInfo=imei1;138"));
    assertTrue(log, log.contains("userInfo=u1;Li;d1;Dept;c1;Corp"));
    assertTrue(log, log.contains("yingyanCustomData=extra"));
    // Stopping cancels the gather timer, so it does not keep logging points after the test.
    plugin.stopYingYanService(webview, args("['stop']"));
  }

  @Test
  public void startTracingAnswersErrorWithoutEntityName() throws Exception {
    // LBSTraceClient rejects an empty entity name with 10002, which the plug-in reports as status
    // 2 after StartTrace.
    startTrace("");
    String js = callback();
    assertTrue(js, js.contains("status:2, message:\" StartTrace：10002-"));
  }

  @Test
  public void stopsGatheringAndTrace() throws Exception {
    startTrace("car1");
    // Drops the start callback, so the next one read is the stop answer.
    callback();
    plugin.stopYingYanService(webview, args("['stop']"));
    assertEquals("bridge.callback(\"stop\", {status:1, message:\"stop Gather and Trace\", keepCallback:false});", callback());
    String log = ShadowLog.getLogsForTag(LBSTraceClient.TAG).toString();
    // LBSTraceClient logs one line each for stopGather and stopTrace, so both must have been
    // called.
    assertTrue(log, log.contains("stopGather") && log.contains("stopTrace"));
  }
}
