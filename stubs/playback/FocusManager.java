// Stand-in (stubs/): audio-focus bookkeeping. The stand-in player never requests audio focus
// (ExoPlayer's default), so there is nothing to give back.
package playback;

public final class FocusManager {
    public Object listener;
    public int state;

    public void abandonFocus() {
    }

    public void setState(int state) {
        this.state = state;
    }
}
