// Stand-in for the host's ClientLevel: the client's view of a dimension. In singleplayer here it reads the
// integrated server's level directly, as if every change had been synced at once; entities only the client
// knows (added with addEntity) are kept apart.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;
    private final List<Entity> clientOnly = new ArrayList<>();

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), server.contents(), true);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getBiome(net.minecraft.core.BlockPos pos) {
        return server.getBiome(pos);
    }

    /** Adds an entity that exists on this client only. */
    public void addEntity(Entity entity) {
        entity.setLevel(this);
        clientOnly.removeIf(e -> e.getId() == entity.getId());
        clientOnly.add(entity);
        System.out.println("[entity] added on the client " + entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        // Only drops a client-only entity and ignores the reason; the game's level marks the
        // entity removed with that reason.
        clientOnly.removeIf(e -> e.getId() == id);
    }

    private Entity localPlayer;

    /** The player this client controls, found by its id as any entity of the level. */
    public void setLocalPlayer(Entity player) {
        localPlayer = player;
    }

    @Override
    public Entity getEntity(int id) {
        if (localPlayer != null && localPlayer.getId() == id) return localPlayer;
        for (Entity e : clientOnly) if (e.getId() == id) return e;
        return super.getEntity(id);
    }

    /** The local player's server copy is the local player: left out with it. */
    @Override
    public List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super Entity> filter) {
        List<Entity> out = super.getEntities(except, box, filter);
        if (except != null) out.removeIf(e -> e.getUUID().equals(except.getUUID()));
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        List<Entity> all = new ArrayList<>();
        for (Entity e : entities()) {
            // The server's copy of the local player is drawn as the local player.
            if (localPlayer == null || !e.getUUID().equals(localPlayer.getUUID())) all.add(e);
        }
        if (localPlayer != null) all.add(localPlayer);
        all.addAll(clientOnly);
        return all;
    }
}
