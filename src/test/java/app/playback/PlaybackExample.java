/*
 * Drives the plug-in end to end with no assertions. It attaches the plug-in to the engine binding
 * and an activity and writes a media file under the cache's media folder. It then sends a start, a
 * position update and a stop, printing each call, its reply and whether the window keeps the
 * screen on.
 */
package app.playback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: plays the Flutter engine's part, attaching the plug-in and an activity and sending the calls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackExample {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private Activity activity;

  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    PlaybackPlugin plugin = new PlaybackPlugin();
    plugin.onAttachedToEngine(new FlutterPluginBinding(context, messenger));
    plugin.onAttachedToActivity(() -> activity);

    File media = new File(context.getCacheDir(), "media/track.mp3");
    media.getParentFile().mkdirs();
    // The start call passes this file's name, and the player reports ready only when the file
    // exists.
    Files.write(media.toPath(), new byte[1024]);

    // Timestamps travel as milliseconds in a double, so the later division is in floating point.
    double started = System.currentTimeMillis();
    send("startPlayback", Map.of("file", "track.mp3", "position", 2.0, "timestamp", started));
    shadowOf(Looper.getMainLooper()).idle();
    double now = System.currentTimeMillis();
    // Reports a position 50 ms ahead of where a start at 2.0 s should be by now, e.g. 2.0 + 0.3 +
    // 0.05 = 2.35 s after 300 ms.
    send("positionUpdate", Map.of("position", 2.0 + (now - started) / 1000 + 0.05, "timestamp", now));
    send("stopPlayback", null);
  }

  private void send(String method, Object arguments) {
    System.out.println("> " + method + " " + arguments);
    // The messenger calls the handler synchronously, so the reply prints before the screen flag; a
    // channel with no handler prints no reply.
    messenger.send("io.pulsemesh.app/playback", new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) {
        System.out.println("< success " + result);
      }

      public void error(String errorCode, String errorMessage, Object errorDetails) {
        System.out.println("< error " + errorCode + ": " + errorMessage);
      }

      public void notImplemented() {
        System.out.println("< not implemented");
      }
    });
    boolean screenOn = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    System.out.println("  window keeps the screen on: " + screenOn);
  }
}
