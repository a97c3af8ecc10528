/*
 * Client start-up loads the saved consent and device choice, starts the device scan and registers
 * the client tick handlers, model layers, the watcher renderer and each feature module's own
 * hooks. Last, it adds a tick hook that acts only while the title screen is shown. The first time
 * the title screen appears in a session it is replaced by the intro, whose finish callback picks
 * the next screen. After that, the disclaimer is pushed over the title screen whenever consent is
 * still not accepted.
 */
package fr.valrivio.rec2.client;

import fr.valrivio.rec2.Rec2;
import fr.valrivio.rec2.client.ads.Ads;
import fr.valrivio.rec2.client.assistant.Assistant;
import fr.valrivio.rec2.client.consent.Consent;
import fr.valrivio.rec2.client.consent.DisclaimerScreen;
import fr.valrivio.rec2.client.delivery.DeliveryClient;
import fr.valrivio.rec2.client.dev.DevSkin;
import fr.valrivio.rec2.client.dev.StoryCommands;
import fr.valrivio.rec2.client.devices.DeviceChoice;
import fr.valrivio.rec2.client.devices.Devices;
import fr.valrivio.rec2.client.ending.Ending;
import fr.valrivio.rec2.client.ending.EndingMusic;
import fr.valrivio.rec2.client.ending.PlayerFace;
import fr.valrivio.rec2.client.entity.WatcherModel;
import fr.valrivio.rec2.client.entity.WatcherRenderer;
import fr.valrivio.rec2.client.glitch.BuiltEffect;
import fr.valrivio.rec2.client.haunt.MMail;
import fr.valrivio.rec2.client.head.PlayerHead;
import fr.valrivio.rec2.client.intro.IntroScreen;
import fr.valrivio.rec2.client.look.WorldFade;
import fr.valrivio.rec2.client.pc.FoufleMap;
import fr.valrivio.rec2.client.pc.PcScreen;
import fr.valrivio.rec2.client.video.UcubeVideos;
import fr.valrivio.rec2.client.warroom.WarRoomClient;
import fr.valrivio.rec2.client.world.WorldLauncher;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ModelLayerRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Rec2Client implements ClientModInitializer {

    public static final String MOD_ID = "rec2";
    /**
     * Static and never reset, so the intro plays at most once per client process, on the first
     * title screen reached.
     */
    private static boolean introPlayed = false;

    @Override
    public void onInitializeClient() {
        // Consent and device choice are loaded during start-up, before any tick runs, so the
        // title-screen hook below reads the loaded consent state.
        Consent.load();
        DeviceChoice.load();
        Devices.startScan();
        ClientTickEvents.END_CLIENT_TICK.register(DevSkin::tick);
        BuiltEffect.register();

        ModelLayerRegistry.registerModelLayer(WatcherRenderer.LAYER, WatcherModel::createLayer);
        ModelLayerRegistry.registerModelLayer(PlayerFace.GENERATED, PlayerFace::generatedLayer);
        ModelLayerRegistry.registerModelLayer(PlayerFace.SKIN, PlayerFace::skinLayer);
        EntityRendererRegistry.register(Rec2.WATCHER, WatcherRenderer::new);
        DeliveryClient.register();
        Assistant.register();
        PcScreen.register();
        UcubeVideos.register();
        WorldFade.register();
        MMail.register();
        Ads.register();
        FoufleMap.register();
        StoryCommands.register();
        PlayerHead.register();
        Ending.register();
        EndingMusic.register();
        WarRoomClient.register();

        // Runs after every client tick; current is captured here and is used both as the return
        // screen and as the parent passed to the disclaimer.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Screen current = client.gui.screen();
            if (!(current instanceof TitleScreen)) return;
            if (!introPlayed) {
                introPlayed = true;
                // The callback returns the screen to show once the intro ends. Outside the
                // development environment, with consent accepted, it returns the title screen and,
                // if the world exists, queues the launch with client.execute so it runs later on
                // the client thread instead of inside the callback. In every other case, including
                // any development run, it returns the disclaimer with true.
                client.gui.setScreen(new IntroScreen(() -> {
                    if (!FabricLoader.getInstance().isDevelopmentEnvironment() && Consent.isAccepted()) {
                        if (WorldLauncher.worldExists(client)) client.execute(() -> WorldLauncher.launch(client, current));
                        return current;
                    }
                    return new DisclaimerScreen(current, true);
                }));
            } else if (!Consent.isAccepted()) {
                client.gui.setScreen(new DisclaimerScreen(current, false));
            }
        });
    }
}
