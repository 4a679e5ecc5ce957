/*
 * Forge event handlers that tie the auth service to the server's lifecycle and hold back players
 * who have not yet authenticated. Server start loads AuthService early and only logs a failure,
 * since later handlers call AuthService.get() again. A join passes the player and a premium flag,
 * taken from the stored login outcome, to the offline manager. Quit, tick and stop are forwarded
 * to the manager or service. The blocking handlers share blocked(): an action by a ServerPlayer is
 * cancelled only while some player is pending and this one is not authenticated.
 */
package com.miteza.ash_of_sin_auth.event;

import com.miteza.ash_of_sin_auth.auth.AuthService;
import com.miteza.ash_of_sin_auth.auth.OfflineAuthManager;
import com.miteza.ash_of_sin_auth.command.AuthCommand;
import com.miteza.ash_of_sin_auth.main.AshOfSin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 服务端认证相关的 Forge 事件挂钩。
 * 生命周期：加载 {@link AuthService}、玩家进出服务器、Tick 处理、阻挡未认证玩家的动作。
 */
@Mod.EventBusSubscriber(modid = AshOfSin.MODID)
public final class ServerAuthEvents {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Runs each time Forge rebuilds the command tree, so AuthCommand is registered on every
        // dispatcher it is given.
        AuthCommand.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // Throwable is caught so a failed load cannot abort server start.
            AuthService.get(); // 提前载入认证数据
        } catch (Throwable t) {
            AshOfSin.LOGGER.error("[AshAuth] 载入认证数据失败，将在首次登录时重试", t);
        }
    }

    /**
     * 玩家加入服务器时交给 {@link OfflineAuthManager#onPlayerJoin} 处理。
     * <p>
     * {@link AuthService#consumeLoginOutcome} 返回 true 表示正版会话已校验；
     * 没有登录结果时，非专用服务器上的单人世界房主直接跳过认证。
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players for whom m_9236_().m_5776_() is true return before their stored login outcome is
        // read.
        if (player.m_9236_().m_5776_()) return;

        // The outcome is a tri-state Boolean keyed by m_20148_(): null means nothing was recorded,
        // TRUE a verified premium session, FALSE anything else.
        Boolean outcome = AuthService.consumeLoginOutcome(player.m_20148_());
        // Only a null outcome can take this early return, and then only when m_6982_() is false
        // and m_7779_ accepts the profile; such a player is never passed to onPlayerJoin.
        if (outcome == null && !player.f_8924_.m_6982_()
                && player.f_8924_.m_7779_(player.m_36316_())) {
            return; // 单人世界房主无需认证
        }
        // Null-safe unboxing: null and FALSE both give false, so only an explicit TRUE marks the
        // player as premium.
        boolean premiumVerified = outcome != null && outcome;
        AuthService.get().offline().onPlayerJoin(player, premiumVerified);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // peek() is used so a quit never triggers loading; when it returns null there is no
        // manager to notify.
        AuthService service = AuthService.peek();
        if (service != null) {
            service.offline().onPlayerQuit(player);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // ServerTickEvent fires in both START and END phases, so filtering to END runs the
        // manager's tick once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        AuthService service = AuthService.peek();
        if (service == null) return;
        OfflineAuthManager offline = service.offline();
        // With nobody pending, the manager's tick is skipped entirely.
        if (!offline.hasPending()) return;
        offline.tick(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        AuthService.stop();
    }

    // ========================================================================
    // 阻挡：未完成认证的玩家尝试做出动作时取消该动作
    // ========================================================================

    /**
     * 若实体是尚未完成认证的玩家（且存在待认证玩家），执行一次 feedback 并返回 true，
     * 表示调用方应当取消该事件。
     */
    private static boolean blocked(Object entity, Runnable feedback) {
        // Checks run cheapest first: non-players, a missing service and an empty pending set all
        // return false before isAuthenticated is queried.
        if (!(entity instanceof ServerPlayer player)) return false;
        AuthService service = AuthService.peek();
        if (service == null) return false;
        OfflineAuthManager offline = service.offline();
        if (!offline.hasPending() || offline.isAuthenticated(player)) return false;
        // Feedback runs only on the path that returns true, so it fires once per blocked action.
        feedback.run();
        return true;
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        // Chat is the only action with real feedback. get() inside the lambda runs only after
        // peek() returned a service.
        if (blocked(event.getPlayer(), () -> AuthService.get().offline().blockAction(event.getPlayer()))) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (blocked(event.getPlayer(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (blocked(event.getPlayer(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onItemPickup(EntityItemPickupEvent event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onArrowLoose(ArrowLooseEvent event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only mounting is checked, so dismounting is never cancelled here.
        if (!event.isMounting()) return;
        if (blocked(event.getEntity(), () -> {})) event.setCanceled(true);
    }

    /**
     * 伤害保护：存在待认证玩家时，未认证的玩家不受伤害。
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Same condition as blocked(), but it gives no feedback and cancels any damage to such a
        // player, whatever the source.
        AuthService service = AuthService.peek();
        if (service == null) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        OfflineAuthManager offline = service.offline();
        if (offline.hasPending() && !offline.isAuthenticated(player)) {
            event.setCanceled(true);
        }
    }
}
