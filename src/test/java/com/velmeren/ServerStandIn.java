package com.velmeren;

import com.pax.poslink.PosLink;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The server stand-in (stubs/server) for a test: started on a free port of 127.0.0.1 with a fresh
 * data folder filled from the seed; stop() ends it.
 */
public class ServerStandIn {
    private final Process mProcess;
    public final int port;

    public ServerStandIn() throws IOException {
        File data = Files.createTempDirectory("server").toFile();
        mProcess = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "0", "--data", data.getPath(), "--stop-with-parent")
                .redirectErrorStream(true).start();
        String ready = new BufferedReader(new InputStreamReader(mProcess.getInputStream())).readLine();
        port = Integer.parseInt(ready.split(" ")[1]);
        PosLink.joinTheNetwork(); // the PAX stand-in's terminal, on for the run (a later start finds it on)
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + port + "/api";
    }

    public void stop() {
        mProcess.destroy();
    }
}
