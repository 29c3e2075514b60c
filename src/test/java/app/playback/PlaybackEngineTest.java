/*
 * Checks PlaybackEngine's output latency and first seek under Robolectric, where the device's
 * audio reports 48000 Hz with 256 frames per buffer. A nested shadow changes only the native rate,
 * for one test through @Config. The seek test idles the main looper so the player's posted prepare
 * can report ready.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Looper;
import device.ShadowDeviceAudioTrack;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** A device whose native output rate, 44100 Hz, differs from the reported 48000 Hz. */
  @Implements(AudioTrack.class)
  public static class NativeRate44100 extends ShadowDeviceAudioTrack {
    /**
     * Replaces the inherited 48000 Hz answer, so the native rate falls below the reported one.
     */
    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
      return 44100;
    }
  }

  @Test
  public void latencyIsThreeBuffersAtTheReportedRate() {
    // 256 frames at 48000 Hz, tripled.
    assertEquals(0.016, new PlaybackEngine(context).getOutputLatency(), 1e-9);
  }

  @Test
  @Config(shadows = NativeRate44100.class)
  public void latencyIsScaledByTheNativeRate() {
    // 0.016 × 44100 / 48000 = 0.0147 s.
    assertEquals(0.016 * 44100 / 48000, new PlaybackEngine(context).getOutputLatency(), 1e-9);
  }

  @Test
  public void firstSeekLandsWherePlaybackShouldBe() throws Exception {
    File media = new File(context.getCacheDir(), "media/track.mp3");
    media.getParentFile().mkdirs();
    // Sixteen bytes are enough, since the player checks only that the file exists.
    Files.write(media.toPath(), new byte[16]);
    PlaybackEngine engine = new PlaybackEngine(context);
    // Not playing yet: the position is 0 less the latency plus 10 ms.
    assertEquals(-0.006, engine.getCurrentPosition(), 1e-9);

    // One-element array so the callback, which must return Unit for Kotlin, can record that it
    // ran.
    boolean[] completed = new boolean[1];
    long before = System.currentTimeMillis();
    engine.loadAndPlay(media.getPath(), 5.0, () -> {
      completed[0] = true;
      return kotlin.Unit.INSTANCE;
    });
    // Runs the posted prepare; with the file present the player reports ready and the callback
    // runs.
    shadowOf(Looper.getMainLooper()).idle();
    double position = engine.getCurrentPosition();
    // The bounds sit 2 ms either side of 4.978 = 5.0 − 2 × 0.016 + 0.010, the upper one widened by
    // the wall time from before to after.
    long after = System.currentTimeMillis();
    assertTrue(completed[0]);
    // 5.0 s plus the time since the call, less the latency at the start and in the reading.
    assertTrue(position + " from 5.0 s", position >= 4.976 && position <= 4.98 + (after - before) / 1000.0);
  }
}
