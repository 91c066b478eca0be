package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class AccountTest {
    static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("cloudmusic-sync-account.properties");

    static String savedCookie() throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE)) {
            properties.load(reader);
        }
        return properties.getProperty("cookie");
    }

    static boolean screenShows(Host host, String text) {
        return host.minecraft().screen != null && host.renderScreen().drawn().stream()
                .map(GuiGraphicsExtractor.Drawn::text).map(String::valueOf)
                .collect(Collectors.joining("\n")).contains(text);
    }

    static boolean chatShows(Host host, String text) {
        return host.output().contains("[Steve] " + text);
    }

    @Test
    void accountScreenImportsChecksAndLogsOut() throws Exception {
        Host host = TestHost.start(true);
        host.line("/music");
        host.line("click 音乐账号");
        host.line("click 手动导入 MUSIC_U");
        assertInstanceOf(CookieImportScreen.class, host.minecraft().screen);

        // J18: an empty field is refused; a pasted bare MUSIC_U value is verified and saved.
        host.line("click 验证并保存");
        assertTrue(screenShows(host, "请先粘贴 Cookie"));
        host.line("clipboard standin_free_02");
        host.line("click 从剪贴板粘贴");
        host.line("click 验证并保存");
        assertTrue(host.waitUntil(() -> host.minecraft().screen instanceof AccountScreen, 8));
        assertTrue(chatShows(host, "网易云登录成功：路过的旅人，VIP 类型：0"));
        assertEquals("MUSIC_U=standin_free_02", savedCookie());

        // J18: an unknown cookie is refused and the previous login stays.
        host.line("click 手动导入 MUSIC_U");
        host.line("clipboard unknown");
        host.line("click 从剪贴板粘贴");
        host.line("click 验证并保存");
        assertTrue(host.waitUntil(() -> screenShows(host, "导入失败：Cookie 无效或已经过期"), 8));
        assertEquals("MUSIC_U=standin_free_02", savedCookie());
        assertEquals("MUSIC_U=standin_free_02", CloudMusicAuth.localCookieHeader());
        host.line("click 取消");

        // A whole multi-line Cookie header is accepted too; only session fields are kept.
        CloudMusicAuth.AccountState vip = CloudMusicAuth
                .importCookie("Cookie: MUSIC_U=standin_vip_01;\n__csrf=x; os=pc").get(8, TimeUnit.SECONDS);
        assertEquals(new CloudMusicAuth.AccountState(true, "星河听众", 11), vip);
        String cookie = savedCookie();
        assertTrue(cookie.contains("MUSIC_U=standin_vip_01") && cookie.contains("__csrf=x")
                && !cookie.contains("os="), cookie);

        // J18: the account screen checks the login with the service.
        host.line("close");
        host.line("click 音乐账号");
        host.line("click 检查账号状态");
        assertTrue(host.waitUntil(() -> screenShows(host, "账号有效：星河听众，VIP 类型 11"), 8));

        // J19: /music account verifies and reports nickname and VIP type.
        host.line("/music account");
        assertTrue(host.waitUntil(() -> chatShows(host, "网易云账号有效：星河听众，VIP 类型：11"), 8));

        // J18: logout from the screen deletes the file; /music account then only hints.
        host.line("/music");
        host.line("click 音乐账号");
        host.line("click 退出本地账号");
        assertFalse(Files.exists(FILE));
        assertFalse(CloudMusicAuth.loggedIn());
        host.line("/music account");
        assertTrue(chatShows(host, "网易云未登录，输入 /music login 扫码登录"));

        // J19: a saved cookie the service no longer knows is reported as expired.
        Files.writeString(FILE, "cookie=MUSIC_U\\=unknown\nnickname=旧账号\n");
        CloudMusicAuth.load();
        host.line("/music account");
        assertTrue(host.waitUntil(() -> chatShows(host, "网易云登录已失效"), 8));
    }
}
