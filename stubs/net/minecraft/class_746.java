// Stand-in for the game's client player: prints each chat message it is sent as "[CHAT] <text>".
package net.minecraft;

public class class_746 {
	public void method_7353(class_2561 text, boolean actionBar) {
		System.out.println("[CHAT] " + text.getString());
	}
}
