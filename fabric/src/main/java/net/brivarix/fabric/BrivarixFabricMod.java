package net.brivarix.fabric;

import com.mojang.brigadier.CommandDispatcher;

import net.brivarix.common.BrivarixCore;
import net.brivarix.common.BuildInfo;
import net.brivarix.common.advancements.AdvancementUnlockPoller;
import net.brivarix.common.config.BrivarixConfig;
import net.brivarix.common.events.CoreConfig;
import net.brivarix.common.events.HttpEventApiClient;
import net.brivarix.common.events.QuestCore;
import net.brivarix.common.quests.QuestCompletionPoller;
import net.brivarix.common.whitelist.WhitelistPoller;
import net.brivarix.fabric.commands.BrivarixCommand;
import net.brivarix.fabric.listeners.FabricAdvancementListener;
import net.brivarix.fabric.listeners.FabricAdvancementToastNotifier;
import net.brivarix.fabric.listeners.FabricEventBridge;
import net.brivarix.fabric.listeners.FabricQuestBridge;
import net.brivarix.fabric.listeners.FabricQuestToastNotifier;
import net.brivarix.fabric.listeners.FabricStatsPoller;
import net.brivarix.fabric.quest.FabricEntityInspector;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entrypoint.
 *
 * <p>It is a {@link DedicatedServerModInitializer}: there is no client component, so nothing
 * registers client-only listeners.
 */
public final class BrivarixFabricMod implements DedicatedServerModInitializer {

    private static final Logger LOG = LoggerFactory.getLogger("Brivarix");

    private BrivarixCore core;
    private FabricAdapter adapter;
    private QuestCore questCore;

    @Override
    public void onInitializeServer() {
        BrivarixConfig cfg = FabricConfigLoader.loadOrCreate();
        this.adapter = new FabricAdapter(cfg);
        this.core = new BrivarixCore(adapter);

        // Register the command up front, even without a valid token.
        CommandRegistrationCallback.EVENT.register(
                (CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext ctx,
                        Commands.CommandSelection sel) -> BrivarixCommand.register(dispatcher, core, adapter));

        // Registration stops here without a valid token, so no listeners, pollers, datapack
        // install or quest pipeline exist; only the command above is live. The command therefore
        // has to cope with a core that was never started.
        if (!cfg.hasValidToken()) {
            LOG.warn("Brivarix installed but no API token set — edit {} and restart to enable "
                    + "stat tracking and advancements. Get a token at https://statsite.example/dashboard.",
                    FabricConfigLoader.configPath());
            return;
        }

        // The datapack is installed at SERVER_STARTING; after an update the installer reloads the
        // packs in-process (see FabricDatapackInstaller.reloadPacks).
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // A new installer is built on every SERVER_STARTING, so its installedVersion starts
            // empty and reflects only this start's install.
            FabricDatapackInstaller installer = new FabricDatapackInstaller(core.api(), LOG);
            installer.install(server);
            // Runs before core.start() on SERVER_STARTED, so the core already holds the datapack
            // version when it starts.
            core.setDatapackVersion(installer.installedVersion());
        });

        // Register every event listener + the scheduled stats poller.
        new FabricEventBridge(core).registerAll();
        // Listeners are registered during initialization, before any server exists; until
        // attachServer runs, adapter calls return empty or unavailable results.
        new FabricAdvancementListener(core).registerAll();
        // Kept in a local because the SERVER_STARTED callback below hands it the quest,
        // advancement and whitelist pollers it drives.
        FabricStatsPoller statsPoller = new FabricStatsPoller(core);
        statsPoller.registerAll();

        // Quests — a separate pipeline from the stats flusher above, with its own API client and
        // on-disk store under the config dir.
        HttpEventApiClient questApi = new HttpEventApiClient(
                cfg.apiBaseUrl(), cfg.apiToken(), "Brivarix-Plugin/" + BuildInfo.version());
        // Quest sends use the same interval as the stats flush, converted to milliseconds; the
        // config loader keeps it at 5 seconds or more.
        this.questCore = new QuestCore(questApi, adapter.scheduler(), adapter.logger(),
                FabricLoader.getInstance().getConfigDir().resolve("brivarix-quests"),
                CoreConfig.withSenderIntervalMs(cfg.flushInterval().toMillis()));
        // Registered now, but questCore.start() waits for SERVER_STARTED.
        new FabricQuestBridge(questCore, new FabricEntityInspector(), adapter.logger()).registerAll();

        // Advancement + quest poller start once the server is up and the API client exists.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // The server must be attached before core.start() so work the core begins can see the
            // live server and its online players.
            adapter.attachServer(server);
            core.start();
            questCore.start();
            // Quest-completion toasts for the online players, driven by the stats poller.
            FabricQuestToastNotifier notifier = new FabricQuestToastNotifier(server);
            // The player supplier is read again on each poll, so it always reflects who is online
            // at that moment, not at startup.
            QuestCompletionPoller questPoller = new QuestCompletionPoller(
                    core.api(),
                    () -> server.getPlayerList().getPlayers().stream()
                            .map(Entity::getUUID).toList(),
                    notifier, adapter.logger());
            // Set only after the server is up; until then the stats poller has no quest poller to
            // drive.
            statsPoller.setQuestCompletionPoller(questPoller);
            // Advancement-unlock toasts, also driven by the stats poller.
            FabricAdvancementToastNotifier advNotifier = new FabricAdvancementToastNotifier(
                    server, cfg.announceAchievements());
            // cfg.announceAchievements() is passed to the notifier, which decides what to do with
            // it.
            AdvancementUnlockPoller advPoller = new AdvancementUnlockPoller(
                    core.api(),
                    () -> server.getPlayerList().getPlayers().stream()
                            .map(Entity::getUUID).toList(),
                    advNotifier, adapter.logger());
            statsPoller.setAdvancementUnlockPoller(advPoller);
            // Whitelist sync, also driven by the stats poller.
            WhitelistPoller whitelistPoller = new WhitelistPoller(
                    core.api(), new FabricWhitelistApplier(server), adapter.logger());
            statsPoller.setWhitelistPoller(whitelistPoller);
        });

        // Stop workers and detach the server on graceful shutdown.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The quest core is stopped before the core, and the server is detached last so
            // nothing running during shutdown sees a null server too early.
            if (questCore != null) questCore.stop();
            core.stop();
            adapter.detachServer();
        });
    }
}
