/* Stand-in for the game server's API (which cannot be had here): tells a client to show a particle effect. */
package com.hypixel.hytale.protocol.packets.world;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Position;

public record SpawnParticleSystem(String particleSystemId, Position position, Direction rotation, float scale,
                                  Color color, float delay) implements Packet {
}
