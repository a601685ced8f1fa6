package com.norvorix.ecg4gheart.launch;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import standin.server.ApiServer;

/**
 * The program's start command (see README): starts the API server stand-in on a free port of this
 * machine, points the app at it and runs the app from its launcher under Robolectric.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        ApiServer server = ApiServer.start(0);
        System.setProperty("ecg.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("ecg.server.test", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("ecg.weixin", "http://127.0.0.1:" + server.port());
        if (args.length > 1) {
            System.setProperty("start.screenshot", args[1]);
        }
        Result result = new JUnitCore().run(ShowScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
