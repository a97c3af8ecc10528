package fr.valrivio.rec2.client.consent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/**
 * An older version, or a value other than true, reads as not accepted.
 */
class ConsentTest {
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("rec2").resolve("consentement.properties");

    @Test
    void olderVersionIsNotAccepted() throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, "version=0\naccepte=true\n");
        Consent.load();
        assertFalse(Consent.isAccepted());
        Files.writeString(file, "version=1\naccepte=oui\n");
        Consent.load();
        assertFalse(Consent.isAccepted());
        // Removed so other tests find no consent file.
        Files.delete(file);
    }
}
