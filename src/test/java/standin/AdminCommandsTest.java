/*
 * Runs the ashofsin auth admin commands through a Harness and checks the printed output. The
 * console may run status, migrate, unbind, forcelogin, unregister and reload, but not register. A
 * player gets the unknown-command reply for admin commands. Each command's success and not-found
 * messages are checked in turn.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.UUIDUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminCommandsTest {

    @Test
    void consoleRunsTheAdminCommandsAndPlayersCannot(@TempDir Path dir) throws Exception {
        Harness harness = new Harness(dir, "");
        String premium = new SessionService().premiumProfile("Notch").getId().toString();
        // Without arguments the console gets the usage line; register from the console is refused
        // as player-only.
        harness.run("/ashofsin auth", "/ashofsin auth register secret1 secret1", "connect Steve offline", "connect Notch premium");
        harness.await("[console] 用法：/ashofsin auth register");
        harness.await("[console] 该指令只能由玩家执行。");
        harness.await("[Steve] title: 请注册");
        harness.await("logged in with UUID " + premium);
        // Steve, a player, gets the unknown-command reply, while the console lists Steve with his
        // offline UUID.
        harness.run("Steve /ashofsin auth status", "/ashofsin auth status");
        harness.await("[Steve] Unknown or incomplete command: ashofsin auth status");
        harness.await("[console] 等待认证：Steve (" + UUIDUtil.m_235879_("Steve") + ")");

        Path playerdata = dir.resolve("world/playerdata");
        Files.createDirectories(playerdata);
        // Places an offline save for Notch so that migrate has a file to copy to the premium UUID.
        Files.writeString(playerdata.resolve(UUIDUtil.m_235879_("Notch") + ".dat"), "offline save");
        // The second unbind of Notch finds nothing left, and migrating an unbound name is refused.
        harness.run("/ashofsin auth migrate Notch", "/ashofsin auth migrate Nobody", "/ashofsin auth unbind Notch", "/ashofsin auth unbind Notch");
        harness.await("[console] 已尝试把 Notch 的离线存档复制到正版 UUID " + premium);
        assertTrue(Files.exists(playerdata.resolve(premium + ".dat")));
        harness.await("[console] 该名字还没有正版绑定记录，无法迁移：Nobody");
        harness.await("[console] 已解绑 Notch（原正版 UUID " + premium + "），现在允许离线登录。");
        harness.await("[console] 未找到绑定记录：Notch");

        // The second forcelogin on Steve reports no auth needed, since the first one already let
        // him through.
        harness.run("/ashofsin auth forcelogin Steve", "/ashofsin auth forcelogin Steve", "/ashofsin auth forcelogin Nobody");
        harness.await("[Steve] 管理员已手动放行，本次会话无需密码。");
        harness.await("[console] 已手动放行 Steve（本会话免密码）。");
        harness.await("[console] Steve 不需要认证。");
        harness.await("[console] 玩家不在线：Nobody");

        harness.run("connect Alex offline");
        harness.await("[Alex] title: 请注册");
        harness.run("Alex /ashofsin auth register secret1 secret1");
        harness.await("[Alex] 注册成功");
        // Unregister takes the lower-case name; the second call finds no account left, and reload
        // confirms the data was reloaded.
        harness.run("/ashofsin auth unregister alex", "/ashofsin auth unregister alex", "/ashofsin auth reload");
        harness.await("[console] 已删除离线账号：alex");
        harness.await("[console] 未找到离线账号：alex");
        harness.await("[console] 账号与绑定数据已重新载入。");
        harness.server.stop();
    }
}
