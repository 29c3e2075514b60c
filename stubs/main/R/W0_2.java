// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package R;

/** Seek parameters. */
public final class W0_2 {
  public static final W0_2 c = new W0_2();
}
