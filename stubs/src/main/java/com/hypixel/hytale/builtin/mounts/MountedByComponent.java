/* Stand-in for the game server's API (which cannot be had here): the riders of a mount. */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class MountedByComponent implements Component {
    private static final ComponentType<MountedByComponent> TYPE = new ComponentType<>();
    private final List<Ref<EntityStore>> passengers;

    public MountedByComponent(List<Ref<EntityStore>> passengers) {
        this.passengers = passengers;
    }

    public static ComponentType<MountedByComponent> getComponentType() {
        return TYPE;
    }

    public List<Ref<EntityStore>> getPassengers() {
        return passengers;
    }
}
