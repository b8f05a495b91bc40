// Stand-in for the Baidu trace SDK: a request to update an entity's description and custom columns.
package com.baidu.trace.api.entity;

import java.util.Map;

public class UpdateEntityRequest {
  private long serviceId;
  private String entityName;
  private String entityDesc;
  private Map<String, String> columns;

  public void setServiceId(long serviceId) {
    this.serviceId = serviceId;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public void setEntityDesc(String entityDesc) {
    this.entityDesc = entityDesc;
  }

  public void setColumns(Map<String, String> columns) {
    this.columns = columns;
  }

  @Override
  public String toString() {
    return "service " + serviceId + " entity " + entityName + " desc '" + entityDesc + "' columns " + columns;
  }
}
