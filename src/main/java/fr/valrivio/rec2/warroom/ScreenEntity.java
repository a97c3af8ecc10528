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

/** A wall screen of the war room: the entity sits at the panel's centre and faces its yaw. */
public class ScreenEntity extends Entity {
    /**
     * Width, height and content are synced so clients can draw the panel.
     */
    private static final EntityDataAccessor<Float> WIDTH = SynchedEntityData.defineId(ScreenEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> HEIGHT = SynchedEntityData.defineId(ScreenEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> CONTENT = SynchedEntityData.defineId(ScreenEntity.class, EntityDataSerializers.STRING);

    public ScreenEntity(EntityType<? extends ScreenEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // 4 × 2.25 is 16:9. The read fallbacks repeat these values; keep them matching.
        builder.define(WIDTH, 4.0F);
        builder.define(HEIGHT, 2.25F);
        builder.define(CONTENT, WarRoom.DEFAULT_CONTENT);
    }

    /**
     * Values set on the server reach tracking clients through the synced data.
     */
    public void setSize(float width, float height) {
        entityData.set(WIDTH, width);
        entityData.set(HEIGHT, height);
    }

    public void setContent(String content) {
        entityData.set(CONTENT, content);
    }

    public float screenWidth() {
        return entityData.get(WIDTH);
    }

    public float screenHeight() {
        return entityData.get(HEIGHT);
    }

    public String content() {
        return entityData.get(CONTENT);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setSize(input.getFloatOr("width", 4.0F), input.getFloatOr("height", 2.25F));
        // A save without content shows DEFAULT_CONTENT.
        setContent(input.getStringOr("content", WarRoom.DEFAULT_CONTENT));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("width", screenWidth());
        output.putFloat("height", screenHeight());
        output.putString("content", content());
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Ignores all damage.
        return false;
    }
}
