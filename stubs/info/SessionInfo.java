// Stand-in (stubs/): the registered media3 modules, handed on from media3's MediaLibraryInfo.
package info;

import androidx.media3.common.MediaLibraryInfo;

import java.util.Arrays;
import java.util.HashSet;

public final class SessionInfo {
    public static String registeredModulesString = MediaLibraryInfo.registeredModules();
    public static final HashSet<String> registeredModules = new HashSet<>(Arrays.asList(registeredModulesString.split(", ")));

    private SessionInfo() {
    }
}
