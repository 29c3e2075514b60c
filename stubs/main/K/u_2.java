// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package K;

/** Media item. */
public final class u_2 {
  public final String uri;

  private u_2(String uri) {
    this.uri = uri;
  }

  public static u_2 b(String uri) {
    return new u_2(uri);
  }
}
