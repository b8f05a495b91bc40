// Stand-in for the Baidu trace SDK: the answer to an UpdateEntityRequest.
package com.baidu.trace.api.entity;

public class UpdateEntityResponse {
}
