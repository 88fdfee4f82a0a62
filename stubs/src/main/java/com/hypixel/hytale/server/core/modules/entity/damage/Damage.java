/* Stand-in for the game server's API (which cannot be had here): damage sent to an entity; what comes through is recorded on the target. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.EcsEvent;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Damage extends EcsEvent {
    public static final String IMPACT_SOUND_EFFECT = "ImpactSoundEffect";
    private final Source source;
    private volatile float amount;
    private final Map<String, Object> meta = new ConcurrentHashMap<>();

    public Damage(Source source, DamageCause cause, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public Source getSource() {
        return source;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void putMetaObject(String key, Object value) {
        meta.put(key, value);
    }

    public Object getMetaObject(String key) {
        return meta.get(key);
    }

    @Override
    protected void apply(Store<?> store, Ref<?> ref) {
        DamageModule.get().getDamageTaken(ref).add(this);
    }

    public interface Source {
    }

    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) {
            this.ref = ref;
        }

        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    public record SoundEffect(int soundEventIndex) {
    }
}
