/* Stand-in for the game server's API (which cannot be had here): where an entity is. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;

import org.joml.Vector3d;

public class TransformComponent implements Component {
    private static final ComponentType<TransformComponent> TYPE = new ComponentType<>();
    private volatile Vector3d position;

    public TransformComponent(Vector3d position) {
        this.position = position;
    }

    public static ComponentType<TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }
}
