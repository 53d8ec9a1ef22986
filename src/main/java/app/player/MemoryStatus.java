package app.player;

/**
 * Holds one heap snapshot in bytes with derived flags. A new instance is all zeros and false,
 * which PerformanceConfig keeps when reading memory fails.
 */
public final class MemoryStatus {
   public long freeBytes;
   public boolean is4KCapable;
   public boolean isCritical;
   public boolean isLow;
   public long maxBytes;
   public long usedBytes;
   public double usedPercent;

   public MemoryStatus() {
      this.maxBytes = 0L;
      this.usedBytes = 0L;
      this.freeBytes = 0L;
      this.usedPercent = 0.0D;
      this.isLow = false;
      this.isCritical = false;
      this.is4KCapable = false;
   }

   @Override
   public final String toString() {
      // Byte counts become whole MB by integer division by 1024 twice, so 536870912 bytes prints
      // 512 MB and any remainder is dropped.
      return String.format("Memory Status: %.1f%% used (%d MB / %d MB), Available: %d MB, Low: %s, Critical: %s, 4K: %s", this.usedPercent, this.usedBytes / 1024L / 1024L, this.maxBytes / 1024L / 1024L, this.freeBytes / 1024L / 1024L, this.isLow, this.isCritical, this.is4KCapable);
   }
}
