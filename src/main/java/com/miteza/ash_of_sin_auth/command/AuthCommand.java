/*
 * Builds the /ashofsin auth command tree and routes each leaf to the service returned by
 * AuthService.get(). The player subcommands register, login and changepassword first resolve the
 * caller as a ServerPlayer and then pass their word arguments to the offline component. The admin
 * subcommands sit behind a requirement of level 4. They act on the account store, the identity
 * registry, data migration or a named online player. A bare /ashofsin auth prints usage, and each
 * handler returns 1 when it acted and 0 when input was rejected or nothing changed.
 */
package com.miteza.ash_of_sin_auth.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.miteza.ash_of_sin_auth.auth.AuthService;
import com.miteza.ash_of_sin_auth.auth.IdentityRegistry;
import com.miteza.ash_of_sin_auth.util.Msg;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 认证指令：
 * <ul>
 *   <li>玩家：/ashofsin auth register &lt;密码&gt; &lt;确认密码&gt;</li>
 *   <li>玩家：/ashofsin auth login &lt;密码&gt;</li>
 *   <li>玩家：/ashofsin auth changepassword &lt;旧&gt; &lt;新&gt;</li>
 *   <li>管理：/ashofsin auth status | reload | unregister &lt;名字&gt; | unbind &lt;名字&gt; | migrate &lt;名字&gt; | forcelogin &lt;玩家&gt;</li>
 * </ul>
 */
public final class AuthCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("ashofsin")
                .requires(source -> source.m_6761_(0))
                .then(Commands.m_82127_("auth")
                        .requires(source -> source.m_6761_(0))
                        .then(Commands.m_82127_("register")
                                .then(Commands.m_82129_("password", StringArgumentType.word())
                                        .then(Commands.m_82129_("confirm", StringArgumentType.word())
                                                .executes(AuthCommand::register))))
                        .then(Commands.m_82127_("login")
                                .then(Commands.m_82129_("password", StringArgumentType.word())
                                        .executes(AuthCommand::login)))
                        .then(Commands.m_82127_("changepassword")
                                .then(Commands.m_82129_("old", StringArgumentType.word())
                                        .then(Commands.m_82129_("new", StringArgumentType.word())
                                                .executes(AuthCommand::changePassword))))
                        .then(admin("status", AuthCommand::status))
                        .then(admin("reload", AuthCommand::reload))
                        .then(adminName("unregister", AuthCommand::unregister))
                        .then(adminName("unbind", AuthCommand::unbind))
                        .then(adminName("migrate", AuthCommand::migrate))
                        .then(adminName("forcelogin", AuthCommand::forceLogin))
                        .executes(AuthCommand::usage)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name, Command<CommandSourceStack> command) {
        // The requirement sits on the literal, so a source that fails it cannot run the subcommand
        // and does not get it in suggestions.
        return Commands.m_82127_(name).requires(source -> source.m_6761_(4)).executes(command);
    }

    private static LiteralArgumentBuilder<CommandSourceStack> adminName(String name, Command<CommandSourceStack> command) {
        // Same gate as admin, plus one required single-word argument that the handlers read back
        // under the key "name".
        return Commands.m_82127_(name).requires(source -> source.m_6761_(4))
                .then(Commands.m_82129_("name", StringArgumentType.word()).executes(command));
    }

    private static int usage(CommandContext<CommandSourceStack> context) {
        // Msg.of takes a translation key and a Chinese fallback text; the usage line is sent only
        // to the caller.
        context.getSource().m_288197_(() -> Msg.of("ash_of_sin_auth.msg.help_auth",
                "用法：/ashofsin auth register <密码> <确认密码> |login <密码> |changepassword <旧> <新>；管理：status |reload |unregister <名字> |unbind <名字> |migrate <名字> |forcelogin <玩家>"), false);
        return 1;
    }

    private static int register(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        // A null player means the source has already been told the command is player-only;
        // returning 0 marks the command as failed.
        if (player == null) return 0;
        // The offline component decides whether password and confirm match and tells the player;
        // its outcome is not inspected, so the command returns 1 once a player is found.
        AuthService.get().offline().register(player,
                StringArgumentType.getString(context, "password"), StringArgumentType.getString(context, "confirm"));
        return 1;
    }

    private static int login(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        if (player == null) return 0;
        AuthService.get().offline().login(player, StringArgumentType.getString(context, "password"));
        return 1;
    }

    private static int changePassword(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = player(context);
        if (player == null) return 0;
        AuthService.get().offline().changePassword(player,
                StringArgumentType.getString(context, "old"), StringArgumentType.getString(context, "new"));
        return 1;
    }

    private static ServerPlayer player(CommandContext<CommandSourceStack> context) {
        try {
            // Any exception from m_81375_ is turned into the player-only error message and a null
            // result, which register, login and changepassword all check.
            return context.getSource().m_81375_();
        } catch (Exception e) {
            context.getSource().m_81352_(Msg.of("ash_of_sin_auth.msg.player_only", "该指令只能由玩家执行。"));
            return null;
        }
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        AuthService service = AuthService.get();
        CommandSourceStack source = context.getSource();
        // The figures are read from the account store, the bound-name registry and the three
        // override lists at the moment the command runs.
        source.m_288197_(() -> Component.m_237113_("Ash Of Sin: Auth —— 已注册离线账号 "
                + service.offline().accounts().size() + " 个；已绑定正版名字 "
                + service.registry().entries().size() + " 个；身份名单：强制离线 " + service.overrides().offlineCount()
                + " 个 / 无需登录 " + service.overrides().noAuthCount()
                + " 个 / 强制正版 " + service.overrides().premiumCount() + " 个。"), false);
        // One further feedback line is printed per pending session, showing its stored name and
        // map key.
        service.offline().pendingSessions().forEach((id, session) ->
                source.m_288197_(() -> Component.m_237113_("等待认证：" + session.name + " (" + id + ")"), false));
        return 1;
    }

    private static int reload(CommandContext<CommandSourceStack> context) {
        // Only account and binding data are reloaded; the message itself warns that edits to the
        // common config still need a server restart.
        AuthService.get().reloadData();
        context.getSource().m_288197_(() -> Msg.of("ash_of_sin_auth.msg.reload_success",
                "账号与绑定数据已重新载入。注意：common 配置文件的改动需要重启服务器生效。"), true);
        return 1;
    }

    private static int unregister(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        // The name is used exactly as typed, with no lowercasing here; a miss leaves the store
        // unchanged and the command returns 0.
        boolean removed = AuthService.get().offline().accounts().remove(name);
        context.getSource().m_288197_(() -> Component.m_237113_(removed
                ? "已删除离线账号：" + name : "未找到离线账号：" + name), true);
        return removed ? 1 : 0;
    }

    private static int unbind(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        // unbind hands back the removed entry or null; the old premium UUID is echoed in the
        // message.
        IdentityRegistry.Entry removed = AuthService.get().registry().unbind(name);
        context.getSource().m_288197_(() -> Component.m_237113_(removed == null
                ? "未找到绑定记录：" + name
                : "已解绑 " + name + "（原正版 UUID " + removed.uuid + "），现在允许离线登录。"), true);
        return removed == null ? 0 : 1;
    }

    private static int migrate(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        IdentityRegistry.Entry entry = AuthService.get().registry().get(name);
        // Migration needs a stored premium UUID; a missing entry or a missing uuid stops here
        // before any file work.
        if (entry == null || entry.uuid == null) {
            context.getSource().m_81352_(Component.m_237113_("该名字还没有正版绑定记录，无法迁移：" + name));
            return 0;
        }
        try {
            // UUID.fromString throws IllegalArgumentException for a malformed stored value, which
            // the catch below reports as a damaged record.
            UUID premium = UUID.fromString(entry.uuid);
            AuthService.get().migration().migrateOfflineData(context.getSource().m_81377_(), name, premium);
            context.getSource().m_288197_(() -> Component.m_237113_("已尝试把 " + name + " 的离线存档复制到正版 UUID "
                    + premium + "（已存在的文件不会覆盖）。"), true);
            return 1;
        } catch (IllegalArgumentException e) {
            context.getSource().m_81352_(Component.m_237113_("绑定记录里的 UUID 损坏：" + entry.uuid));
            return 0;
        }
    }

    private static int forceLogin(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        // The target must be online now; the lookup is by name among connected players, and an
        // absent name gives an error and 0.
        ServerPlayer target = context.getSource().m_81377_().m_6846_().m_11255_(name);
        if (target == null) {
            context.getSource().m_81352_(Component.m_237113_("玩家不在线：" + name));
            return 0;
        }
        // forceAuthenticate returns false when the target has nothing to authenticate, which is
        // reported and gives 0.
        boolean ok = AuthService.get().offline().forceAuthenticate(target);
        context.getSource().m_288197_(() -> Component.m_237113_(ok
                ? "已手动放行 " + name + "（本会话免密码）。" : name + " 不需要认证。"), true);
        return ok ? 1 : 0;
    }

    private AuthCommand() {
    }
}
