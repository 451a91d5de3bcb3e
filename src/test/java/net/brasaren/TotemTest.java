/*
 * Runs the mod end to end through Host in a game folder whose pack already exists. It draws totems
 * by name and checks which names get a background download, and that each download yields a
 * texture and a chat line. Output from stdout and stderr is gathered in one buffer that the
 * assertions search. One test run covers three cases in order: the first window, a failed skin
 * download, and a failed profile lookup.
 */
package net.brasaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import net.minecraft.class_1799;
import standin.Host;

class TotemTest {
	@TempDir
	static File gameDir, skins;

	/**
	 * The translation key is what marks the stack as a totem; the name is the player to look up.
	 */
	static class_1799 totem(String name) {
		return new class_1799("item.minecraft.totem_of_undying", name);
	}

	/** Ticks, drawing a totem with the name after each tick, until the text is printed or 30 s pass. */
	static void drawUntil(String name, ByteArrayOutputStream printed, String text) throws Exception {
		// At least 1 ms a tick over 30000 ticks bounds each wait at 30 s or more.
		for (int tick = 0; tick < 30000 && !printed.toString().contains(text); tick++) {
			Host.tick();
			Host.draw(totem(name));
			Thread.sleep(1);
		}
	}

	@Test
	void oneTotemAWindowForANameNotYetMade() throws Exception {
		File cit = new File(gameDir, "resourcepacks/totemmod/assets/minecraft/optifine/cit");
		cit.mkdirs();
		new File(gameDir, "resourcepacks/totemmod/skintextures").mkdirs();
		// An empty properties file is enough for alex to count as already made.
		new File(cit, "alex.properties").createNewFile();
		MainTest.drawSkin(new File(skins, "FooBar.png"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		// Exceptions printed to stderr, such as FileNotFoundException, land in the same buffer.
		// The streams are not restored afterwards.
		System.setErr(System.out);
		HttpServer server = Host.start(gameDir, skins);

		// The pack is there, so it is not built again; its names are preloaded.
		assertFalse(new File(gameDir, "resourcepacks/totemmod/pack.mcmeta").exists());
		assertTrue(printed.toString().contains("[TOTEM] Users preloaded: {alex=preloaded}"));

		// For 199 ticks a new name starts no download; the next tick, the 200th, opens the window.
		for (int tick = 1; tick < 200; tick++) {
			Host.tick();
			Host.draw(totem("Foo Bar!"));
		}
		assertFalse(printed.toString().contains("Thread Started"));

		Host.tick();
		Host.draw(totem("Alex"));
		// A stick named Steve is not a totem, so it is ignored.
		Host.draw(new class_1799("item.minecraft.stick", "Steve"));
		Host.draw(totem("Foo Bar!"));
		// Both Foo Bar! and Steve are new, yet only one thread may start in this window.
		Host.draw(totem("Steve"));
		// This waits at most 100 × 100 ms = 10 s.
		for (int wait = 0; wait < 100 && !printed.toString().contains("[CHAT] Totem for user foobar created"); wait++) {
			Thread.sleep(100);
		}

		assertTrue(printed.toString().contains("[CHAT] Totem for user foobar created"));
		// split with limit -1 keeps trailing empty pieces, so n occurrences give n+1 parts.
		assertEquals(1, printed.toString().split("Thread Started", -1).length - 1);
		assertTrue(new File(cit, "foobar.properties").exists());
		// "Foo Bar!" became foobar, and its texture carries the second-layer parts.
		assertEquals(MainTest.LAYER_BOXES, MainTest.boxes(new File(cit, "foobar.png"), MainTest.HEAD_LAYER, MainTest.TORSO_LAYER,
				MainTest.ARM_R_LAYER, MainTest.ARM_L_LAYER, MainTest.LEG_R_LAYER, MainTest.LEG_L_LAYER));

		// After a failed skin download the name is tried again in a later window.
		String base = System.getProperty("totemmod.skinServer");
		MainTest.drawSkin(new File(skins, "Steve.png"));
		System.setProperty("totemmod.skinServer", base + "/none");
		drawUntil("Steve", printed, "FileNotFoundException");
		System.setProperty("totemmod.skinServer", base);
		drawUntil("Steve", printed, "[CHAT] Totem for user steve created");
		assertTrue(printed.toString().contains("[CHAT] Totem for user steve created"));

		// A failed profile lookup makes nothing, not the last user's totem once more.
		printed.reset();
		MainTest.drawSkin(new File(skins, "Zed.png"));
		System.setProperty("totemmod.profileServer", base + "/none");
		drawUntil("Zed", printed, "FileNotFoundException");
		System.setProperty("totemmod.profileServer", base);
		drawUntil("Zed", printed, "[CHAT] Totem for user zed created");
		server.stop(0);
		assertTrue(printed.toString().contains("[CHAT] Totem for user zed created"));
		// No mention of steve shows the failed lookup did not reuse the previous user.
		assertFalse(printed.toString().contains("steve"));
	}
}
