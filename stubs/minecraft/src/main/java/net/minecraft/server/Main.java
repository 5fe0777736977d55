// Stand-in for Minecraft's dedicated server Main: starts the stand-in server here and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    private Main() {}

    /** Runs until {@code stop} or the end of input. */
    public static void main(String[] args) throws IOException {
        // Arguments are ignored here, unlike Minecraft's Main, which parses options.
        DedicatedServer server = new DedicatedServer(Path.of(""));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) server.console(line);
        server.stop();
        System.exit(0);
    }
}
