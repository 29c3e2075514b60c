// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package R;

import K.C_2;
import K.D_2;
import K.u_2;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player. Prepare reports the new state to the listeners later, on the main looper: ready (3)
 * when the media item's file exists, idle (1) when it doesn't. The position follows the wall clock
 * at the set speed while it plays and is ready.
 */
public final class w_2 implements D_2 {
  private final List<D_2.d_2> listeners = new ArrayList<>();
  private u_2 mediaItem;
  private int state = 1;
  private boolean playWhenReady;
  private float speed = 1f;
  private long basePositionMs;
  private long baseClockMs = System.currentTimeMillis();

  private w_2() {
  }

  public static final class b_2 {
    public b_2(Context context) {
    }

    public b_2 j(K.b_2 audioAttributes, boolean handleAudioFocus) {
      return this;
    }

    public w_2 e() {
      return new w_2();
    }
  }

  public void a(W0_2 seekParameters) {
  }

  public void d(C_2 playbackParameters) {
    rebase();
    speed = playbackParameters.speed;
  }

  public void z(u_2 mediaItem) {
    this.mediaItem = mediaItem;
  }

  public void e() {
    new Handler(Looper.getMainLooper()).post(() -> {
      String path = mediaItem == null ? null : Uri.parse(mediaItem.uri).getPath();
      rebase();
      state = path != null && new File(path).isFile() ? 3 : 1;
      for (D_2.d_2 listener : new ArrayList<>(listeners)) {
        listener.R(state);
      }
    });
  }

  public void r(D_2.d_2 listener) {
    listeners.add(listener);
  }

  public void f() {
    h(true);
  }

  public void h(boolean playWhenReady) {
    rebase();
    this.playWhenReady = playWhenReady;
  }

  public void D(long positionMs) {
    basePositionMs = positionMs;
    baseClockMs = System.currentTimeMillis();
  }

  public long E() {
    if (!playWhenReady || state != 3) {
      return basePositionMs;
    }
    return basePositionMs + (long) ((System.currentTimeMillis() - baseClockMs) * speed);
  }

  private void rebase() {
    D(E());
  }
}
