/* Stand-in for the game server's API (which cannot be had here): the server's shared scheduler. */
package com.hypixel.hytale.server.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(1, task -> {
        Thread thread = new Thread(task, "HytaleServer-Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private HytaleServer() {
    }
}
