// Stand-in for the audio output device, which Robolectric does not report: a native output
// sample rate of 48000 Hz, as AudioTrack.getNativeOutputSampleRate reads it.
package device;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {
  @Implementation
  protected static int native_get_output_sample_rate(int streamType) {
    return 48000;
  }
}
