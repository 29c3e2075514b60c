/*
 * Drives the plug-in through the messenger the way the engine does, and checks its replies, its
 * window flag and private state read by reflection. Before each test, a 16-byte media file is
 * written and the plug-in is attached to the engine and an activity. The player posts its prepare
 * to the main looper, so a start completes only when ready idles that looper, and updates sent
 * earlier are not recorded. The tests cover argument checks, the pause after a start, restarts on
 * large drift, rate rows from recent drift, stop, unknown methods and the status stream.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackPluginTest {
  /**
   * Method channel; the status stream uses the same name with the suffix _status.
   */
  private static final String CHANNEL = "io.pulsemesh.app/playback";

  private final BinaryMessenger messenger = new BinaryMessenger();
  private final PlaybackPlugin plugin = new PlaybackPlugin();
  private Activity activity;

  @Before
  public void attach() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    File media = new File(context.getCacheDir(), "media/track.mp3");
    media.getParentFile().mkdirs();
    Files.write(media.toPath(), new byte[16]);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    plugin.onAttachedToEngine(new FlutterPluginBinding(context, messenger));
    plugin.onAttachedToActivity(() -> activity);
  }

  /** Sends a call the way the engine does; the reply, or null when there is none. */
  private String send(String channel, String method, Object arguments) {
    // Stays null when no handler is registered for the channel, since the messenger then never
    // calls the Result.
    String[] reply = new String[1];
    messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) {
        reply[0] = "success";
      }

      public void error(String errorCode, String errorMessage, Object errorDetails) {
        reply[0] = errorCode;
      }

      public void notImplemented() {
        reply[0] = "notImplemented";
      }
    });
    return reply[0];
  }

  private static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> map = new HashMap<>();
    // Reads keys and values in pairs; an odd count throws on the missing value, and a non-string
    // key throws on the cast.
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private String start(String file, double position, double timestamp) {
    return send(CHANNEL, "startPlayback", args("file", file, "position", position, "timestamp", timestamp));
  }

  /** Sends the engine's own position plus the drift, stamped now. */
  private String update(double drift) throws Exception {
    // A positive drift puts the sent position ahead of the engine's own by that many seconds.
    return send(CHANNEL, "positionUpdate",
        args("position", engine().getCurrentPosition() + drift, "timestamp", (double) System.currentTimeMillis()));
  }

  private static void ready() {
    // Runs the posted prepare, which reports ready for an existing file and idle otherwise.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private PlaybackEngine engine() throws Exception {
    // Reads the private field by reflection, so renaming that field breaks these tests.
    return (PlaybackEngine) field("player").get(plugin);
  }

  private Field field(String name) throws Exception {
    Field field = PlaybackPlugin.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static boolean screenOn(Activity activity) {
    return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  /** How fast the engine's position moves against the wall clock. */
  private double measuredRate() throws Exception {
    double position = engine().getCurrentPosition();
    long clock = System.currentTimeMillis();
    Thread.sleep(500);
    // Position gained per wall-clock second over 500 ms; at rate 1.255 the position moves about
    // 0.63 s.
    return (engine().getCurrentPosition() - position) * 1000 / (System.currentTimeMillis() - clock);
  }

  @Test
  public void attachRegistersBothChannels() {
    // Stop answers success even with nothing playing, and listen shows that the status channel is
    // registered too.
    assertEquals("success", send(CHANNEL, "stopPlayback", null));
    assertEquals("success", send("io.pulsemesh.app/playback_status", "listen", null));
  }

  @Test
  public void activityIsKeptFromAttachToDetach() {
    start("track.mp3", 2.0, System.currentTimeMillis());
    assertTrue(screenOn(activity));
    // After detaching, a stop leaves the old window's flag set; the same holds after the full
    // detach below.
    plugin.onDetachedFromActivityForConfigChanges();
    send(CHANNEL, "stopPlayback", null);
    assertTrue(screenOn(activity));

    Activity second = Robolectric.buildActivity(Activity.class).setup().get();
    plugin.onReattachedToActivityForConfigChanges(() -> second);
    start("track.mp3", 2.0, System.currentTimeMillis());
    assertTrue(screenOn(second));
    plugin.onDetachedFromActivity();
    send(CHANNEL, "stopPlayback", null);
    assertTrue(screenOn(second));
  }

  @Test
  public void startPlaysFromPositionPlusElapsedAndCompletesWhenReady() throws Exception {
    long before = System.currentTimeMillis();
    // Stamped a second ago, so playback should land near 3.0 s.
    assertEquals("success", start("track.mp3", 2.0, before - 1000));
    assertTrue(screenOn(activity));
    // Accepted but not recorded while the start is pending.
    assertEquals("success", update(0.01));
    assertTrue("updates are paused until the start completes", PlaybackPlugin.getDiffHistory(plugin).isEmpty());

    ready();
    // 3.0 s less the latency twice (start offset and reported position) plus 10 ms.
    double position = engine().getCurrentPosition();
    long after = System.currentTimeMillis();
    assertTrue(position + " from 2.0 s a second ago", position >= 2.976 && position <= 2.98 + (after - before) / 1000.0);
    assertEquals("success", update(0.01));
    assertEquals(1, PlaybackPlugin.getDiffHistory(plugin).size());

    // A new start keeps the old history until it is ready.
    start("track.mp3", 2.0, System.currentTimeMillis());
    assertEquals(1, PlaybackPlugin.getDiffHistory(plugin).size());
    ready();
    assertTrue("the new start clears the history", PlaybackPlugin.getDiffHistory(plugin).isEmpty());
  }

  @Test
  public void startRejectsMissingOrMalformedArguments() {
    double now = System.currentTimeMillis();
    // Each of the first three calls lacks one of file, position and timestamp; the last passes a
    // string instead of a map.
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "startPlayback", args("position", 2.0, "timestamp", now)));
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "startPlayback", args("file", "track.mp3", "timestamp", now)));
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "startPlayback", args("file", "track.mp3", "position", 2.0)));
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "startPlayback", "track.mp3"));
  }

  @Test
  public void pausedUpdatesResumeAfterThreeSeconds() throws Exception {
    // No such file, so the player reports idle and the start never completes.
    start("missing.mp3", 2.0, System.currentTimeMillis());
    ready();
    assertEquals("success", update(0.01));
    assertTrue("never ready, so still paused", PlaybackPlugin.getDiffHistory(plugin).isEmpty());
    // Moves the start 3001 ms into the past, beyond the 3-second pause.
    field("lastStartTime").setLong(plugin, System.currentTimeMillis() - 3001);
    assertEquals("success", update(0.01));
    assertEquals(1, PlaybackPlugin.getDiffHistory(plugin).size());
  }

  @Test
  public void updateWithoutEngineStartsPlayback() throws Exception {
    // With a file and no running start, an update starts playback itself and sets the screen flag.
    assertEquals("success", send(CHANNEL, "positionUpdate",
        args("file", "track.mp3", "position", 2.0, "timestamp", (double) System.currentTimeMillis())));
    assertNotNull(engine());
    assertTrue(screenOn(activity));
  }

  @Test
  public void driftOverThreeSecondsRestarts() throws Exception {
    start("track.mp3", 2.0, System.currentTimeMillis());
    ready();
    PlaybackEngine first = engine();
    // 2.9 s of drift keeps the engine; 3.5 s replaces it.
    assertEquals("success", send(CHANNEL, "positionUpdate", args("file", "track.mp3",
        "position", first.getCurrentPosition() + 2.9, "timestamp", (double) System.currentTimeMillis())));
    assertSame(first, engine());
    assertEquals("success", send(CHANNEL, "positionUpdate", args("file", "track.mp3",
        "position", first.getCurrentPosition() + 3.5, "timestamp", (double) System.currentTimeMillis())));
    assertNotSame(first, engine());
    // 0 − 0.016 + 0.010 = −0.006, the reading of an engine that is not playing.
    assertEquals("the old engine is stopped", -0.006, first.getCurrentPosition(), 1e-9);
  }

  @Test
  public void rateFollowsGainRowOnAverageOfLastThreeDrifts() throws Exception {
    start("track.mp3", 2.0, System.currentTimeMillis());
    ready();
    Field row = field("lastIndex");
    update(0.02);
    // 20 ms is under 30 ms: row 0, kp 0.005, rate 1.0001.
    assertEquals(0, row.getInt(plugin));
    // The 0.06 tolerance absorbs sleep and scheduling jitter, so 1.0001 cannot be told apart from
    // 1.0 here.
    assertEquals(1.0, measuredRate(), 0.06);
    update(1.0);
    // The average of 0.02 and 1.0 is 0.51 s: row 1, kp 0.5, rate 1.255.
    assertEquals(1, row.getInt(plugin));
    assertEquals(1.255, measuredRate(), 0.06);
    // Three more small drifts push the 1.0 out of the last three.
    update(0.02);
    update(0.02);
    update(0.02);
    // Only the last three, 0.02 each, count: back to row 0.
    assertEquals(0, row.getInt(plugin));
    assertEquals(1.0, measuredRate(), 0.06);
  }

  @Test
  public void updateRejectsMissingOrMalformedArguments() {
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "positionUpdate", args("position", 2.0)));
    // The first call has no timestamp; the second passes a number instead of a map.
    assertEquals("INVALID_ARGUMENTS", send(CHANNEL, "positionUpdate", 2.0));
  }

  @Test
  public void stopClearsScreenFlagAndRewinds() throws Exception {
    start("track.mp3", 2.0, System.currentTimeMillis());
    ready();
    assertEquals("success", send(CHANNEL, "stopPlayback", null));
    assertFalse(screenOn(activity));
    // Stop rewinds the engine to the not-playing reading.
    assertEquals(-0.006, engine().getCurrentPosition(), 1e-9);
  }

  @Test
  public void unknownMethodIsNotImplemented() {
    assertEquals("notImplemented", send(CHANNEL, "pausePlayback", null));
    // An unknown method name and a null one both get notImplemented.
    assertEquals("notImplemented", send(CHANNEL, null, null));
  }

  @Test
  public void statusStreamKeepsSinkWhileListening() throws Exception {
    send("io.pulsemesh.app/playback_status", "listen", null);
    // Listen stores the sink that the channel passes, and cancel clears it.
    assertNotNull(field("eventSink").get(plugin));
    send("io.pulsemesh.app/playback_status", "cancel", null);
    assertNull(field("eventSink").get(plugin));
  }
}
