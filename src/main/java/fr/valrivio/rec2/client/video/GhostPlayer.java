package fr.valrivio.rec2.client.video;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Réplique locale du joueur, ajoutée au niveau du client pour le rejeu
 * des vidéos.
 *
 * <p>Client-side pur : elle n'a jamais d'équivalent serveur. Son id
 * {@link #ENTITY_ID} la distingue des entités réseau.
 *
 * <p>Collision désactivée : ce n'est qu'un objet visuel.
 */
public class GhostPlayer extends RemotePlayer {

    /** Id négatif, distinct des ids des entités réseau. */
    public static final int ENTITY_ID = -7392;

    /**
     * A fresh random UUID so the copy never shares an identity with the real player, while keeping
     * the model's name and properties.
     */
    public GhostPlayer(ClientLevel level, GameProfile model) {
        super(level, new GameProfile(UUID.randomUUID(), model.name(), model.properties()));
        // Fixed id: only one ghost can exist in the level at a time, and Playback removes it by
        // this id.
        setId(ENTITY_ID);
    }

    @Override
    public PlayerSkin getSkin() {
        // Le skin du joueur local, pas celui dérivé du GameProfile synthétique.
        Minecraft mc = Minecraft.getInstance();
        // Falls back to the profile skin when there is no local player.
        return mc.player != null ? mc.player.getSkin() : super.getSkin();
    }

    @Override
    public boolean isPushable() {
        // The overrides below remove every form of pushing, picking and collision, so the ghost
        // cannot affect the world or be targeted.
        return false;
    }

    @Override
    protected void pushEntities() {
        // Ne pousse aucune entité.
    }

    @Override
    public void push(Entity other) {}

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double squaredDistance) {
        // Without this the ghost could vanish when the camera is far from it.
        return true; // toujours rendue, quelle que soit la distance
    }
}
