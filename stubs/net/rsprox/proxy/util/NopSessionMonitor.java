// Stand-in for the RSProx runtime, which no registry serves: only what the Seldetia launcher calls.
package net.rsprox.proxy.util;

import net.rsprox.shared.SessionMonitor;

/** A session monitor that does nothing. */
public final class NopSessionMonitor implements SessionMonitor {
    public static final NopSessionMonitor INSTANCE = new NopSessionMonitor();
    private NopSessionMonitor() {}
}
