// Stand-in for the game's item stack: an item's translation key and the stack's name.
package net.minecraft;

public class class_1799 {
	private final String translationKey;
	private final String name;

	public class_1799(String translationKey, String name) {
		this.translationKey = translationKey;
		this.name = name;
	}

	public String method_7922() {
		return translationKey;
	}

	public class_2561 method_7964() {
		return new class_2585(name);
	}
}
