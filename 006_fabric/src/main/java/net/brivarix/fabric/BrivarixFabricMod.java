package net.brivarix.fabric;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.fabric.commands.BrivarixCommand;
import net.brivarix.fabric.listeners.FabricAdvancementListener;
import net.brivarix.fabric.listeners.FabricEventBridge;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Brivarix Fabric entrypoint. Wires the core, the event listeners, the
 * stats poller, the quest engine and the backend pollers.
 */
public final class BrivarixFabricMod implements DedicatedServerModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("Brivarix");

    private BrivarixCore core;
    private FabricAdapter adapter;
    private net.brivarix.common.events.QuestCore questCore;

    @Override
    public void onInitializeServer() {
        // Config is read before anything else because the adapter, core and quest client all take
        // values from it.
        BrivarixConfig cfg = FabricConfigLoader.loadOrCreate();
        this.adapter = new FabricAdapter(cfg);
        this.core = new BrivarixCore(adapter);

        // Commands are registered even without a valid token, so the command stays available on an
        // unconfigured server.
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) ->
                        BrivarixCommand.register(dispatcher, core, adapter));

        // Without a token the method returns here, and none of the listeners, pollers or lifecycle
        // hooks below are registered.
        if (!cfg.hasValidToken()) {
            LOG.warn("Brivarix installed but no API token set — edit {} " +
                    "and restart to enable stat tracking and advancements. " +
                    "Get a token at https://portal.example/dashboard.",
                    FabricConfigLoader.configPath());
            return;
        }

        // Remove the retired Brivarix achievements datapack if it is still
        // installed; the backend engine detects achievements now.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Runs at SERVER_STARTING, because the world path is only known once a server instance
            // exists.
            java.nio.file.Path datapacksDir = server.getWorldPath(LevelResource.DATAPACK_DIR);
            // A non-null result is the name of what was removed; null means nothing was removed.
            String removed = net.brivarix.common.datapack.DatapackUninstaller.removeFrom(datapacksDir, LOG::warn);
            if (removed != null) {
                LOG.info("Removed the retired Brivarix datapack ({}) — achievements are now " +
                        "detected by the backend engine.", removed);
            }
        });

        // Wire the event-bus listeners into BrivarixCore.
        new FabricEventBridge(core).registerAll();
        // Listeners are registered during init, before the server starts, so no early events are
        // missed.
        new FabricAdvancementListener(core).registerAll();

        // Stats poller; the backend pollers are attached once the server has started.
        net.brivarix.fabric.listeners.FabricStatsPoller statsPoller =
                new net.brivarix.fabric.listeners.FabricStatsPoller(core);
        // The three backend pollers are attached to this poller later, in SERVER_STARTED.
        statsPoller.registerAll();

        // Quest engine: created and its listeners registered during init,
        // started only once SERVER_STARTED fires.
        var questApi = new net.brivarix.common.events.HttpEventApiClient(
                cfg.apiBaseUrl(),
                cfg.apiToken(),
                "Brivarix-Plugin/" + net.brivarix.common.BuildInfo.version());
        // Quest state lives under the config directory in "brivarix-quests". The sender interval
        // reuses flushInterval in milliseconds, e.g. 30s gives 30000.
        this.questCore = new net.brivarix.common.events.QuestCore(
                questApi,
                adapter.scheduler(),
                adapter.logger(),
                net.fabricmc.loader.api.FabricLoader.getInstance()
                        .getConfigDir()
                        .resolve("brivarix-quests"),
                net.brivarix.common.events.CoreConfig.withSenderIntervalMs(
                        cfg.flushInterval().toMillis()));
        new net.brivarix.fabric.listeners.FabricQuestBridge(
                questCore,
                new net.brivarix.fabric.quest.FabricEntityInspector(),
                adapter.logger())
                .registerAll();

        // The order matters: the server is attached before core.start() so the adapter can see
        // players and health from the first tick.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            adapter.attachServer(server);
            core.start();
            // QuestCore starts once the server is up and can list its players.
            questCore.start();

            // Quest completion poller, announced through toasts.
            net.brivarix.fabric.listeners.FabricQuestToastNotifier qNotifier =
                    new net.brivarix.fabric.listeners.FabricQuestToastNotifier(server);
            // The player supplier reads the live player list on each poll, so joins and leaves are
            // picked up without rebuilding.
            net.brivarix.common.quests.QuestCompletionPoller qPoller =
                    new net.brivarix.common.quests.QuestCompletionPoller(
                            core.api(),
                            () -> server.getPlayerList().getPlayers().stream()
                                    .map(net.minecraft.world.entity.Entity::getUUID)
                                    .toList(),
                            qNotifier,
                            adapter.logger());
            // Each setter attaches a poller to statsPoller; nothing attaches them before
            // SERVER_STARTED.
            statsPoller.setQuestCompletionPoller(qPoller);

            // Poll unlocked achievements and announce them.
            net.brivarix.fabric.listeners.FabricAdvancementToastNotifier advNotifier =
                    new net.brivarix.fabric.listeners.FabricAdvancementToastNotifier(
                            server, cfg.announceAchievements());
            net.brivarix.common.advancements.AdvancementUnlockPoller advPoller =
                    new net.brivarix.common.advancements.AdvancementUnlockPoller(
                            core.api(),
                            () -> server.getPlayerList().getPlayers().stream()
                                    .map(net.minecraft.world.entity.Entity::getUUID)
                                    .toList(),
                            advNotifier,
                            adapter.logger());
            statsPoller.setAdvancementUnlockPoller(advPoller);

            // Apply pending whitelist entries from the backend to the in-game whitelist.
            net.brivarix.common.whitelist.WhitelistPoller wlPoller =
                    new net.brivarix.common.whitelist.WhitelistPoller(
                            core.api(),
                            new net.brivarix.fabric.FabricWhitelistApplier(server),
                            adapter.logger());
            statsPoller.setWhitelistPoller(wlPoller);
        });

        // Shutdown runs in reverse of startup: quests first, then core, then the server is
        // detached so later adapter calls see no server.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // questCore may still be null if initialisation stopped part way.
            if (questCore != null) questCore.stop();
            core.stop();
            adapter.detachServer();
        });
    }
}
