// Stand-in for the host's TeleportTransition: where a teleport lands and what runs after it.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    public interface PostTeleportTransition {
        void onTransition(Entity entity);

        default PostTeleportTransition then(PostTeleportTransition next) {
            return e -> {
                onTransition(e);
                next.onTransition(e);
            };
        }
    }

    public static final PostTeleportTransition DO_NOTHING = e -> { };
    public static final PostTeleportTransition PLAY_PORTAL_SOUND = e -> System.out.println("[sound] minecraft:block.portal.travel");
    /**
     * Does nothing here; Minecraft adds a portal chunk ticket.
     */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = e -> { };
}
