/*
 * Runs at the start of class_918's renderGuiItemModel on the client, and for a stack whose
 * translation key is the totem of undying key it passes the stack's name string to
 * Main.createTotemFromItemName. The callback is never cancelled, so the usual rendering always
 * continues afterwards.
 */
package net.brasaren.mixins;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_918;
import net.brasaren.Main;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_918.class)
public class ItemRendererMixin {

    /**
     * HEAD injection, so this runs on every call, before any of the target method's own code.
     */
    @Inject(
        method = "renderGuiItemModel",
        at = @At("HEAD"))
    public void renderGuiItemModel(class_1799 stack, int x, int y, class_1087 model, CallbackInfo CI) {
        // A totem's display name selects the skin to build for it
        if (stack.method_7922().equals("item.minecraft.totem_of_undying")) {
            if (stack.method_7964().getString() != null) {
                try {
                    Main.createTotemFromItemName(stack.method_7964().getString());
                }catch (Exception e) {
                    // Exceptions from building the skin are printed and swallowed, so this item
                    // still renders.
                    e.printStackTrace();
                }
            }
        }
    }
}
