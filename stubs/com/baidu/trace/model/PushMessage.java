// Stand-in for the Baidu trace SDK: a message the trace service pushes (none is pushed here).
package com.baidu.trace.model;

public class PushMessage {
}
