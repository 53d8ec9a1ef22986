/*
 * Holds one quality tier's buffer durations in final fields that the constructor sets once.
 * ExoPlayerOptimizer.createBufferConfig builds one per tier, and BufferPolicy is then built from
 * these values.
 */
package app.player;

/**
 * Immutable buffer bundle for one quality tier, all durations in milliseconds.
 */
public final class BufferConfig {
   public final int minBufferMs;
   public final int maxBufferMs;
   public final int bufferForPlaybackMs;
   public final int bufferForPlaybackAfterRebufferMs;
   public final int backBufferDurationMs;
   public final boolean retainBackBufferFromKeyframe;

   /**
    * Values are taken unchecked; a bad order only fails later, when BufferPolicy is built from
    * them and throws IllegalArgumentException.
    */
   public BufferConfig(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs, int backBufferDurationMs, boolean retainBackBufferFromKeyframe) {
      this.minBufferMs = minBufferMs;
      this.maxBufferMs = maxBufferMs;
      this.bufferForPlaybackMs = bufferForPlaybackMs;
      this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
      this.backBufferDurationMs = backBufferDurationMs;
      this.retainBackBufferFromKeyframe = retainBackBufferFromKeyframe;
   }
}
