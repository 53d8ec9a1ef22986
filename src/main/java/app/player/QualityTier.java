/*
 * Device tiers from lowest to highest. PerformanceConfig switches on their ordinals, so the order
 * matters.
 */
package app.player;

public enum QualityTier {
   LOW,
   MEDIUM,
   HIGH,
   ULTRA;
}
