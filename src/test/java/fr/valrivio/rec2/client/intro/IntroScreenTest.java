package fr.valrivio.rec2.client.intro;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import fr.valrivio.rec2.TestGame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class IntroScreenTest {
    @Test
    void theIntroRunsToItsEndThenHandsOverAndAKeySkipsIt() {
        Minecraft mc = TestGame.start();
        mc.leaveWorld();
        Screen next = new Screen(Component.literal("next")) {
        };
        mc.gui.setScreen(new IntroScreen(() -> next));
        // At 20 ticks a second, 100 ticks is 5 seconds, still inside the 7.4-second intro. Sixty
        // more ticks reach 8 seconds, past its end.
        TestGame.ticks(100);
        assertInstanceOf(IntroScreen.class, mc.gui.screen());
        // 7.4 seconds in all.
        TestGame.ticks(60);
        assertSame(next, mc.gui.screen());

        Screen other = new Screen(Component.literal("other")) {
        };
        mc.gui.setScreen(new IntroScreen(() -> other));
        // A few ticks in, well before the end, only the key can hand over.
        TestGame.ticks(5);
        TestGame.act("key space");
        assertSame(other, mc.gui.screen());
    }
}
