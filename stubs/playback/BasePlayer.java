// Stand-in (stubs/) for the outside player base class: only the seek that callers use through it.
package playback;

public abstract class BasePlayer {
    public abstract void seekTo(long positionMs);
}
