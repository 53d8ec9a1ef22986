package app.player;

/**
 * Immutable cap bundle; the constructor takes width first, but fields are declared in reverse.
 */
public final class ResolutionLimits {
   public final int bitrate;
   public final int frameRate;
   public final int height;
   public final int width;

   public ResolutionLimits(int width, int height, int frameRate, int bitrate) {
      this.width = width;
      this.height = height;
      this.frameRate = frameRate;
      this.bitrate = bitrate;
   }
}
