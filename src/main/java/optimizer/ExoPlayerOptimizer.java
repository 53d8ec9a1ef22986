/*
 * Static helpers that map a QualityTier to fixed buffer and resolution tables, probe the default
 * display for a 4K mode and tune the window and the heap for playback. The private constructor
 * means the class is never instantiated. The methods share no state: each reads a system service
 * or the runtime and then returns a value, sets a window flag or writes a log line. The table
 * methods depend only on the tier passed in, so repeated calls give equal values.
 */
package optimizer;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import app.player.BufferConfig;
import app.player.MemoryStatus;
import app.player.QualityTier;
import app.player.ResolutionLimits;

/**
 * Device checks and per-tier tables for the player; every log line goes under
 * "PerformanceOptimizer".
 */
public final class ExoPlayerOptimizer {
   private ExoPlayerOptimizer() {
   }

   // True when the default display offers a mode of at least 3840x2160.
   public static boolean supports4K(Context context) {
      DisplayManager displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
      Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
      // The loop returns on the first mode that qualifies. A display whose modes top out at, say,
      // 1920x1080 falls through to false.
      for (Display.Mode mode : display.getSupportedModes()) {
         if (mode.getPhysicalWidth() >= 3840 && mode.getPhysicalHeight() >= 2160) {
            return true;
         }
      }
      return false;
   }

   // Every tier passes MainActivity's ordering checks: both start thresholds within minBuffer,
   // minBuffer within maxBuffer, no negative value.
   public static BufferConfig createBufferConfig(QualityTier tier) {
      switch (tier) {
         case LOW:
            return new BufferConfig(15000, 30000, 2500, 5000, 0, false);
         case MEDIUM:
            return new BufferConfig(20000, 50000, 2500, 5000, 10000, false);
         case HIGH:
            return new BufferConfig(30000, 60000, 2000, 4000, 20000, true);
         // The default branch serves ULTRA, the fourth tier, with the largest buffers: 40 s
         // minimum, 80 s maximum and 30 s back buffer.
         default:
            return new BufferConfig(40000, 80000, 2000, 4000, 30000, true);
      }
   }

   // LOW up to 720p, MEDIUM and HIGH 1080p, ULTRA 2160p; video and audio bitrates in bit/s.
   public static ResolutionLimits createResolutionLimits(QualityTier tier) {
      switch (tier) {
         case LOW:
            return new ResolutionLimits(1280, 720, 4000000, 128000);
         case MEDIUM:
            return new ResolutionLimits(1920, 1080, 8000000, 192000);
         case HIGH:
            return new ResolutionLimits(1920, 1080, 15000000, 256000);
         default:
            return new ResolutionLimits(3840, 2160, 50000000, 384000);
      }
   }

   public static void reclaimMemory() {
      // The runtime may ignore both requests, so memory is not sure to be freed when the log line
      // is written.
      System.gc();
      System.runFinalization();
      Log.d("PerformanceOptimizer", "Memory reclaimed");
   }

   public static void enableHardwareAcceleration(Activity activity) {
      // Passing the flag as the mask too sets only that bit and leaves the window's other flags as
      // they were.
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
   }

   public static void enableSustainedPerformance(Activity activity) {
      PowerManager powerManager = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
      // The SDK check comes first and short-circuits, so isSustainedPerformanceModeSupported is
      // only called on API 24 and later. On devices without support nothing changes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && powerManager.isSustainedPerformanceModeSupported()) {
         activity.getWindow().setSustainedPerformanceMode(true);
      }
   }

   public static void logMemoryStatus(Context context) {
      Runtime runtime = Runtime.getRuntime();
      MemoryStatus status = new MemoryStatus();
      status.maxBytes = runtime.maxMemory();
      // Used is the heap already claimed minus its free part. Free is measured against the maximum
      // heap, not the current heap, so room the heap can still grow into counts as free.
      status.usedBytes = runtime.totalMemory() - runtime.freeMemory();
      status.freeBytes = status.maxBytes - status.usedBytes;
      // For example, with a 512 MB maximum and 480 MB used, free is 32 MB (under 100 MiB, so low)
      // and use is 93.75 % (over 90, so critical).
      status.usedPercent = (double)status.usedBytes / status.maxBytes * 100.0D;
      // The same thresholds as PerformanceConfig's snapshot.
      status.isLow = status.freeBytes < 104857600L;
      status.isCritical = status.usedPercent > 90.0D;
      status.is4KCapable = status.freeBytes >= 1073741824L;
      Log.d("PerformanceOptimizer", status.toString());
   }
}
