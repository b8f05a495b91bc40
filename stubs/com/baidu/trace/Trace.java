// Stand-in for the Baidu trace SDK (served by no registry): a trace of one entity in one trace service.
package com.baidu.trace;

public class Trace {
  final long serviceId;
  final String entityName;

  /**
   * isNeedObjectStorage is dropped here, unlike the SDK, which uses it to turn on object storage.
   */
  public Trace(long serviceId, String entityName, boolean isNeedObjectStorage) {
    this.serviceId = serviceId;
    this.entityName = entityName;
  }
}
