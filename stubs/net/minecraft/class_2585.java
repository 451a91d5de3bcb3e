// Stand-in for the game's literal text; it shows no style, so a style set on it is dropped.
package net.minecraft;

public class class_2585 implements class_2561 {
	private final String text;

	public class_2585(String text) {
		this.text = text;
	}

	@Override
	public String getString() {
		return text;
	}

	@Override
	public class_2561 method_10862(class_2583 style) {
		return this;
	}
}
