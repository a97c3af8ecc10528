package fr.valrivio.rec2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rename to rec2, with two safety nets: old world/config folders are renamed,
 * and old registry ids keep working through aliases.
 */
public final class LegacyIds {

	/**
	 * Namespace used before the rename; its length also sets where the suffix starts when an old
	 * world file name is rewritten.
	 */
	public static final String OLD = "iltevoit";

	private static final Logger LOGGER = LoggerFactory.getLogger(Rec2.MOD_ID);

	/** Old ids already aliased, per registry. */
	private static final Map<Registry<?>, Set<Identifier>> ALIASED = new HashMap<>();

	private LegacyIds() {
	}

	/** Renames the old config and game folders to rec2. */
	public static void migrateGameFolders() {
		FabricLoader loader = FabricLoader.getInstance();
		move(loader.getConfigDir().resolve(OLD), loader.getConfigDir().resolve(Rec2.MOD_ID));
		move(loader.getGameDir().resolve(OLD), loader.getGameDir().resolve(Rec2.MOD_ID));
	}

	/** On server start, renames a world's iltevoit_* files (and dimension folder) to rec2_*. */
	public static void register() {
		ServerLifecycleEvents.SERVER_STARTING.register(LegacyIds::migrateWorld);
	}

	/**
	 * Point every old iltevoit:* registry id at its rec2 twin, so ids written
	 * before the rename keep resolving.
	 */
	public static void addAliases() {
		for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
			for (Identifier id : registry.keySet()) {
				if (!id.getNamespace().equals(Rec2.MOD_ID)) {
					continue;
				}
				Identifier old = Identifier.fromNamespaceAndPath(OLD, id.getPath());
				// The set stops a second call from aliasing the same id again, and an existing old
				// id is left in place so an alias never shadows a real entry.
				if (ALIASED.computeIfAbsent(registry, r -> new HashSet<>()).add(old) && !registry.containsKey(old)) {
					try {
						registry.addAlias(old, id);
					} catch (RuntimeException e) {
						LOGGER.warn("No alias {} -> {}", old, id, e);
					}
				}
			}
		}
	}

	private static void migrateWorld(MinecraftServer server) {
		Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		try (Stream<Path> files = Files.list(root)) {
			// The listing is collected before moving so renames never run while the directory
			// stream is still open. For example, "iltevoit_data.dat" becomes "rec2_data.dat".
			files.filter(p -> p.getFileName().toString().startsWith(OLD + "_"))
					.toList()
					.forEach(p -> move(p, p.resolveSibling(
							Rec2.MOD_ID + p.getFileName().toString().substring(OLD.length()))));
		} catch (IOException e) {
			LOGGER.warn("Could not look for old files in {}", root, e);
		}
		move(root.resolve("dimensions").resolve(OLD), root.resolve("dimensions").resolve(Rec2.MOD_ID));
	}

	private static void move(Path from, Path to) {
		// Nothing moves when the source is missing or the target already exists, so a rename never
		// overwrites rec2 data and repeated runs do nothing.
		if (!Files.exists(from) || Files.exists(to)) {
			return;
		}
		try {
			Files.move(from, to);
			LOGGER.info("Renamed {} to {}", from, to.getFileName());
		} catch (IOException e) {
			LOGGER.warn("Could not rename {} to {}", from, to, e);
		}
	}
}
