/*
 * Drives the /music login flow end to end. It opens the QR screen, reads the texture registered
 * under QR back into a link with ZXing, and fetches that link over HTTP the way a phone would. It
 * then checks that the screen closes, the chat line appears, the cookie is saved, the texture is
 * released and /music account reports the account. A second round expires the keys through
 * NetEaseStandIn.expireQrKeys and checks the expired status, the removed texture and that a new,
 * different link can be scanned. scan polls for the texture, so it must follow a command that
 * opens the QR screen.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.CloudMusicSync;
import cn.renvotia.sync.TestHost;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.netease.NetEaseStandIn;

class QrLoginTest {
    static final Identifier QR = CloudMusicSync.id("login_qr");

    /** Reads the QR texture the way a phone camera would. */
    static String scan(Host host) throws Exception {
        // The texture may not exist yet when the screen opens, so this polls first; a false result
        // fails here rather than with a null on the next line.
        assertTrue(host.waitUntil(() -> host.minecraft().getTextureManager().getTexture(QR) != null, 8));
        NativeImage image = host.minecraft().getTextureManager().getTexture(QR).getPixels();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Copies row by row to index y * width + x, the layout RGBLuminanceSource expects;
                // in a 200-wide image, (3, 1) lands at 203.
                pixels[y * image.getWidth() + x] = image.getPixel(x, y);
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white modules before QRCodeReader
        // decodes them; if no code is found, decode throws and the test fails.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    void scanningTheQrCodeLogsIn() throws Exception {
        Host host = TestHost.start(true);
        host.line("/music login");
        assertInstanceOf(QrLoginScreen.class, host.minecraft().screen);
        String link = scan(host);
        assertTrue(link.startsWith("https://music.163.com/login?codekey="), link);

        // The phone opens the link; the screen's polling sees 802, then 803 with the cookie.
        HttpResponse<String> phone = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, phone.statusCode());
        assertTrue(host.waitUntil(() -> !(host.minecraft().screen instanceof QrLoginScreen), 8), "screen closed");
        assertTrue(host.output().contains("[Steve] 网易云登录成功：星河听众，VIP 类型：11"));
        assertTrue(AccountTest.savedCookie().contains("MUSIC_U=standin_vip_01"), "login saved");
        assertNull(host.minecraft().getTextureManager().getTexture(QR), "QR texture released on close");
        host.line("/music account");
        assertTrue(host.waitUntil(() -> AccountTest.chatShows(host, "网易云账号有效：星河听众，VIP 类型：11"), 8));

        // An expired key shows the expired status and enables 刷新二维码, which fetches a new code.
        host.line("/music login");
        String first = scan(host);
        // Expiring right after the first scan means the screen's polling meets an expired key for
        // the code it is showing.
        NetEaseStandIn.expireQrKeys();
        assertTrue(host.waitUntil(() -> AccountTest.screenShows(host, "二维码已过期"), 4));
        // The expired code's texture is removed, so the next scan can only succeed once a new code
        // has been fetched.
        assertNull(host.minecraft().getTextureManager().getTexture(QR));
        host.line("click 刷新二维码"); // refused while inactive
        // scan waits for the texture to return, which shows the refresh fetched a new key; the
        // link must also differ from the first one.
        String second = scan(host);
        assertTrue(second.startsWith("https://music.163.com/login?codekey=") && !second.equals(first), second);
    }
}
