/*
 * Calls VolumeAudioDevice.beforeLibraryCleanup at the head of Library.cleanup, so music handles
 * are released before any of the original cleanup code runs.
 */
package cn.renvotia.sync.mixin.client;

import cn.renvotia.sync.client.VolumeAudioDevice;

import com.mojang.blaze3d.audio.Library;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Library.class)
public abstract class LibraryCleanupMixin {

    @Inject(method = "cleanup", at = @At("HEAD"))
    private void cloudmusic$releaseMusicHandles(CallbackInfo callback) {
        // The cast goes through Object because the mixin class itself is not a Library at compile
        // time.
        VolumeAudioDevice.beforeLibraryCleanup((Library) (Object) this);
    }
}
