// Stand-in for the game's baked model.
package net.minecraft;

public interface class_1087 {
}
