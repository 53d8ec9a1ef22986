// Stand-in (stubs/): binds a host reference to its player.
package exoplayer;

import playback.VideoPlayer;

import video.HostRef;

public final class PlayerBinding implements HostRef {
    public VideoPlayer player;
}
