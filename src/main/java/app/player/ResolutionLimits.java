/*
 * Immutable size and bitrate limits for one tier. ExoPlayerOptimizer creates the instance, and
 * PerformanceConfig stores it and prints its width and height.
 */
package app.player;

public final class ResolutionLimits {
   public final int audioBitrate;
   public final int videoBitrate;
   public final int height;
   public final int width;

   public ResolutionLimits(int width, int height, int videoBitrate, int audioBitrate) {
      this.width = width;
      this.height = height;
      this.videoBitrate = videoBitrate;
      this.audioBitrate = audioBitrate;
   }
}
