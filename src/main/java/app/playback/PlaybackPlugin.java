/*
 * Flutter plugin that starts a media engine on a cached file and then adjusts its playback speed
 * so its position follows positions sent from the Dart side. onAttachedToEngine registers the
 * method and event channels, and onMethodCall sends each call to startPlayback,
 * handlePositionUpdate or stopPlayback. startPlayback replaces the engine and pauses position
 * updates until the engine's callback or a 3-second timeout. handlePositionUpdate measures drift,
 * averages the last three samples and sets the rate to 1 plus a PID correction. The drift history,
 * PID sums and pause flag are shared between these paths and the engine callback.
 */
package app.playback;

import sync.SyncLock;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Triple;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function0;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PlaybackPlugin implements FlutterPlugin, EventChannel.StreamHandler, MethodCallHandler, ActivityAware {
  /**
   * Current engine; each startPlayback stops it and replaces it, and handlePositionUpdate reads
   * its position from it.
   */
  private PlaybackEngine player;

  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine
  private MethodChannel channel;

  private EventChannel.EventSink eventSink;

  private Context context;

  /**
   * Set by startPlayback and cleared either by the engine callback or by the first update that
   * arrives more than 3000 ms after lastStartTime.
   */
  private boolean updatesPaused;

  private long lastStartTime;

  private Activity activity;

  private final SyncLock lock = new SyncLock();

  /**
   * Drift samples in seconds, newest last, capped at three entries by handlePositionUpdate and
   * cleared by the engine callback.
   */
  private final List<Double> diffHistory = new ArrayList<>();

  /**
   * Index into gainTable chosen by the latest update: 0 for small drift, 1 for large drift.
   */
  private int lastIndex;

  /**
   * Running sum of averaged drift for the integral term; reset to 0.0 by the engine callback.
   */
  private double positionSum;

  /**
   * Averaged drift from the previous update, used by the derivative term.
   */
  private double lastError;

  // PID gains (kp, ki, kd): gentle correction for small drift, stronger when the average drift exceeds 30 ms
  private final List<Triple<Double, Double, Double>> gainTable = CollectionsKt.listOf(new Triple[]{new Triple(0.005, 0.0, 0.0), new Triple(0.5, 0.0, 0.0)});

  /**
   * Static accessors used by the anonymous callback in startPlayback to reset this plugin's state.
   */
  public static final List getDiffHistory(PlaybackPlugin plugin) {
    return plugin.diffHistory;
  }

  public static final void setUpdatesPaused(PlaybackPlugin plugin, boolean updatesPaused) {
    plugin.updatesPaused = updatesPaused;
  }

  public static final void setPositionSum(PlaybackPlugin plugin, double positionSum) {
    plugin.positionSum = positionSum;
  }

  public static final void setLastError(PlaybackPlugin plugin, double lastError) {
    plugin.lastError = lastError;
  }

  private final void handlePositionUpdate(Map args, Result result) {
    // While a restart is settling, updates are ignored (but answered) for 3 seconds, unless the
    // engine callback clears the flag earlier.
    if (this.updatesPaused) {
      if (this.lastStartTime + 3000 >= System.currentTimeMillis()) {
          result.success(null);
          return;
      } else {
          System.out.println("Reenabling position updates because it has been more than 3 seconds");
          this.updatesPaused = false;
      }
    }

    Object positionArg = args.get("position");
    // A value of any other type, for example an Integer, is treated as missing and leads to the
    // INVALID_ARGUMENTS reply below.
    Double position = (Double)(positionArg instanceof Double ? positionArg : null);

    Object timestampArg = args.get("timestamp");
    Double timestamp = (Double)(timestampArg instanceof Double ? timestampArg : null);


    if (position != null && timestamp != null) {
      long current = System.currentTimeMillis();
      PlaybackEngine currentPlayer = this.player;
      Double outputLatency = currentPlayer != null ? currentPlayer.getOutputLatency() * 1000 : null;
      System.out.println("In Kotlin - Position Update - Position: " + position + " Timestamp: " + timestamp + " Current: " + current + " Output Latency: " + outputLatency);
      double playbackPosition = currentPlayer != null ? currentPlayer.getCurrentPosition() : 0.0;
      // No engine, or an engine still at 0.0, means nothing is playing yet, so a full start is
      // done. That start needs a "file" argument in the same map.
      if (playbackPosition == 0.0) {
          this.startPlayback(args, result);
          return;
      }

      // The offset is milliseconds since the sender's timestamp, and it is divided by 1000 before
      // being added to position, which is in seconds. Example: position 10.0, timestamp 200 ms
      // ago, local position 10.15 gives diff 10.2 - 10.15 = 0.05 s.
      double offset = System.currentTimeMillis() - timestamp;
      double diff = position + offset / 1000 - playbackPosition;
      // Drift beyond 3 seconds either way is not corrected by rate; the engine is restarted at the
      // expected position instead.
      if (Math.abs(diff) > 3.0) {
          this.startPlayback(args, result);
      } else {
          double diffMs = diff * 1000;
          System.out.println("Current difference(ms): " + diffMs);

          this.diffHistory.add(diff);

          // Only the newest three samples are kept, so the average reacts within three updates.
          if (this.diffHistory.size() > 3) {
              this.diffHistory.remove(0);
          }

          double smoothedD = CollectionsKt.averageOfDouble(this.diffHistory);
          // Example: an average of 0.05 s is 50 ms, which is more than 30, so row 1 (kp 0.5) is
          // used. An average of 0.01 s uses row 0 (kp 0.005).
          boolean largeDrift = Math.abs(smoothedD) * 1000 > 30.0;
          this.lastIndex = largeDrift ? 1 : 0;
          Triple<Double, Double, Double> currentGains = this.gainTable.get(this.lastIndex);
          double kp = currentGains.getFirst();
          double ki = currentGains.getSecond();
          double kd = currentGains.getThird();
          System.out.println("Using " + kp + " for kp");
          double p = kp * smoothedD;
          // In both gainTable rows ki and kd are 0.0, so only the proportional term changes the
          // result, but positionSum and lastError are still updated.
          double i = ki * (this.positionSum += smoothedD);
          double d = kd * (smoothedD - this.lastError);
          double correction = p + i + d;
          this.lastError = smoothedD;

          // A positive drift means local playback is behind, so the rate goes above 1. Example:
          // average 0.05 with kp 0.5 gives rate 1.025, and average 0.01 with kp 0.005 gives rate
          // 1.00005.
          float rate = (float)(correction + 1.0);
          System.out.println("Diff: " + diffMs + " Avg Diff: " + smoothedD * 1000 + " Rate: " + rate);
          if (currentPlayer != null) {
              currentPlayer.setRate(rate);
          }

          result.success(null);
      }

    } else {
      result.error("INVALID_ARGUMENTS", "Arguments not valid for StartPlayback", null);
    }
  }

  private final void startPlayback(Map args, Result result) {
    Activity currentActivity = this.activity;
    if (currentActivity != null) {
      currentActivity.runOnUiThread(new Runnable() {
        public final void run() {
          PlaybackPlugin.keepScreenOn(currentActivity);
        }
      });
    }
    // The pause flag and start time are set before the arguments are checked, so a call rejected
    // for missing arguments still blocks updates for up to 3 seconds.
    this.lastStartTime = System.currentTimeMillis();
    this.updatesPaused = true;

    Object arg = args.get("position");
    Double position = (Double)(arg instanceof Double ? arg : null);

    arg = args.get("file");
    String file = (String)(arg instanceof String ? arg : null);

    arg = args.get("timestamp");
    Double timestamp = (Double)(arg instanceof Double ? arg : null);

    if (position != null && file != null && timestamp != null) {
      System.out.println("In Kotlin - Start Playback - Position: " + position + " File: " + file + " Timestamp: " + timestamp);

      Context cacheContext = this.context;
      // Media is read from a "media" folder under the app cache directory, with the file name
      // taken as given.
      File parent = new File(cacheContext != null ? cacheContext.getCacheDir() : null, "media");
      File mediaFile = new File(parent, file);

      Context engineContext = this.context;
      // Each start stops the previous engine and replaces it; without a context it becomes null.
      PlaybackEngine oldPlayer = this.player;
      if (oldPlayer != null) {
        oldPlayer.stop();
      }
      this.player = engineContext != null ? new PlaybackEngine(engineContext) : null;
      double offset = System.currentTimeMillis() - timestamp;
      PlaybackEngine newPlayer = this.player;
      if (newPlayer != null) {
        // The engine starts at the sent position plus the seconds that have passed since the sent
        // timestamp, so it opens close to where the sender is now.
        newPlayer.loadAndPlay(mediaFile.getPath(), position + offset / 1000, new Function0() {
          public Object invoke() {
            this.reset();
            return Unit.INSTANCE;
          }

          // Resets the drift history, integral and derivative state and re-enables updates, so
          // correction starts fresh against the new engine.
          public final void reset() {
            System.out.println("CLEARING HISTORY");
            PlaybackPlugin.getDiffHistory(PlaybackPlugin.this).clear();
            PlaybackPlugin.setPositionSum(PlaybackPlugin.this, 0.0);
            PlaybackPlugin.setLastError(PlaybackPlugin.this, 0.0);
            PlaybackPlugin.setUpdatesPaused(PlaybackPlugin.this, false);
          }
        });
      }

      result.success(null);

    } else {
      result.error("INVALID_ARGUMENTS", "Missing file", null);
    }
  }

  private static final void keepScreenOn(Activity activity) {
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Stops the engine but keeps it in player, and leaves the drift history and PID state unchanged.
   */
  private final void stopPlayback(Result result) {
    Activity currentActivity = this.activity;
    if (currentActivity != null) {
      // The keep-screen-on flag is cleared through runOnUiThread, as in startPlayback.
      currentActivity.runOnUiThread(new Runnable() {
        public final void run() {
          PlaybackPlugin.allowScreenOff(currentActivity);
        }
      });
    }

    PlaybackEngine currentPlayer = this.player;
    if (currentPlayer != null) {
      currentPlayer.stop();
    }

    result.success(null);
  }

  private static final void allowScreenOff(Activity activity) {
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onMethodCall(MethodCall call, Result result) {
    // A null method name, or any name other than the three cases, falls through to notImplemented.
    String method = call.method;
    if (method != null) {
      switch (method) {
      case "positionUpdate": {
            Object arguments = call.arguments;
            // Both argument-taking methods need a Map; any other argument type gets the same
            // INVALID_ARGUMENTS reply.
            Map args = (Map)(arguments instanceof Map ? arguments : null);
            if (args != null) {
              this.handlePositionUpdate(args, result);
            } else {
              result.error("INVALID_ARGUMENTS", "Arguments are null or in an incorrect format", null);
            }
            return;
      }
      case "stopPlayback":
            this.stopPlayback(result);
            return;
      case "startPlayback": {
          System.out.println("Got call to startPlayback in Kotlin code");
          Object arguments = call.arguments;
          Map args = (Map)(arguments instanceof Map ? arguments : null);
          if (args != null) {
            this.startPlayback(args, result);
          } else {
            result.error("INVALID_ARGUMENTS", "Arguments are null or in an incorrect format", null);
          }
          return;
      }
      }
    }

    result.notImplemented();
  }

  @Override
  public void onDetachedFromActivity() {
    this.activity = null;
  }

  @Override
  public void onCancel(Object arguments) {
    this.eventSink = null;
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    this.eventSink = events;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // The first attach and a reattach after a configuration change both only store the activity
    // used for screen flags.
    this.onReattachedToActivityForConfigChanges(binding);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // While no activity is attached, start and stop skip the keep-screen-on flag change.
    this.onDetachedFromActivity();
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    // The application context is stored before the channels are registered; startPlayback needs it
    // for the cache path and to build each engine.
    this.context = binding.getApplicationContext();
    EventChannel playbackStatusEventChannel = new EventChannel(binding.getBinaryMessenger(), "io.pulsemesh.app/playback_status");
    playbackStatusEventChannel.setStreamHandler(this);
    this.channel = new MethodChannel(binding.getBinaryMessenger(), "io.pulsemesh.app/playback");
    this.channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
  }
}
