package unnamed;

import java.util.LinkedHashSet;
import java.util.Set;

/** Per-app routing: when enabled, the listed packages bypass the VPN. Off and empty by default. */
public final class AppRouting {
    public boolean enabled;
    public Set<String> packages = new LinkedHashSet<>();
}
