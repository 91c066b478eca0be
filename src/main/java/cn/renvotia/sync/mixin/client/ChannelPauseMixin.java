/*
 * Hooks the start of Channel.unpause so VolumeAudioDevice can veto resuming a channel; when
 * preventUnpause returns true, the original unpause body never runs and the channel stays paused.
 */
package cn.renvotia.sync.mixin.client;

import cn.renvotia.sync.client.VolumeAudioDevice;

import com.mojang.blaze3d.audio.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Channel.class)
public abstract class ChannelPauseMixin {

    @Inject(method = "unpause", at = @At("HEAD"), cancellable = true)
    private void cloudmusic$keepPaused(CallbackInfo callback) {
        // The cast through Object is needed because the mixin class is not a Channel at compile
        // time; at runtime this is the target channel.
        if (VolumeAudioDevice.preventUnpause((Channel) (Object) this)) {
            callback.cancel();
        }
    }
}
