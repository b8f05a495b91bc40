// Stand-in for the Baidu trace SDK's client and its cloud service (served by no registry, reached over the network):
// it starts a trace, gathers points on a timer and writes what would go to the cloud to android.util.Log.
package com.baidu.trace;

import android.content.Context;
import android.util.Log;

import com.baidu.trace.api.entity.OnEntityListener;
import com.baidu.trace.api.entity.UpdateEntityRequest;
import com.baidu.trace.api.entity.UpdateEntityResponse;
import com.baidu.trace.model.OnCustomAttributeListener;
import com.baidu.trace.model.OnTraceListener;

import java.util.Timer;
import java.util.TimerTask;

public class LBSTraceClient {
  public static final String TAG = "LBSTraceClient";
  private int gatherInterval = 5;
  private OnCustomAttributeListener attributeListener;
  private Trace trace;
  private Timer timer;

  public LBSTraceClient(Context context) {
  }

  /**
   * packInterval is ignored in this stub, unlike the SDK, which packs gathered points for upload
   * at that interval.
   */
  public void setInterval(int gatherInterval, int packInterval) {
    this.gatherInterval = gatherInterval;
  }

  public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
    this.attributeListener = listener;
  }

  public void startTrace(Trace trace, OnTraceListener listener) {
    listener.onBindServiceCallback(0, "success");
    if (trace.serviceId <= 0) {
      listener.onStartTraceCallback(10001, "serviceId must be above 0");
    } else if (trace.entityName == null || trace.entityName.isEmpty()) {
      listener.onStartTraceCallback(10002, "entityName is empty");
    } else {
      this.trace = trace;
      Log.i(TAG, "startTrace service " + trace.serviceId + " entity " + trace.entityName);
      listener.onStartTraceCallback(0, "success");
    }
  }

  public synchronized void startGather(OnTraceListener listener) {
    if (trace == null) {
      listener.onStartGatherCallback(10003, "trace not started");
      return;
    }
    cancelTimer();
    final String entityName = trace.entityName;
    TimerTask gather = new TimerTask() {
      @Override
      public void run() {
        long locTime = System.currentTimeMillis() / 1000;
        Log.i(TAG, "point " + entityName + " at " + locTime + " columns "
          + (attributeListener == null ? null : attributeListener.onTrackAttributeCallback(locTime)));
      }
    };
    gather.run();
    timer = new Timer(true);
    long period = Math.max(1, gatherInterval) * 1000L;
    timer.schedule(gather, period, period);
    listener.onStartGatherCallback(0, "success");
  }

  public void updateEntity(UpdateEntityRequest request, OnEntityListener listener) {
    Log.i(TAG, "updateEntity " + request);
    listener.onUpdateEntityCallback(new UpdateEntityResponse());
  }

  private synchronized void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  public void stopGather(OnTraceListener listener) {
    cancelTimer();
    Log.i(TAG, "stopGather");
    listener.onStopGatherCallback(0, "success");
  }

  public void stopTrace(Trace trace, OnTraceListener listener) {
    cancelTimer();
    this.trace = null;
    Log.i(TAG, "stopTrace");
    listener.onStopTraceCallback(0, "success");
  }
}
