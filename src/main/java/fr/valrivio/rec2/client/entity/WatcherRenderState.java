package fr.valrivio.rec2.client.entity;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

/**
 * Head codes stay in 0..2, so the renderer's "* 3" and "% 3" results always land on one of these
 * three constants.
 */
public class WatcherRenderState extends LivingEntityRenderState {
    /** Graine stable (id de l'entité), pour des artefacts différents par tête. */
    public int seed;
    /** Tête actuelle : 0 cube, 1 caméra, 2 polaroid. */
    public int head;

    public static final int CUBE = 0;
    public static final int CAMERA = 1;
    public static final int POLAROID = 2;
    /** 0..1 pendant un changement de tête ; sinon 0. */
    public float glitch;
    /** Compteur de frame pour le bruit du glitch. */
    public int glitchFrame;
    /** Tête du joueur plaquée sur la boîte. */
    public boolean playerFace;
}
