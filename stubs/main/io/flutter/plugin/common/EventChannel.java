// Stand-in for the Flutter embedding, which no registry here serves: only the members that the
// plug-in, its example and its tests call.
package io.flutter.plugin.common;

/** The engine opens and closes a stream with the calls "listen" and "cancel" on the channel's name. */
public class EventChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    messenger.setMessageHandler(name, (call, result) -> {
      if ("listen".equals(call.method)) {
        // Repeat listen skips onCancel here. Flutter cancels the old first.
        handler.onListen(call.arguments, new EventSink() {});
      } else if ("cancel".equals(call.method)) {
        handler.onCancel(call.arguments);
      } else {
        result.notImplemented();
        return;
      }
      result.success(null);
    });
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);

    void onCancel(Object arguments);
  }

  public interface EventSink {
  }
}
