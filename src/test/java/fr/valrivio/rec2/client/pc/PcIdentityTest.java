package fr.valrivio.rec2.client.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PcIdentityTest {
    @Test
    void documentedExamples() {
        // A first name is picked out of words like PC, DE or laptop and possessives, and it comes
        // back capitalised.
        assertEquals("Lucas", PcIdentity.fromComputerName("PC-DE-LUCAS"));
        assertEquals("Emma", PcIdentity.fromComputerName("Emma-laptop"));
        assertEquals("Marie", PcIdentity.fromComputerName("Marie'S PC"));
        assertEquals("Thomas", PcIdentity.fromComputerName("THOMAS-PC"));
        assertEquals("Anne", PcIdentity.fromComputerName("PC-DE-L'ANNE"));
        // A name holding no first name, like a default DESKTOP- name, or a blank one gives null.
        assertNull(PcIdentity.fromComputerName("DESKTOP-6KHLE3A"));
        assertNull(PcIdentity.fromComputerName(" "));
    }
}
