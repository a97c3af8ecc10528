package fr.valrivio.rec2.delivery;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The earbuds lying on the ground; a player who uses them puts them on. */
public class EarbudsEntity extends Entity {
    /** Set by the client side; called on the server with the player who put the earbuds on. */
    public static volatile Consumer<Player> onEquipped;

    public EarbudsEntity(EntityType<? extends EarbudsEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        player.setAttached(DeliveryEntities.EARBUDS_WORN, true);
        discard();
        Consumer<Player> hook = onEquipped;
        if (hook != null) {
            hook.accept(player);
        }
        return InteractionResult.SUCCESS;
    }
}
