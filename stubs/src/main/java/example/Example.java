/* The one short example: it does the game server's part with the stand-in and shows the plug-in's jobs.
   Run after the build: mvn -q -f stubs/pom.xml exec:java -Dexec.args=target/fenmenex-slothguard-8.0.0.jar */
package example;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;

public class Example {
    public static void main(String[] args) throws Exception {
        Path dataDir = Files.createTempDirectory("slothguard");
        Files.writeString(dataDir.resolve("config.json"), "{\"combatTickMs\": 200, \"blockScanTickMs\": 500}");
        PluginManager server = new PluginManager();
        World world = Universe.get().addWorld("default");
        SoundEvent.getAssetMap().register("SFX_Unarmed_Impact", new SoundEvent(), null);
        int trork = NPCPlugin.get().registerRole("Trork_Warrior", Attitude.HOSTILE, Map.of("Melee_Attack", "Trork_Swing")).getRoleIndex();
        server.load(Path.of(args.length > 0 ? args[0] : "target/fenmenex-slothguard-8.0.0.jar"), dataDir);

        PlayerRef player = world.addPlayer(UUID.randomUUID(), new Vector3d(0.5, 64, 0.5), Set.of());
        world.setBlock(4, 64, 4, BlockType.getAssetMap().getIndex("Magic_Sloth_Guard"));
        Store<EntityStore> store = world.getEntityStore().getStore();
        Ref<EntityStore> enemy = NPCPlugin.get().spawnEntity(store, trork, new Vector3d(12, 65, 12), null, null, null).first();
        System.out.println("Player " + player.getUuid() + " placed a Magic_Sloth_Guard at 4,64,4; a Trork_Warrior stands at 12,65,12");

        await(() -> !guards(store).isEmpty() && guards(store).stream().allMatch(g -> marked(store, g) == enemy));
        Ref<EntityStore> guard = guards(store).get(0);
        world.execute(() -> store.getComponent(enemy, TransformComponent.getComponentType())
                .setPosition(new Vector3d(store.getComponent(guard, TransformComponent.getComponentType()).getPosition())));
        System.out.println("The Trork walked up to guard " + uuid(store, guard));
        await(() -> !DamageModule.get().getDamageTaken(enemy).isEmpty());

        System.out.println("Guards spawned: " + guards(store).size());
        for (Ref<EntityStore> g : guards(store)) {
            Ref<EntityStore> target = marked(store, g);
            System.out.println("  guard " + uuid(store, g) + " at " + store.getComponent(g, TransformComponent.getComponentType()).getPosition()
                    + " locked on " + (target == null ? "nothing" : store.getComponent(target, NPCEntity.getComponentType()).getRoleName()));
        }
        for (Damage d : DamageModule.get().getDamageTaken(enemy)) {
            System.out.println("Damage: guard " + uuid(store, ((Damage.EntitySource) d.getSource()).getRef()) + " hit Trork_Warrior for " + d.getAmount());
        }
        System.out.println("Player got messages " + player.getMessages() + " and packets:");
        player.getPacketHandler().getWritten().forEach(p -> System.out.println("  " + p));
        System.out.println("blocks.json: " + Files.readString(dataDir.resolve("blocks.json")));

        server.shutdown();
        System.out.println("Server stopped; guards left: " + guards(store).size());
    }

    private static List<Ref<EntityStore>> guards(Store<EntityStore> store) {
        List<Ref<EntityStore>> guards = new ArrayList<>();
        store.forEachChunk((chunk, buffer) -> {
            NPCEntity npc = chunk.getComponent(0, NPCEntity.getComponentType());
            if (npc != null && npc.getRoleName().equals("FenmenexSlothGuard_Sloth")) guards.add(chunk.getReferenceTo(0));
        });
        return guards;
    }

    private static Ref<EntityStore> marked(Store<EntityStore> store, Ref<EntityStore> guard) {
        return store.getComponent(guard, MarkedEntitySupport.getComponentType()).getMarkedEntity("LockedTarget");
    }

    private static UUID uuid(Store<EntityStore> store, Ref<EntityStore> ref) {
        return store.getComponent(ref, UUIDComponent.getComponentType()).getUuid();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("The plug-in did not act in time");
        }
    }
}
