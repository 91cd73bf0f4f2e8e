// Stand-in for the RSProx runtime, which no registry serves: the launcher passes null for it.
package net.rsprox.shared.account;

public final class JagexCharacter {}
