// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package K;

/** Playback parameters: the speed. */
public final class C_2 {
  public final float speed;

  public C_2(float speed) {
    this.speed = speed;
  }
}
