// Stand-in for the audio output device, which Robolectric does not report: a primary output of
// 48000 Hz with 256 frames per buffer, as AudioManager.getProperty reads it.
package device;

import android.media.AudioSystem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowDeviceAudioSystem extends ShadowAudioSystem {
  @Implementation
  protected static int getPrimaryOutputSamplingRate() {
    return 48000;
  }

  @Implementation
  protected static int getPrimaryOutputFrameCount() {
    return 256;
  }
}
