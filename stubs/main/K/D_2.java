// Stand-in for the media player library, which no registry here serves: only the members that
// PlaybackEngine calls. It decodes nothing and makes no sound.
package K;

/** The player's interface. */
public interface D_2 {
  /** Listener; states: 1 idle, 2 buffering, 3 ready, 4 ended. */
  interface d_2 {
    void R(int state);
  }
}
