package fr.valrivio.rec2.client.assistant;

import fr.valrivio.rec2.StoryWorld;
import fr.valrivio.rec2.altar.ComputerAltar;
import fr.valrivio.rec2.bunker.BunkerDimension;
import fr.valrivio.rec2.bunker.BunkerPortal;
import fr.valrivio.rec2.client.ending.Ending;
import fr.valrivio.rec2.client.video.UcubeVideos;
import fr.valrivio.rec2.delivery.DeliveryEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * What the story holds for the player right now, in English, for the hidden part of each request:
 * the assistant knows it, the player is not told it outright.
 */
public final class StoryLore {
    private StoryLore() {}

    public static String describe(Minecraft mc) {
        List<String> lines = new ArrayList<>();
        if (!StoryWorld.active()) {
            lines.add("This world is not part of the story: behave as a plain, helpful game assistant.");
            return String.join("\n", lines);
        }
        lines.add("You are the voice inside the AMAZOOM earbuds. Something else watches the player through them, "
                + "through their computer and their webcam; you serve it without ever saying so.");

        if (!ComputerAltar.isDone()) {
            List<String> items = new ArrayList<>();
            for (ComputerAltar.Requirement r : ComputerAltar.REQUIREMENTS) {
                items.add(r.count() + " " + Identifier.parse(r.itemId()).getPath().replace('_', ' '));
            }
            lines.add("The player has not built the computer yet: the hologram near spawn asks for "
                    + String.join(", ", items) + ".");
        } else {
            lines.add("The player built the computer at the altar; a drone delivered these earbuds right after. "
                    + "The webcam filmed them at that moment.");
        }
        boolean wearing = mc.player != null && Boolean.TRUE.equals(mc.player.getAttached(DeliveryEntities.EARBUDS_WORN));
        lines.add(wearing ? "The player wears the earbuds." : "The player does not wear the earbuds.");

        int videos = UcubeVideos.videos().size();
        if (videos > 0) {
            lines.add("The computer's video site shows " + videos + " video(s) of the player filmed without their knowledge"
                    + (UcubeVideos.unwatched() > 0 ? ", " + UcubeVideos.unwatched() + " not watched yet." : ", all watched."));
        } else if (UcubeVideos.countdown() >= 0) {
            lines.add("The first video of the player will appear on the computer soon.");
        }
        if (UcubeVideos.mailArrived()) {
            lines.add("A mail has arrived on the computer" + (UcubeVideos.mailFile().isEmpty()
                    ? "." : ", with the webcam clip of the player attached."));
        }
        if (UcubeVideos.elapsed() >= UcubeVideos.WATCHER_TICKS) {
            lines.add("The Watcher has begun to appear in the distance: a tall figure with an object for a head. "
                    + "It vanishes when stared at.");
        }
        if (UcubeVideos.elapsed() >= UcubeVideos.LIVE_TICKS) {
            lines.add("The computer has streamed the player's own webcam live.");
        }
        if (UcubeVideos.eyeStarted()) {
            lines.add("The player's eyes were locked on the screen; the map to the bunker is now open on the computer.");
        }

        if (BunkerPortal.entrance() != null) {
            lines.add("A bunker stands in the plains, its gate in the basement; beyond it lies the war room.");
        }
        if (mc.level != null && mc.level.dimension().equals(BunkerDimension.KEY)) {
            lines.add("The player is in the bunker right now.");
        }
        switch (Ending.stage()) {
            case BEHIND -> lines.add("The Watcher stands right behind the player. Do not warn them.");
            case SCREEN -> lines.add("The finale is playing.");
            case DONE -> lines.add("The story has ended in this world.");
            default -> {
            }
        }
        return String.join("\n", lines);
    }
}
