/* Stand-in for the game server's API (which cannot be had here): a player's connection; it keeps the packets written to it. */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketHandler {
    private final List<Packet> written = new CopyOnWriteArrayList<>();

    public void writeNoCache(Packet packet) {
        written.add(packet);
    }

    public List<Packet> getWritten() {
        return written;
    }
}
