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

	static class_1799 totem(String name) {
		return new class_1799("item.minecraft.totem_of_undying", name);
	}

	@Test
	void oneTotemAWindowForANameNotYetMade() throws Exception {
		File cit = new File(gameDir, "resourcepacks/totemmod/assets/minecraft/optifine/cit");
		cit.mkdirs();
		new File(gameDir, "resourcepacks/totemmod/skintextures").mkdirs();
		new File(cit, "alex.properties").createNewFile();
		MainTest.drawSkin(new File(skins, "FooBar.png"));
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		HttpServer server = Host.start(gameDir, skins);

		// The pack is there, so it is not built again; its names are preloaded.
		assertFalse(new File(gameDir, "resourcepacks/totemmod/pack.mcmeta").exists());
		assertTrue(printed.toString().contains("[TOTEM] Users preloaded: {alex=preloaded}"));

		for (int tick = 1; tick < 200; tick++) {
			Host.tick();
			Host.draw(totem("Foo Bar!"));
		}
		assertFalse(printed.toString().contains("Thread Started"));

		Host.tick();
		Host.draw(totem("Alex"));
		Host.draw(new class_1799("item.minecraft.stick", "Steve"));
		Host.draw(totem("Foo Bar!"));
		Host.draw(totem("Steve"));
		for (int wait = 0; wait < 100 && !printed.toString().contains("[CHAT] Totem for user foobar created"); wait++) {
			Thread.sleep(100);
		}
		server.stop(0);

		assertTrue(printed.toString().contains("[CHAT] Totem for user foobar created"));
		assertEquals(1, printed.toString().split("Thread Started", -1).length - 1);
		assertTrue(new File(cit, "foobar.properties").exists());
		assertEquals(MainTest.LAYER_BOXES, MainTest.boxes(new File(cit, "foobar.png"), MainTest.HEAD_LAYER, MainTest.TORSO_LAYER,
				MainTest.ARM_R_LAYER, MainTest.ARM_L_LAYER, MainTest.LEG_R_LAYER, MainTest.LEG_L_LAYER));
	}
}
