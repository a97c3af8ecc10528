package fr.valrivio.rec2.warroom;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** The war room's holographic table: the entity sits at the board's centre. */
public class HoloMapEntity extends Entity {
    /**
     * Synced so the client can draw the board at its size.
     */
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(HoloMapEntity.class, EntityDataSerializers.FLOAT);

    public HoloMapEntity(EntityType<? extends HoloMapEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults to 9, the same as the read fallback, so saves without a size keep 9.
        builder.define(SIZE, 9.0F);
    }

    /** The board's side, in blocks. */
    public float mapSize() {
        return entityData.get(SIZE);
    }

    private void setMapSize(float size) {
        // Private: the size only comes from saved data, so new tables keep 9.
        entityData.set(SIZE, size);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setMapSize(input.getFloatOr("size", 9.0F));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("size", mapSize());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }
}
