// Stand-in for the RuneLite game client, which is not rebuilt: it reads the jav_config from the
// local URL it is given, prints it with its own pid and stays open until its process is ended.
// A failed read ends it with a non-zero exit.
package net.rsprox.proxy;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class RuneLiteStandIn {
    public static void main(String[] args) throws Exception {
        try (InputStream in = URI.create(args[0]).toURL().openStream()) {
            System.out.println("RuneLite stand-in (pid " + ProcessHandle.current().pid() + ") read jav_config from " + args[0] + ":");
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
