// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package K;

/** Audio attributes. */
public final class b_2 {
  private final int usage;
  private final int contentType;

  private b_2(int usage, int contentType) {
    this.usage = usage;
    this.contentType = contentType;
  }

  public static final class e_2 {
    private int usage;
    private int contentType;

    public e_2 c(int usage) {
      this.usage = usage;
      return this;
    }

    public e_2 b(int contentType) {
      this.contentType = contentType;
      return this;
    }

    public b_2 a() {
      return new b_2(usage, contentType);
    }
  }
}
