// Stand-in for the Baidu trace SDK: the answers of entity requests.
package com.baidu.trace.api.entity;

public class OnEntityListener {
  public void onUpdateEntityCallback(UpdateEntityResponse response) {
  }
}
