package fr.valrivio.rec2.client.look;

import com.mojang.brigadier.arguments.FloatArgumentType;

import fr.valrivio.rec2.client.video.UcubeVideos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * The world, fading.
 *
 * <p>Sky, fog, sunrise and plant tints are desaturated and darkened by a level
 * between 0 and 1 that follows the video playback clock, unless pinned by a
 * command.
 *
 * <p>Plant tints are baked per chunk section, so the level used for them moves
 * in {@value #STEPS} discrete steps, and each step change marks the loaded
 * sections dirty so they are rebuilt.
 */
public final class WorldFade {

	/**
	 * Plant level granularity: each step is about 4.2% of the fade, and each change costs one
	 * rebuild of every loaded section.
	 */
	private static final int STEPS = 24;

	/** Desaturation and darkening amounts at full fade. */
	static final float SKY_DESAT = 0.70f;
	static final float SKY_DARK = 0.38f;
	static final float FOG_DESAT = 0.65f;
	static final float FOG_DARK = 0.32f;
	static final float SUNRISE_DESAT = 0.80f;
	/** At full fade the sunrise keeps 45% of its alpha. */
	static final float SUNRISE_FADE = 0.55f;
	/** Plant tints fade more gently than the sky and fog. */
	static final float PLANT_DESAT = 0.62f;
	static final float PLANT_DARK = 0.12f;

	/** Slightly cool tint applied to the grey that faded colours are pulled toward. */
	private static final Vector3fc COLD_GREY = new Vector3f(0.97f, 1.0f, 1.03f);

	/** NaN follows the clock; anything else pins a level (0..1). */
	private static float forced = Float.NaN;
	/** The step the loaded sections were last rebuilt for. */
	private static volatile int appliedStep;

	private WorldFade() {}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(WorldFade::tick);

		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
				dispatcher.register(ClientCommands.literal("rec")
						.then(ClientCommands.literal("fade")
								// "glitch": fire one right now, whatever the
								// auto timer is doing.
								.then(ClientCommands.literal("glitch")
										.executes(ctx -> {
											glitchNow();
											return 1;
										}))
								.then(ClientCommands.literal("auto")
										.executes(ctx -> {
											forced = Float.NaN;
											ctx.getSource().sendFeedback(
													Component.translatable("rec2.fade.auto", percent(level())));
											return 1;
										}))
								.then(ClientCommands.argument("level", FloatArgumentType.floatArg(0, 1))
										.executes(ctx -> {
											forced = FloatArgumentType.getFloat(ctx, "level");
											ctx.getSource().sendFeedback(Component.translatable(
													"rec2.fade.forced", percent(forced)));
											return 1;
										})))));
	}

	/** Pins the level, overriding the video clock until reset. */
	public static void force(float level) {
		forced = level;
	}

	/** The level the next frame will be drawn at (0..1). */
	public static float level() {
		if (!Float.isNaN(forced)) {
			return forced;
		}
		return curve(UcubeVideos.elapsed());
	}

	/**
	 * Elapsed playback to level.
	 *
	 * <p>A quadratic rise to 0.2 over the first 18000, then an eased climb to 1
	 * over the next 30000.
	 */
	public static float curve(int elapsed) {
		// Negative or zero playback means no fade; 18000 gives 0.2 exactly, 48000 and beyond give
		// 1.
		if (elapsed <= 0) {
			return 0.0f;
		}
		final float early = 0.20f;
		if (elapsed < 18_000) {
			float t = elapsed / 18_000f;
			return early * t * t;
		}
		// Capped at 1, so the level holds at 1 after 48000. At t = 0.5 the blend is 0.45 + 0.2 =
		// 0.65, giving 0.2 + 0.8 * 0.65 = 0.72.
		float t = Math.min(1.0f, (elapsed - 18_000) / 30_000f);
		// blend of ease-out and smoothstep
		float eased = t * (2.0f - t) * 0.6f + (t * t * (3.0f - 2.0f * t)) * 0.4f;
		return early + (1.0f - early) * eased;
	}

	private static int step(float level) {
		// Level 0.5 maps to step 12; a level drifting across a half-step boundary triggers a
		// rebuild, while smaller changes do not.
		return Math.round(level * STEPS);
	}

	/** The level the last section rebuild used. */
	private static float plantLevel() {
		// Read from the step last applied, not the live level, so plant tints in rebuilt sections
		// all use one value and match until the next dirtying.
		return appliedStep / (float) STEPS;
	}

	private static void tick(Minecraft mc) {
		// Runs first, so the burst countdown advances even without a world.
		tickGlitch(mc);

		if (mc.level == null) {
			// No world to rebuild; just keep the step in line with the clock.
			appliedStep = step(level());
			return;
		}

		int step = step(level());
		if (step == appliedStep) {
			return;
		}
		// Stored before dirtying, so sections rebuilt from here on read the new plant level.
		appliedStep = step;

		// Dirty the whole loaded area once: colours are baked per chunk section,
		// and only marked sections are rebuilt.
		int r = mc.options.getEffectiveRenderDistance() + 1;
		SectionPos cam = SectionPos.of(mc.gameRenderer.mainCamera().position());
		mc.levelExtractor.setSectionRangeDirty(
				cam.x() - r, mc.level.getMinSectionY(), cam.z() - r,
				cam.x() + r, mc.level.getMaxSectionY(), cam.z() + r
		);
	}

	/** The faded sky colour, replaced by a glitch frame while a burst is running. */
	public static Vector3fc sky(Vector3fc color) {
		float f = level();
		// A zero level returns the input unchanged, skipping the allocation in fade.
		Vector3fc faded = f <= 0.0f ? color : fade(color, SKY_DESAT * f, SKY_DARK * f);
		// The glitch gets the unfaded colour too, since frame 0 and the strobe brightness work
		// from it.
		return glitchTicks > 0 ? glitchSky(color, faded) : faded;
	}

	// ------------------------------------------------------------------
	//  Glitch: once the fade is complete, the sky occasionally breaks up
	//  for a few ticks.
	// ------------------------------------------------------------------

	private static final Random GLITCH_RANDOM = new Random();
	/** -1 idle; otherwise ticks until the next glitch fires. */
	private static int glitchCountdown = -1;
	/** Ticks left in the burst in progress; 0 when idle. */
	private static volatile int glitchTicks;
	/** Which of the four glitch looks is being drawn. */
	private static volatile int glitchFrame;
	/** Shifts the strobe phase; chosen per burst. */
	private static volatile long glitchSeed;
	/** Ticks between glitches at full fade: 25-35 s at 20 Hz. */
	private static final int GLITCH_GAP_MIN = 500;
	private static final int GLITCH_GAP_MAX = 700;
	/** Burst length: 6-11 ticks. */
	private static final int GLITCH_MIN = 6;
	private static final int GLITCH_MAX = 11;

	public static boolean glitching() {
		return glitchTicks > 0;
	}

	/** Starts a glitch burst now. Also wired to {@code /rec fade glitch}. */
	public static void glitchNow() {
		glitchTicks = GLITCH_MIN + GLITCH_RANDOM.nextInt(GLITCH_MAX - GLITCH_MIN + 1);
		glitchSeed = GLITCH_RANDOM.nextLong();
		glitchFrame = 0;
	}

	/** Advances a running burst to a different frame, or counts down to the next burst. */
	private static void tickGlitch(Minecraft mc) {
		if (glitchTicks > 0) {
			glitchTicks--;
			// Adds 1 to 3 modulo 4, so each tick shows a different frame from the last.
			glitchFrame = (glitchFrame + 1 + GLITCH_RANDOM.nextInt(3)) % 4;
			return;
		}
		// Only in a world, not while paused, and only once fully faded.
		if (mc.level == null || mc.isPaused() || level() < 0.999f) {
			glitchCountdown = -1;
			return;
		}
		// A fresh gap of 500 to 700 ticks is drawn the first tick conditions hold; the burst fires
		// when it reaches 0.
		if (glitchCountdown < 0) {
			glitchCountdown = GLITCH_GAP_MIN + GLITCH_RANDOM.nextInt(GLITCH_GAP_MAX - GLITCH_GAP_MIN + 1);
		} else if (--glitchCountdown == 0) {
			glitchCountdown = -1;
			glitchNow();
		}
	}

	private static Vector3fc glitchSky(Vector3fc vanilla, Vector3fc faded) {
		// Floored at 0.05 so the strobe's light phase stays visible under a dark sky.
		float lum = Math.max(0.05f, luminance(vanilla));
		return switch (glitchFrame) {
			// Unfaded sky pushed toward blue.
			case 0 -> new Vector3f(clamp(vanilla.x() * 0.80f), clamp(vanilla.y() * 1.05f), clamp(vanilla.z() * 1.30f));
			// Near-black sky.
			case 1 -> new Vector3f(0.02f, 0.02f, 0.03f);
			// Inversion of the faded palette, leaning red.
			case 2 -> new Vector3f(clamp(1.0f - faded.x() * 0.60f), clamp((1.0f - faded.y()) * 0.35f), clamp((1.0f - faded.z()) * 0.30f));
			// Light/black strobe, toggling every 33 ms.
			default -> {
				// The seed offsets the phase so bursts do not all start on the same half of the
				// strobe.
				boolean on = (System.nanoTime() / 33_000_000L + glitchSeed) % 2L == 0L;
				yield on
						? new Vector3f(clamp(lum * 0.85f + 0.5f), clamp(lum * 0.85f + 0.5f), clamp(lum * 0.85f + 0.52f))
						: new Vector3f(0.0f, 0.0f, 0.0f);
			}
		};
	}

	public static Vector3fc fog(Vector3fc color) {
		float f = level();
		return f <= 0.0f ? color : fade(color, FOG_DESAT * f, FOG_DARK * f);
	}

	/** The sunrise gradient is desaturated and its alpha reduced. */
	public static Vector4fc sunrise(Vector4fc color) {
		float f = level();
		if (f <= 0.0f) {
			return color;
		}
		// Darkening is 0 here; the sunrise only loses saturation and alpha.
		Vector3fc rgb = fade(new Vector3f(color.x(), color.y(), color.z()), SUNRISE_DESAT * f, 0.0f);
		return new Vector4f(rgb.x(), rgb.y(), rgb.z(), color.w() * (1.0f - SUNRISE_FADE * f));
	}

	/** Pulls a colour toward its own grey, then darkens it. */
	private static Vector3fc fade(Vector3fc c, float desat, float dark) {
		float grey = luminance(c);
		float keep = 1.0f - dark;
		return new Vector3f(
				clamp((c.x() + (grey * COLD_GREY.x() - c.x()) * desat) * keep),
				clamp((c.y() + (grey * COLD_GREY.y() - c.y()) * desat) * keep),
				clamp((c.z() + (grey * COLD_GREY.z() - c.z()) * desat) * keep)
		);
	}

	/**
	 * Fades a block tint by the applied plant level. Redstone wire, water,
	 * water cauldrons, fluids and the untinted colour (-1) are left as they are.
	 */
	public static int plantTint(BlockState state, int argb) {
		float f = plantLevel();
		// The -1 check comes before plantColor so the untinted marker is not altered.
		if (f <= 0.0f || argb == -1 || state.is(Blocks.REDSTONE_WIRE) || state.is(Blocks.WATER_CAULDRON) || state.is(Blocks.WATER) || !state.getFluidState().isEmpty()) {
			return argb;
		}
		return plantColor(argb, f);
	}

	/**
	 * A tint source that fades the in-world and particle colours of its inner
	 * source; the plain {@link #color} is passed through unchanged.
	 */
	private record Fading(BlockTintSource inner) implements BlockTintSource {

		@Override
		public int color(BlockState state) {
			// The plain colour is not faded; only in-world and particle tints are.
			return this.inner.color(state);
		}

		@Override
		public int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
			return plantTint(state, this.inner.colorInWorld(state, level, pos));
		}

		@Override
		public int colorAsTerrainParticle(BlockState state, BlockAndTintGetter level, BlockPos pos) {
			return plantTint(state, this.inner.colorAsTerrainParticle(state, level, pos));
		}

		@Override
		public Set<Property<?>> relevantProperties() {
			return this.inner.relevantProperties();
		}
	}

	/**
	 * Keyed by the list itself, so equal lists share one wrapped copy; the key lists must not
	 * change afterwards or lookups miss.
	 */
	private static final Map<List<BlockTintSource>, List<BlockTintSource>> WRAPPED_LISTS
			= new ConcurrentHashMap<>();

	/**
	 * One wrapper per source, so repeated wraps return the same instance.
	 */
	private static final Map<BlockTintSource, BlockTintSource> WRAPPED = new ConcurrentHashMap<>();

	/** Wraps a tint source in a cached fading wrapper; null and already wrapped sources pass through. */
	public static BlockTintSource wrap(BlockTintSource source) {
		// Checking for Fading stops a source from being wrapped twice and faded twice.
		if (source == null || source instanceof Fading) {
			return source;
		}
		return WRAPPED.computeIfAbsent(source, Fading::new);
	}

	/**
	 * Returns a cached, unmodifiable copy of the list with every source
	 * wrapped; null and empty lists pass through.
	 */
	public static List<BlockTintSource> wrap(List<BlockTintSource> sources) {
		if (sources == null || sources.isEmpty()) {
			return sources;
		}
		return WRAPPED_LISTS.computeIfAbsent(sources, list -> {
			List<BlockTintSource> out = new ArrayList<>(list.size());
			for (BlockTintSource s : list) {
				out.add(wrap(s));
			}
			return Collections.unmodifiableList(out);
		});
	}

	/** Desaturates and darkens an ARGB colour by level {@code f}, keeping its alpha. */
	public static int plantColor(int argb, float f) {
		float r = ((argb >> 16) & 0xFF) / 255.0f;
		float g = ((argb >> 8) & 0xFF) / 255.0f;
		float b = (argb & 0xFF) / 255.0f;

		float grey = 0.2126f * r + 0.7152f * g + 0.0722f * b;
		float desat = PLANT_DESAT * f;
		float keep = 1.0f - PLANT_DARK * f;

		r = clamp((r + (grey - r) * desat) * keep);
		g = clamp((g + (grey - g) * desat) * keep);
		b = clamp((b + (grey - b) * desat) * keep);

		// The original alpha byte is kept; channels are re-rounded to 0..255. Grass 0xFF80F040 at
		// f = 1 becomes roughly 0xFFB2D694.
		return (argb & 0xFF000000) | (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static float luminance(Vector3fc c) {
		return 0.2126f * c.x() + 0.7152f * c.y() + 0.0722f * c.z();
	}

	private static float clamp(float v) {
		return Math.clamp(v, 0.0f, 1.0f);
	}

	private static String percent(float level) {
		// Whole percent, e.g. 0.726 becomes "73".
		return String.valueOf(Math.round(level * 100));
	}
}
