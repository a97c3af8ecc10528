// Stand-in for the host's Options: the player's game settings that the mod reads.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
