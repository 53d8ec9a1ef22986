// Stand-in (stubs/): a shared default value read at release.
package defaults;

public final class StaticDefaults {
    public static int value;
}
