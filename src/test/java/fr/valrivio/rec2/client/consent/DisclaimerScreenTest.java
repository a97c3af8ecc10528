package fr.valrivio.rec2.client.consent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.valrivio.rec2.TestGame;
import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.devices.Devices;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.Test;

class DisclaimerScreenTest {
    @Test
    void continueNeedsTheBoxThenSavesConsentAndDevicesAndOpensTheSetup() throws Exception {
        Minecraft mc = TestGame.start();
        mc.leaveWorld();
        Path consent = FabricLoader.getInstance().getConfigDir().resolve("rec2").resolve("consentement.properties");
        // Removed so nothing is accepted before the screen.
        Files.deleteIfExists(consent);
        Consent.load();
        Devices.startScan();
        while (Devices.resultIfReady() == null) Thread.sleep(20);

        mc.gui.setScreen(new DisclaimerScreen(new TitleScreen(), true));
        TestGame.ticks(2);
        String text = TestGame.screenText();
        // No devices are found here, so both are reported missing.
        assertTrue(text.contains("WARNING") && text.contains("No camera") && text.contains("No microphone"), text);

        TestGame.clickText("Continue");
        // Continue does nothing until the box is ticked, and no file is written.
        assertInstanceOf(DisclaimerScreen.class, mc.gui.screen());
        assertFalse(Files.exists(consent));

        TestGame.clickText("I understand");
        TestGame.clickText("Continue");
        assertInstanceOf(AiSetupScreen.class, mc.gui.screen());
        assertTrue(Files.readString(consent).contains("version=1"));
        DeviceChoice.load();
        // No device found is saved as empty names.
        assertEquals("", DeviceChoice.camera());
        assertEquals("", DeviceChoice.microphone());

        // Quit closes the game.
        mc.gui.setScreen(new DisclaimerScreen(new TitleScreen(), false));
        TestGame.clickText("Quit");
        assertFalse(mc.isRunning());
        mc.gui.setScreen(null);
    }

    @Test
    void theDropdownPicksAnEntryAndOffersNone() {
        Dropdown dd = new Dropdown();
        dd.setBounds(10, 10, 100);
        // The list starts on the second entry.
        dd.setOptions(List.of("None", "Cam A", "Cam B"), 1);
        assertEquals(1, dd.selectedIndex());
        // A click in the closed header opens the list.
        assertTrue(dd.mouseClicked(20, 15, 240));
        assertTrue(dd.isOpen());
        // The centre of entry 0 while the list is open.
        double[] none = dd.testItemCenter(0, 240);
        dd.mouseClicked(none[0], none[1], 240);
        assertFalse(dd.isOpen());
        assertEquals(0, dd.selectedIndex());
        dd.mouseClicked(20, 15, 240);
        double[] b = dd.testItemCenter(2, 240);
        dd.mouseClicked(b[0], b[1], 240);
        assertEquals(2, dd.selectedIndex());
    }
}
