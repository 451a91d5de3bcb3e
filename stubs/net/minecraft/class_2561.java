// Stand-in for the game's text.
package net.minecraft;

public interface class_2561 {
	String getString();

	class_2561 method_10862(class_2583 style);
}
