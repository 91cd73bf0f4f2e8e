// Stand-in for the RSProx runtime, which no registry serves: only what the Seldetia launcher calls.
package net.rsprox.shared;

public interface SessionMonitor {}
