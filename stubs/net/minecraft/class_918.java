// Stand-in for the game's item renderer, the target of ItemRendererMixin.
package net.minecraft;

public class class_918 {
}
