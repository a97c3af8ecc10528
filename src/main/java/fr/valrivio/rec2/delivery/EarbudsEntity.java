package fr.valrivio.rec2.delivery;

import java.util.function.Consumer;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** The earbuds lying on the ground; a player who uses them puts them on. */
public class EarbudsEntity extends Entity {
    /** Set by the client side; called on the server with the player who put the earbuds on. */
    public static volatile Consumer<Player> onEquipped;

    public EarbudsEntity(EntityType<? extends EarbudsEntity> type, Level level) {
        super(type, level);
    }

    /** The crosshair must reach them for the player to pick them up. */
    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) {
            // Reports success without changing anything; the server does the work.
            return InteractionResult.SUCCESS;
        }
        // The flag is set before the hook runs, so the hook sees the player already wearing them.
        // The attachment also syncs the flag to every client.
        player.setAttached(DeliveryEntities.EARBUDS_WORN, true);
        discard();
        // Read once, so a reassignment from another thread cannot null it between the check and
        // the call.
        Consumer<Player> hook = onEquipped;
        if (hook != null) {
            hook.accept(player);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }
}
