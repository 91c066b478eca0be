/*
 * Shows a small screen with a volume slider and a mute toggle that change the playing volume at
 * once, then returns to the screen it was opened from. Each change goes to VolumeSettings, which
 * saves it, and MusicPlayer.refreshVolume then pushes the new gain to the active channel.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 独立的音量调节界面。
 */
final class VolumeScreen extends Screen {
    private final Screen parent;

    VolumeScreen(Screen parent) {
        super(Component.literal("云听歌音量"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Widgets sit in a 240-pixel-wide column centred on screen; the two 115-pixel buttons plus
        // a 10-pixel gap fill that width.
        int panelWidth = 240;
        int x = (width - panelWidth) / 2;
        int y = height / 2 - 10;

        addRenderableWidget(new VolumeSlider(x, y, panelWidth, 20));
        addRenderableWidget(Button.builder(
            Component.literal(VolumeSettings.volume() == 0 ? "取消静音" : "静音"),
            button -> {
                VolumeSettings.toggleMute();
                MusicPlayer.refreshVolume();
                // Rebuilding the widgets updates the button label, which is set only when init
                // builds it.
                rebuildWidgets();
            }
        ).bounds(x, y + 34, 115, 20).build());
        addRenderableWidget(Button.builder(
            Component.literal("完成"),
            button -> onClose()
        ).bounds(x + 125, y + 34, 115, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        graphics.centeredText(font, title, width / 2, height / 2 - 42, 0xFFFFFFFF);
        graphics.centeredText(font, "拖动滑块会立即改变当前播放音量", width / 2, height / 2 - 28, 0xFFAAAAAA);
    }

    @Override
    public void onClose() {
        ClientScreens.set(minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // False, so opening this screen does not pause the game.
        return false;
    }

    private static final class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height) {
            // The slider position runs from 0 to 1, so a stored volume of 70 starts at 0.7.
            super(x, y, width, height, Component.empty(), VolumeSettings.volume() / 100.0D);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.literal("音量：" + Math.round(value * 100.0D) + "%"));
        }

        @Override
        protected void applyValue() {
            // Example: a position of 0.456 stores 46; every drag step also saves the file.
            VolumeSettings.setVolume((int) Math.round(value * 100.0D));
            MusicPlayer.refreshVolume();
        }
    }
}
