// Stand-in for the host's AbstractClientPlayer: a player on the client, with its profile and skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {
    private static final ClientAsset.Texture DEFAULT_SKIN = new ClientAsset.ResourceTexture(
            Identifier.withDefaultNamespace("entity/player/wide/steve"), Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png"));
    private final GameProfile profile;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile.name());
        this.profile = profile;
        setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        // Always the default skin; in the game each player's own skin is looked up.
        return new PlayerSkin(DEFAULT_SKIN, null, null, net.minecraft.world.entity.player.PlayerModelType.WIDE, true);
    }
}
