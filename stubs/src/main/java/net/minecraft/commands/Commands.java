// Stand-in for the host's Commands: prints each command run. Of vanilla commands only what the mod's jobs
// need is carried out: setblock X Y Z BLOCK[props] and [execute in DIM run] tp TARGET X Y Z.
package net.minecraft.commands;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class Commands {
    private final MinecraftServer server;

    public Commands(MinecraftServer server) {
        this.server = server;
    }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String c = command.startsWith("/") ? command.substring(1) : command;
        System.out.println("[command] " + c);
        try {
            ServerLevel level = server.overworld();
            if (c.startsWith("execute in ")) {
                String[] w = c.split(" ", 5);
                level = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(w[2])));
                c = w[4];
            }
            String[] w = c.split(" ");
            if (w[0].equals("setblock") && w.length >= 5) {
                level.setBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), parseState(w[4]), 3);
            } else if ((w[0].equals("tp") || w[0].equals("teleport")) && w.length >= 5) {
                Entity target = null;
                for (ServerLevel l : server.getAllLevels()) {
                    // Only a UUID is read as the target here, whereas the game also takes names
                    // and selectors.
                    Entity e = l.getEntity(UUID.fromString(w[1]));
                    if (e != null) target = e;
                }
                if (target == null) throw new IllegalArgumentException("No entity was found");
                // Relative ~ and ^ coordinates, which the game accepts, fail to parse here.
                Vec3 to = new Vec3(coordinate(w[2], true), coordinate(w[3], false), coordinate(w[4], true));
                float yRot = target.getYRot();
                float xRot = target.getXRot();
                if (w.length > 8 && w[5].equals("facing")) {
                    // Turned toward the point, from the eyes.
                    double dx = coordinate(w[6], true) - to.x, dy = coordinate(w[7], false) - (to.y + target.getEyeHeight());
                    double dz = coordinate(w[8], true) - to.z;
                    yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
                    xRot = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
                } else if (w.length > 6) {
                    yRot = Float.parseFloat(w[5]);
                    xRot = Float.parseFloat(w[6]);
                }
                target.teleport(new TeleportTransition(level, to, Vec3.ZERO, yRot, xRot, TeleportTransition.DO_NOTHING));
            }
        } catch (RuntimeException e) {
            // Errors are only printed here; the game reports them to the command source.
            System.out.println("[command] failed: " + e.getMessage());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState parseState(String text) {
        int bracket = text.indexOf('[');
        String id = bracket < 0 ? text : text.substring(0, bracket);
        if (!BuiltInRegistries.BLOCK.containsKey(Identifier.parse(id))) throw new IllegalArgumentException("Unknown block type '" + id + "'");
        BlockState state = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id)).defaultBlockState();
        if (bracket >= 0) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=");
                Property p = state.getBlock().getStateDefinition().getProperty(kv[0]);
                if (p == null) throw new IllegalArgumentException("Block " + id + " does not have property '" + kv[0] + "'");
                Comparable value = kv.length > 1 ? p.parse(kv[1]) : null;
                if (value == null) throw new IllegalArgumentException("Block " + id + " does not accept '" + (kv.length > 1 ? kv[1] : "") + "' for " + kv[0] + " property");
                state = state.setValue(p, value);
            }
        }
        return state;
    }

    /** A coordinate as the game reads it: a whole number on X or Z stands for the block's centre. */
    private static double coordinate(String text, boolean centred) {
        double value = Double.parseDouble(text);
        return centred && !text.contains(".") ? value + 0.5 : value;
    }
}
