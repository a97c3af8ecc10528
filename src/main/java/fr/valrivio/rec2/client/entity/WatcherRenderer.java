package fr.valrivio.rec2.client.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.valrivio.rec2.client.ending.Ending;
import fr.valrivio.rec2.client.ending.PlayerFace;
import fr.valrivio.rec2.entity.WatcherEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;

/**
 * Rend le Watcher. Chaque tête garde un temps propre
 * (state.seed + state.ageInTicks) et, sur un cycle de 30 ticks, une courte phase
 * de glitch y choisit une nouvelle tête.
 */
public class WatcherRenderer extends MobRenderer<WatcherEntity, WatcherRenderState, WatcherModel> {

    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("rec2", "watcher"), "main");
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("rec2", "textures/entity/watcher.png");
    /**
     * Cycle length in ticks. Each cycle starts with the glitch phase, and the rest of it holds a
     * single head.
     */
    private static final int CYCLE = 30; // ticks par cycle (~1.5s)
    /** Commande debug : force la tête (ou "cycle"). null = auto. */
    public static volatile String forcedHead = null;

    public WatcherRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WatcherModel(ctx.bakeLayer(LAYER)), 0.5f);
        this.addLayer(new PlayerFace.Layer(this,
                ctx.bakeLayer(PlayerFace.GENERATED), ctx.bakeLayer(PlayerFace.SKIN)));
    }

    @Override
    public WatcherRenderState createRenderState() {
        return new WatcherRenderState();
    }

    @Override
    public void extractRenderState(WatcherEntity entity, WatcherRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The entity id is stable for the entity's lifetime, so a given Watcher picks the same
        // head sequence every frame.
        int seed = entity.getId(); // par entité : une graine différente par tête
        state.seed = seed;
        // seed * 7 shifts each entity's phase so Watchers don't switch together. For example, seed
        // 5 adds 35 ticks, which puts it 5 ticks into its second cycle.
        float t = state.ageInTicks + seed * 7; // temps interne propre à la tête
        // floor keeps cycle boundaries consistent. inCycle is then always in 0..CYCLE.
        int cycle = (int) Math.floor(t / CYCLE);
        float inCycle = t - cycle * CYCLE;

        // The keys cycle*3, cycle*3+1 and cycle*3+2 give three separate hash inputs per cycle. The
        // glitch length, rest head and jump offset therefore vary independently.
        float glitchLen = 2f + WatcherModel.hash(seed, cycle * 3) * 4f; // 2..6 ticks (~0.1..0.3s)
        // Two frames per tick, so during the glitch the head changes every half tick.
        int frame = (int) (t * 2f); // le bruit "flickere" rapidement

        int restHead = headFromHash(WatcherModel.hash(seed, cycle * 3 + 1));

        // The glitch always occupies the start of the cycle, before the rest head appears.
        if (inCycle < glitchLen) {
            // Fades from 1.0 at inCycle 0 down to 0.5 at the end of the glitch. Halfway through
            // the glitch it gives 0.75.
            state.glitch = 1f - (inCycle / glitchLen) * 0.5f; // ~1.0 → 0.5
            state.glitchFrame = frame + seed * 131;
            state.head = (frame + (int) (WatcherModel.hash(seed, cycle * 3 + 2) * 3)) % 3; // saute vite
        } else {
            state.glitch = 0f;
            state.head = restHead;
        }
        // Set on every extraction, so only an explicit "player" value turns the face on.
        state.playerFace = false; // par défaut

        // The ending's choice takes precedence. The debug command applies only when the ending
        // returns null.
        String forced = Ending.watcherHead(entity.getId());
        if (forced == null) forced = forcedHead; // commande debug
        if (forced != null) {
            switch (forced) {
                case "cube" -> { state.glitch = 0f; state.head = WatcherRenderState.CUBE; }
                case "camera" -> { state.glitch = 0f; state.head = WatcherRenderState.CAMERA; }
                case "polaroid" -> { state.glitch = 0f; state.head = WatcherRenderState.POLAROID; }
                case "player" -> { state.glitch = 0f; state.playerFace = true; }
                // Faster debug cycle: 12-tick steps, where the first 3 ticks glitch from 1.0 down
                // to 0.5.
                case "cycle" -> {
                    int step = (int) (t / 12f);
                    state.head = (int) (WatcherModel.hash(seed, step) * 3);
                    float inStep = t - step * 12f;
                    state.glitch = inStep < 3f ? 1f - inStep / 6f : 0f;
                    state.glitchFrame = frame + seed * 131;
                }
                // Any unrecognised value freezes the camera head in full glitch, with a fixed
                // noise frame.
                default -> { state.glitch = 1f; state.glitchFrame = 7; state.head = WatcherRenderState.CAMERA; }
            }
        }
    }

    /**
     * For an evenly spread h: cube 67%, camera 16.5%, polaroid 16.5%.
     */
    private static int headFromHash(float h) {
        if (h < 0.67f) return WatcherRenderState.CUBE;   // le cube domine au repos
        if (h < 0.835f) return WatcherRenderState.CAMERA;
        return WatcherRenderState.POLAROID;
    }

    @Override
    protected void scale(WatcherRenderState state, PoseStack poseStack) {
        poseStack.scale(1.2F, 1.2F, 1.2F); // modèle agrandi 1.2x
    }

    @Override
    public Identifier getTextureLocation(WatcherRenderState s) {
        return TEXTURE;
    }
}
