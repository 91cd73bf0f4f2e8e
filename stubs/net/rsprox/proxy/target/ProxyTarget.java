// Stand-in for the RSProx runtime, which no registry serves: one entry of ~/.rsprox/proxy-targets.json.
package net.rsprox.proxy.target;

/**
 * Holds one Gson-read proxy target; the transient loaded flag stays false until markLoaded.
 */
public final class ProxyTarget {
    private String name;
    private String javConfigUrl;
    private String revision;
    private String modulus;
    private int gameServerPort;
    private String runeliteBootstrapCommitHash;
    private transient boolean successfullyLoaded;

    public String getName() { return name; }
    public String getJavConfigUrl() { return javConfigUrl; }
    public String getRevision() { return revision; }
    public String getModulus() { return modulus; }
    public int getGameServerPort() { return gameServerPort; }
    public String getRuneliteBootstrapCommitHash() { return runeliteBootstrapCommitHash; }
    public boolean isSuccessfullyLoaded() { return successfullyLoaded; }
    public void markLoaded() { successfullyLoaded = true; }
}
