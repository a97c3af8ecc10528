// Stand-in for the host's LevelStorageSource: the saves folder.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path getBaseDir() {
        return baseDir;
    }

    public boolean levelExists(String folder) {
        return Files.isDirectory(baseDir.resolve(folder));
    }
}
