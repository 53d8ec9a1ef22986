// Stand-in (stubs/): a host that holds a reference to its player binding.
package host;

import video.HostRef;

public final class PlayerHost {
    public HostRef listener;
}
