// Stand-in for the host's DamageSource: what hurt an entity; nothing here deals damage.
package net.minecraft.world.damagesource;

public class DamageSource {
}
