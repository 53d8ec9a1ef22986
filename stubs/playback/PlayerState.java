// Stand-in (stubs/): the playback-state snapshot MainActivity resets on release; plain copies.
package playback;

public final class PlayerState {
    public int playbackState = 1;
    public boolean offloadSleeping;
    public Object periodId;
    public long position;
    public long bufferedPosition;
    public long totalBufferedDuration;

    private PlayerState copy() {
        PlayerState copy = new PlayerState();
        copy.playbackState = playbackState;
        copy.offloadSleeping = offloadSleeping;
        copy.periodId = periodId;
        copy.position = position;
        copy.bufferedPosition = bufferedPosition;
        copy.totalBufferedDuration = totalBufferedDuration;
        return copy;
    }

    public PlayerState copyWithEstimatedPosition() {
        return copy();
    }

    public PlayerState copyWithPlaybackState(int playbackState) {
        PlayerState copy = copy();
        copy.playbackState = playbackState;
        return copy;
    }

    public PlayerState copyWithLoadingPeriod(Object periodId) {
        PlayerState copy = copy();
        copy.periodId = periodId;
        return copy;
    }
}
