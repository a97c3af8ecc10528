package fr.valrivio.rec2.client.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceChoiceTest {
    @Test
    void theDshowListGivesCamerasAndMicrophones() {
        // Lines in the dshow format. A quoted name followed by (video) or (audio) is a device.
        // Alternative name lines and other lines are skipped.
        Devices.Found found = Devices.parse(List.of(
                "[dshow @ 000001] \"Integrated Camera\" (video)",
                "[dshow @ 000001]   Alternative name \"@device_pnp_\\\\?\\usb#vid\"",
                "[dshow @ 000001] \"Microphone (Realtek Audio)\" (audio)",
                "dummy: Immediate exit requested"));
        assertEquals(List.of("Integrated Camera"), found.cameras());
        assertEquals(List.of("Microphone (Realtek Audio)"), found.microphones());
    }
}
