// Stand-in (stubs/): the player's bandwidth source.
package bandwidth;

public interface BandwidthSource {
}
