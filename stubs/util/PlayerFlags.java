// Stand-in (stubs/): shared player flags.
package util;

public final class PlayerFlags {
    public static int value;
}
