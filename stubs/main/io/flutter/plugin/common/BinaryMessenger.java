// Stand-in for the Flutter embedding, which no registry here serves: only the members that the
// plug-in, its example and its tests call.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Keeps the handler that each channel registers under the channel's name. */
public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    handlers.put(channel, handler);
  }

  /**
   * The engine's side: delivers a call to the handler registered under the channel's name. A
   * channel with no handler gets no reply.
   */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler != null) {
      handler.onMethodCall(call, result);
    }
  }
}
