package fr.valrivio.rec2.client.assistant;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Shows the config button on Mod Menu's list. */
public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The settings screen opens with Mod Menu's screen as the parent it returns to on close.
        return AssistantScreen::new;
    }
}
