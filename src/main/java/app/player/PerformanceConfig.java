/*
 * Picks a QualityTier for the device from the heap limit, SDK level and core count, then derives
 * buffer settings, resolution limits, cache size and update interval from that tier. All of these
 * are fixed at construction. Memory is sampled once into a MemoryStatus. If sampling throws, the
 * all-zero status gives a heap limit of 0 MB and so LOW.
 */
package app.player;

import android.os.Build;
import android.util.Log;

import com.Obvivia.myapplication.MainActivity;

import optimizer.ExoPlayerOptimizer;

public final class PerformanceConfig {
   public final long updateIntervalMs;
   public final boolean supports4K;
   public final BufferConfig bufferConfig;
   public final long cacheSizeBytes;
   public final QualityTier tier;
   public final ResolutionLimits resolutionLimits;

   public PerformanceConfig(MainActivity activity) {
      long defaultCacheSize = 104857600L;
      MemoryStatus status;
      try {
         Runtime runtime = Runtime.getRuntime();
         long maxMemory = runtime.maxMemory();
         long usedMemory = runtime.totalMemory() - runtime.freeMemory();
         long freeMemory = maxMemory - usedMemory;
         // Example: 450 MiB used of a 500 MiB max gives 90.0, which is not above 90, so isCritical
         // stays false.
         double usedPercent = (double)usedMemory / maxMemory * 100.0D;
         status = new MemoryStatus();
         status.maxBytes = maxMemory;
         status.usedBytes = usedMemory;
         status.freeBytes = freeMemory;
         status.usedPercent = usedPercent;
         status.isLow = freeMemory < 104857600L;
         status.isCritical = usedPercent > 90.0D;
         status.is4KCapable = freeMemory >= 1073741824L;
      } catch (Exception e) {
         Log.e("PerformanceOptimizer", "Error getting memory status", e);
         status = new MemoryStatus();
      }

      // maxBytes comes from Runtime.maxMemory, the heap limit of this process rather than the
      // device's RAM. For example, 536870912 bytes gives 512 here.
      long maxMemoryMb = status.maxBytes / 1048576L;
      int sdkInt = Build.VERSION.SDK_INT;
      int processors = Runtime.getRuntime().availableProcessors();
      QualityTier selectedTier;
      // Tiers are tested from highest down and the first match wins. For example, a 3200 MB heap
      // with SDK 28 and 8 cores, without ExoPlayerOptimizer.supports4K, gives HIGH.
      if (ExoPlayerOptimizer.supports4K(activity) && maxMemoryMb >= 4000L && sdkInt >= 26 && processors >= 8) {
         selectedTier = QualityTier.ULTRA;
      } else if (maxMemoryMb >= 3000L && sdkInt >= 24 && processors >= 6) {
         selectedTier = QualityTier.HIGH;
      } else if (maxMemoryMb >= 1500L && processors >= 4) {
         selectedTier = QualityTier.MEDIUM;
      } else {
         selectedTier = QualityTier.LOW;
      }

      this.tier = selectedTier;
      this.bufferConfig = ExoPlayerOptimizer.createBufferConfig(this.tier);
      this.resolutionLimits = ExoPlayerOptimizer.createResolutionLimits(this.tier);
      long value;
      // Ordinals follow QualityTier's declared order LOW, MEDIUM, HIGH, ULTRA, giving 50, 100, 200
      // and 500 MiB. The default branch cannot be reached with the four constants.
      switch (this.tier.ordinal()) {
         case 0:
            value = 52428800L;
            break;
         case 1:
            value = defaultCacheSize;
            break;
         case 2:
            value = 209715200L;
            break;
         case 3:
            value = 524288000L;
            break;
         default:
            value = 52428800L;
      }

      this.cacheSizeBytes = value;
      // Higher tiers get shorter intervals: 2000 ms for LOW, 1000 for MEDIUM, and 500 for HIGH and
      // ULTRA.
      switch (this.tier.ordinal()) {
         case 0:
            value = 2000L;
            break;
         case 1:
            value = 1000L;
            break;
         case 2:
            value = 500L;
            break;
         case 3:
            value = 500L;
            break;
         default:
            value = 2000L;
      }

      this.updateIntervalMs = value;
      // Every branch gives the same result, so supports4K does not depend on the tier.
      switch (this.tier.ordinal()) {
         case 0:
         case 1:
         case 2:
         case 3:
         default:
            this.supports4K = ExoPlayerOptimizer.supports4K(activity);
      }
   }

   @Override
   public final String toString() {
      Integer maxBuffer = this.bufferConfig.maxBufferMs;
      Integer width = this.resolutionLimits.width;
      Integer height = this.resolutionLimits.height;
      // Integer division gives whole MB; for example, 209715200 bytes prints 200MB.
      Long cacheSizeMb = this.cacheSizeBytes / 1048576L;
      Long updateInterval = this.updateIntervalMs;
      String support;
      if (this.supports4K) {
         support = "Supported";
      } else {
         support = "Not Supported";
      }

      return String.format("ExoPlayer Optimal Config: Performance=%s, MaxBuffer=%dms, MaxVideoSize=%dx%d, CacheSize=%dMB, UpdateInterval=%dms, 4K=%s", this.tier, maxBuffer, width, height, cacheSizeMb, updateInterval, support);
   }
}
