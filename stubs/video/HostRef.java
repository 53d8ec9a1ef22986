// Stand-in (stubs/): a reference a PlayerHost holds.
package video;

public interface HostRef {
}
