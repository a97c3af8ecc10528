// Stand-in for the host's CharacterEvent: one typed character.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    public String codepointAsString() {
        return Character.toString(codepoint);
    }

    public boolean isAllowedChatCharacter() {
        // The game also rejects the section sign (167); this stub allows it.
        return codepoint >= 32 && codepoint != 127;
    }
}
