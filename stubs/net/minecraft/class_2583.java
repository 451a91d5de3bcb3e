// Stand-in for the game's text style; nothing is drawn here, so its settings are not kept.
package net.minecraft;

public class class_2583 {
	public class_2583 method_10978(boolean italic) {
		return this;
	}

	public class_2583 method_10977(class_124 formatting) {
		return this;
	}
}
