/*
 * Starts the host with false, which the checks show gives a server without the mod. The client is
 * in personal listening from the start and /music is unknown, but the M key still opens the menu,
 * where the listening mode screen shows 全服同步 disabled with its reason.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class VanillaServerTest {
    /** J15 fallback: without the mod on the server the client listens alone, public mode is closed. */
    @Test
    void clientFallsBackToPersonalOnAServerWithoutTheMod() {
        Host host = TestHost.start(false);
        assertTrue(ListeningState.personal());
        assertTrue(host.line("/music").contains("[Steve] Unknown or incomplete command"));

        // The key binding reaches the menu even though the /music command does not exist here.
        host.line("key M");
        assertInstanceOf(MusicMenuScreen.class, host.minecraft().screen);
        host.line("click 收听模式：个人播放");
        assertInstanceOf(ListeningModeScreen.class, host.minecraft().screen);
        String screen = host.line("screen");
        assertTrue(screen.contains("[全服同步（默认）] (inactive)"), screen);
        assertTrue(screen.contains("\"服务器未支持云听歌，全服同步不可用\""), screen);
    }
}
