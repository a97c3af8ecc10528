package fr.valrivio.rec2.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The watcher. It has no goals of its own: the story places it, turns it and removes it.
 */
public class WatcherEntity extends Monster {
	public WatcherEntity(EntityType<? extends WatcherEntity> type, Level level) {
		super(type, level);
		// Never despawns on its own; the story removes it.
		setPersistenceRequired();
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Speed 0 and knockback resistance 1 keep it where it was put, even when hit.
		return Monster.createMonsterAttributes()
				.add(Attributes.MAX_HEALTH, 200)
				// It is put somewhere and stays there.
				.add(Attributes.MOVEMENT_SPEED, 0)
				.add(Attributes.KNOCKBACK_RESISTANCE, 1)
				.add(Attributes.FOLLOW_RANGE, 64);
	}
}
