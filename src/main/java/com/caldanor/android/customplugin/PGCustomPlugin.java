/*
 * Bridges a hybrid web app's JavaScript to native Android features: runtime permission requests,
 * file checks, reading an installed app's manifest version, unzipping archives, launching Baidu or
 * AMap navigation, and running a Baidu trace (Yingyan) location service. Each public method
 * receives the calling webview and a JSONArray of JavaScript arguments. Synchronous methods return
 * a value wrapped by JSUtil.wrapJsVar, while asynchronous ones take a callback id as element 0 and
 * answer through JSUtil.execCallback. Relative paths are resolved against getRootPath, and blank
 * app ids fall back to the first entry that onStart put in appIdList. The trace methods share the
 * mTrace, mTraceClient and mTraceListener fields, so a stop acts on whatever the last start
 * created.
 */
package com.caldanor.android.customplugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.trace.LBSTraceClient;
import com.baidu.trace.Trace;
import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.entity.UpdateEntityRequest;
import com.baidu.trace.api.entity.UpdateEntityResponse;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;
import com.baidu.trace.model.PushMessage;

import io.dcloud.application.DCloudApplication;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.JSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;

public class PGCustomPlugin extends StandardFeature {
  /**
   * Static, so it is shared by every instance and by the static getProPath; it is only filled by
   * onStart, and index 0 serves as the default app id, so its order follows File.list.
   */
  private static List<String> appIdList = new ArrayList<>();
  /**
   * Requested all at once by requestPermissions4App with request code 1002.
   */
  private String[] permissions = {
    Manifest.permission.READ_PHONE_STATE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_NETWORK_STATE,
    Manifest.permission.ACCESS_WIFI_STATE,
    Manifest.permission.CHANGE_WIFI_STATE,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.CAMERA
  };

  /**
   * Collects the directory names under the apps base path as app ids; each call appends and
   * nothing clears the list, so a repeated call adds the same names again.
   */
  @Override
  public void onStart(Context context, Bundle bundle, String[] strings) {
    // 收集已安装应用的目录名作为appId
    File dir = new File(BaseInfo.sBaseFsAppsPath);
    if(dir.exists()){
      for(String name : dir.list()){
        // One fixed directory name is never treated as an app id.
        if(!"cnc3ejE5".equals(name)){
          appIdList.add(name);
        }
      }
    }
  }
  //动态申请权限
  public void requestPermissions4App(IWebview webView, JSONArray jsonArray){
    IApp app = webView.obtainFrameView().obtainApp();
    // Runtime requests only apply from Android M (API 23) on; below that, this method does
    // nothing.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
      // Replaces the process VM policy with one built from an empty builder, so no VM policy
      // checks remain enabled.
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(builder.build());
      // The grant results go to the activity's own callback, not back to JavaScript.
      ActivityCompat.requestPermissions(app.getActivity(), permissions, 1002);
    }
  }
  //App沙盒根路径
  public static String getRootPath(){
    // For package p this yields <external storage>/Android/data/p/ with a trailing separator, so
    // callers append relative paths directly.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +
      "Android" + File.separator + "data" + File.separator + DCloudApplication.getInstance().getApplicationContext().getPackageName() + File.separator;
  }

  public static String getProPath(String cAppId){
    // A null or blank id falls back to appIdList.get(0), which throws if onStart found no apps;
    // e.g. getProPath("A1") gives root + "apps/A1/www/".
    String appId = (cAppId == null || "".equals(cAppId.trim())) ? appIdList.get(0) : cAppId;
    return getRootPath() + "apps" + File.separator + appId + File.separator + "www" + File.separator;
  }

  /**
   * Returns "Dir" or "File", or an empty string when the argument is blank, the path does not
   * exist, or an exception occurs; the return inside finally always yields the wrapped value.
   */
  public String isFileExists(IWebview tWebview, JSONArray tJSONArray){
    String tPath = "";
    try{
      String tStringPath = tJSONArray.optString(0);
      if(tStringPath != null && !"".equals(tStringPath.trim())) {
        tStringPath = tStringPath.trim();
        // Paths without a leading slash are taken relative to getRootPath, e.g. "apps/x" becomes
        // root + "apps/x".
        if(!tStringPath.startsWith("/")){
          tStringPath = getRootPath() + tStringPath;
        }
        File file = new File(tStringPath);
        if(file.exists()){
          tPath = file.isDirectory() ? "Dir" : "File";
        }
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      return  JSUtil.wrapJsVar(tPath);
    }
  }

  /**
   * Reads a UTF-8 text file and joins its lines with no separator, so line breaks are lost, which
   * still leaves JSON parseable; a missing file raises RuntimeException rather than IOException.
   */
  public static String ReadFile(String sFilePath)throws IOException {
    StringBuffer sb=new StringBuffer();
    File file = new File(sFilePath);
    BufferedReader reader = null;
    if (file.exists()) {
      // 打开文件
      try {
        InputStream in = new FileInputStream(file);
        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String tempString = null;
        // 读取文件，将文件内容放入到String变量中
        while ((tempString = reader.readLine()) != null) {
          sb.append(tempString);
        }
      } catch (IOException e) {
        // Rethrown so the caller sees the read failure, while the finally block still closes the
        // reader and with it the underlying stream.
        throw e;
      } finally {
        if (reader != null) {
          try {
            reader.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      throw new RuntimeException("文件不存在");
    }
    return sb.toString();
  }

  //读取app版本信息
  public String getManifestVersionInfo(IWebview webView, JSONArray jsonArray){
    // Reads manifest.json from the app's www folder under sBaseFsAppsPath and returns a JSON
    // string such as {"status":"true","versionCode":100,"versionName":"1.0.0"}; any failure,
    // including a missing file or version object, yields status "false" with errMsg.
    Map<String,Object> pInfo = new HashMap<>();
    try{
      String tAppId = jsonArray.optString(1);
      // Same blank-id fallback as getProPath; an exception from an empty list is caught and
      // reported through errMsg.
      tAppId = (tAppId == null || "".equals(tAppId.trim())) ? appIdList.get(0) : tAppId;
      String jsonContent = ReadFile(BaseInfo.sBaseFsAppsPath + File.separator + tAppId + File.separator + "www" + File.separator + "manifest.json");
      JSONObject jsonObject = (JSONObject) JSON.parse(jsonContent);
      JSONObject version = jsonObject.getJSONObject("version");
      int versionCode = version.getIntValue("code");
      String versionName = version.getString("name");

      pInfo.put("status", "true");
      pInfo.put("versionCode", versionCode);
      pInfo.put("versionName", versionName);
    }catch(Exception e){
      e.printStackTrace();
      pInfo.put("status", "false");
      pInfo.put("errMsg", e.getMessage());
    }finally{
      return JSUtil.wrapJsVar(JSON.toJSONString(pInfo));
    }
  }

  //解压zip文件
  private final int BUFF_SIZE = 10240;
  /**
   * Extracts on a new thread so the JavaScript call returns at once. Element 0 is the callback id,
   * element 1 a JSON string holding [zip path, target folder], and element 2 an app id used only
   * when the target is blank. The callback always fires from finally with [success, message].
   */
  public void unzipFile(final IWebview pWebview, final JSONArray jsonArray){
    // 默认使用的是：JRE自带的解压包
    new Thread(new Runnable() {
      @Override
      public void run() {
        ZipFile zipFile = null;
        boolean success = true;
        String errMsg = "解压成功。";
        try {
          JSONArray pathInfo = new JSONArray(jsonArray.optString(1));
          String tZipFilePath = pathInfo.optString(0);
          if(tZipFilePath == null || "".equals(tZipFilePath.trim())) {
            throw new RuntimeException("缺少压缩文件所在路径！");
          }else{
            tZipFilePath = tZipFilePath.trim();
            if(!tZipFilePath.startsWith("/")){
              tZipFilePath = getRootPath() + tZipFilePath;
            }
          }
          File zipFileObj = new File(tZipFilePath);
          if(!zipFileObj.exists()){
            throw new RuntimeException("压缩文件不存在！");
          }
          String tUzpTargetPath = pathInfo.optString(1);// 解压到的目标路径
          if(tUzpTargetPath == null || "".equals(tUzpTargetPath.trim())) {
            // A blank target with app id "A1" extracts into root + "apps/A1/www/".
            tUzpTargetPath = getProPath(jsonArray.optString(2));
          }else{
            tUzpTargetPath = tUzpTargetPath.trim();
            if(!tUzpTargetPath.startsWith("/")){
              tUzpTargetPath = getRootPath() + tUzpTargetPath;
            }
          }
          File uzpTargetPathFolder = new File(tUzpTargetPath);
          if(!uzpTargetPathFolder.exists()) {
            uzpTargetPathFolder.mkdirs();// 创建产路径
          }
          File tempFolder = new File(tUzpTargetPath + File.separator + ".zipTemp");
          if(!tempFolder.exists()) {
            tempFolder.mkdirs();// 创建零时目录
          }
          // 设置解压文件的编码格式：未标明UTF-8的条目名按GB2312解码
          zipFile = new ZipFile(zipFileObj, Charset.forName("GB2312"));// 创建zip文件实例
          Enumeration<? extends ZipEntry> e = zipFile.entries();// 得到所有的ZipEntry
          while(e.hasMoreElements()) {
            ZipEntry zipEntry = e.nextElement();
            // Directory entries are skipped because each file's parent folders are created on
            // demand below.
            if(zipEntry.isDirectory()) {
              continue;
            } else {
              // Entry names are appended to the target, so a name with ".." segments can resolve
              // elsewhere; the canonical-path check drops such entries silently without failing
              // the extraction, e.g. target /t with entry "../x" resolves to /x, which lacks the
              // "/t/" prefix.
              String zipName = tUzpTargetPath + File.separator + zipEntry.getName();
              File saveFile = new File(zipName);
              // 跳过解压后会落在目标目录之外的条目
              if(!saveFile.getCanonicalPath().startsWith(uzpTargetPathFolder.getCanonicalPath() + File.separator)) {
                continue;
              }
              if(!saveFile.exists()) {
                File parentMkdir = saveFile.getParentFile();//得到文件的上级父目录
                if(!parentMkdir.exists()) {
                  parentMkdir.mkdirs();
                }
                saveFile.createNewFile();
              }
              // 以文件输入流的形式读取zipEntry，并将读取的字节写入到文件输出流中缓存，结束时关闭流并释放资源
              try (InputStream in = zipFile.getInputStream(zipEntry);
                   OutputStream out = new FileOutputStream(saveFile)) {
                // Copies in BUFF_SIZE (10240-byte) chunks until read returns -1 at end of stream;
                // the try-with-resources closes both streams per entry.
                byte[] buff = new byte[BUFF_SIZE];
                int len = 0;
                while((len=in.read(buff)) > 0) {
                  out.write(buff, 0, len);//直接把读取的字节写入到文件输出流中
                }
              }
            }
          }
        } catch (Exception e) {
          // A failure stops at the current entry; files already written stay in place, and the
          // exception message becomes the error text sent to JavaScript.
          success = false;
          e.printStackTrace();
          errMsg = e.getMessage();
        } finally {
          // Closed before the callback so the archive is released by the time JavaScript hears the
          // result.
          if(zipFile != null){
            try {
              zipFile.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          JSONArray resultJSONArray = new JSONArray();
          resultJSONArray.put(success);
          resultJSONArray.put(errMsg);
          // The callback is not kept alive (last argument false), and its status is ERROR whenever
          // success is false.
          JSUtil.execCallback(pWebview, jsonArray.optString(0), resultJSONArray, success?JSUtil.OK:JSUtil.ERROR, false);
        }
      }
    }).start();
  }

  //百度地图导航(1-{lat,lng}百度的坐标系)
  public void navByBaidu(IWebview webview, JSONArray jsonArray){
    // Element 1 is a JSON string [lat, lng] in Baidu coordinates; ["39.9","116.4"] gives
    // destination "39.9,116.4", which the success callback also returns, while origin and region
    // stay empty in the URI.
    String callBackId = jsonArray.optString(0);
    String destination = null;
    try{
      JSONArray latLng = new JSONArray(jsonArray.optString(1));
      destination = latLng.getString(0) + "," + latLng.getString(1);

      Intent intent = new Intent();
      intent.setData(Uri.parse("baidumap://map/direction?region=&origin=&destination=" + destination + "&mode=driving"));
      // If no app handles the scheme, startActivity throws ActivityNotFoundException, which is
      // caught below and reported as an error callback.
      webview.getActivity().startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
      JSUtil.execCallback(webview, callBackId, e.getMessage(), JSUtil.ERROR, false);
      // Returning here keeps the success callback from following the error one.
      return;
    }
    JSUtil.execCallback(webview, callBackId, destination, JSUtil.OK, false);
  }
  //高德地图导航(1-{lat,lng}高德的坐标系)
  public void navByAMap(IWebview webview, JSONArray jsonArray){
    String callBackId = jsonArray.optString(0);
    String coordinate = null;
    try{
      JSONArray latLng = new JSONArray(jsonArray.optString(1));
      String lat = latLng.getString(0);
      String lon = latLng.getString(1);
      // Unlike navByBaidu, the returned value joins with a dash, e.g. "39.9-116.4".
      coordinate = lat + "-" + lon;

      // Intent.getIntent parses the URI string into an intent; a malformed string throws into the
      // catch below.
      Intent intent = Intent.getIntent("androidamap://navi?sourceApplication=" + "公司的名称（随意写）" + "&poiname=" + "我的目的地" + "&lat=" +lat +"&lon=" + lon+ "&dev=0");
      webview.getActivity().startActivity(intent);
    }catch(Exception e){
      e.printStackTrace();
      JSUtil.execCallback(webview, callBackId, e.getMessage(), JSUtil.ERROR, false);
      return;
    }
    JSUtil.execCallback(webview, callBackId, coordinate, JSUtil.OK, false);
  }
  /**
   * Shared by start and stop calls; each start replaces all of them, and the listener reads
   * mTraceClient when the trace starts.
   */
  Trace mTrace = null;
  OnTraceListener mTraceListener = null;
  LBSTraceClient mTraceClient = null;
  /**
   * Holds the latest stage message, e.g. " StartGather：0-ok", as built by the listener callbacks.
   */
  String mTraceReturnString = "";

  //开启鹰眼轨迹
  public void startYingYanService(final IWebview pWebview, JSONArray jsonArray){
    // An earlier client is stopped first so a repeated start replaces the previous session rather
    // than running beside it.
    if (mTraceClient != null) {
      mTraceClient.stopGather(mTraceListener);
      mTraceClient.stopTrace(mTrace, mTraceListener);
    }
    final String CallBackID = jsonArray.optString(0);//页面的回调ID
    // Element 1 must be a real array; if it is missing, optJSONArray returns null and the next
    // line throws.
    JSONArray options = jsonArray.optJSONArray(1);

    // Option indices: 0 service id, 1 entity name, 2 object-storage flag, 3 gather and 4 pack
    // interval, 5–13 device, user, organisation and custom fields sent as track attributes.
    final long serviceId = options.optLong(0);
    final String entityName = options.optString(1);
    boolean isNeedObjectStorage = options.optBoolean(2);
    int gatherInterval = options.optInt(3);
    int packInterval = options.optInt(4);
    final String imei = options.optString(5);
    final String phoneNum = options.optString(6);
    final String userId = options.optString(7);
    final String userName = options.optString(8);
    final String departmentOrganId = options.optString(9);
    final String departmentOrganName = options.optString(10);
    final String corpOrganId = options.optString(11);
    final String corporationOrganName = options.optString(12);
    final String yingyanCustomData = options.optString(13);
    this.mTraceReturnString = "init success";

    this.mTrace = new Trace(serviceId, entityName, isNeedObjectStorage);
    this.mTraceClient = new LBSTraceClient(this.getDPluginContext());
    this.mTraceClient.setInterval(gatherInterval, packInterval);
    // Both variants build the same columns: deviceInfo is "imei;phone" and userInfo joins six
    // fields with semicolons, e.g. "u1;Ann;d1;Sales;c1;Corp".
    this.mTraceClient.setOnCustomAttributeListener(new OnCustomAttributeListener() {
      @Override
      public Map<String, String> onTrackAttributeCallback() {
        Map<String, String> columnMap = new HashMap<String, String>();
        columnMap.put("deviceInfo", imei + ";" + phoneNum);
        columnMap.put("userInfo", userId + ";" + userName + ";" + departmentOrganId + ";" + departmentOrganName + ";" + corpOrganId + ";" + corporationOrganName);
        columnMap.put("yingyanCustomData", yingyanCustomData);
        return columnMap;
      }

      @Override
      public Map<String, String> onTrackAttributeCallback(long timeout) {
        Map<String, String> columnMap = new HashMap<String, String>();
        columnMap.put("deviceInfo", imei + ";" + phoneNum);
        columnMap.put("userInfo", userId + ";" + userName + ";" + departmentOrganId + ";" + departmentOrganName + ";" + corpOrganId + ";" + corporationOrganName);
        columnMap.put("yingyanCustomData", yingyanCustomData);
        UpdateEntityRequest request = new UpdateEntityRequest();
        request.setServiceId(serviceId);//轨迹服务编码
        request.setEntityName(entityName);//设备标识
        request.setEntityDesc("");
        request.setColumns(columnMap);//请求参数

        mTraceClient.updateEntity(request, new OnEntityListener() {
          // 更新实体回调
          @Override
          public void onUpdateEntityCallback(UpdateEntityResponse response) {
            super.onUpdateEntityCallback(response);
          }
        });
        return columnMap;
      }
    });

    // The success path runs bind, then start trace, then start gather; only onStartGatherCallback
    // reports OK, and a nonzero status at any stage reports an error callback with that stage's
    // message.
    this.mTraceListener = new OnTraceListener() {
      @Override
      public void onBindServiceCallback(int status, String message) {
        mTraceReturnString = " BindService：" + status + "-" + message;
        if(status != 0){
          JSUtil.execCallback(pWebview, CallBackID, mTraceReturnString, JSUtil.ERROR, false);
        }
      }

      @Override
      public void onInitBOSCallback(int i, String s) {

      }

      @Override
      public void onPushCallback(byte b, PushMessage pushMessage) {

      }

      @Override
      public void onStartTraceCallback(int status, String message) {
        mTraceReturnString = " StartTrace：" + status + "-" + message;
        if(status != 0){
          JSUtil.execCallback(pWebview, CallBackID, mTraceReturnString, JSUtil.ERROR, false);
        }else{
          // Gathering starts only after the trace service confirms status 0.
          mTraceClient.startGather(mTraceListener);
        }
      }

      @Override
      public void onStartGatherCallback(int status, String message) {
        mTraceReturnString = " StartGather：" + status + "-" + message;
        if (status != 0) {
          JSUtil.execCallback(pWebview, CallBackID, mTraceReturnString, JSUtil.ERROR, false);
        }else{
          JSUtil.execCallback(pWebview, CallBackID, mTraceReturnString, JSUtil.OK, false);
        }
      }

      @Override
      public void onStopTraceCallback(int i, String s) {

      }

      @Override
      public void onStopGatherCallback(int i, String s) {

      }
    };

    // startTrace runs on its own thread; an exception it throws directly is reported as "init
    // fail", while later outcomes arrive through mTraceListener.
    new Thread(){
      public void run() {
        try {
          mTraceClient.startTrace(mTrace, mTraceListener);
        } catch (Exception e) {
          mTraceReturnString = "init fail：" + e.getMessage();
          JSUtil.execCallback(pWebview, CallBackID, mTraceReturnString, JSUtil.ERROR, false);
        }
      };
    }.start();
  }

  //停止鹰眼轨迹
  public void stopYingYanService(IWebview webview, JSONArray jsonArray){
    // Always answers OK with this message, even when no trace was ever started.
    this.mTraceReturnString = "stop Gather and Trace";
    String tCallbackId = jsonArray.optString(0);
    if (this.mTraceClient != null) {
      // Gather is stopped before trace, the reverse of the start order.
      this.mTraceClient.stopGather(this.mTraceListener);
      this.mTraceClient.stopTrace(this.mTrace, this.mTraceListener);
    }
    JSUtil.execCallback(webview, tCallbackId, mTraceReturnString, JSUtil.OK, false);
  }
}
