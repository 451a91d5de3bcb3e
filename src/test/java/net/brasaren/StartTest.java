package net.brasaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

class StartTest {
	@TempDir
	static File gameDir, skins;

	@Test
	void startBuildsTheResourcePackInAnEmptyGameFolder() throws Exception {
		// The server is stopped straight away, so the pack must already be complete when start
		// returns.
		Host.start(gameDir, skins).stop(0);
		File pack = new File(gameDir, "resourcepacks/totemmod");
		assertTrue(new File(pack, "assets/minecraft/optifine/cit").isDirectory());
		assertTrue(new File(pack, "skintextures").isDirectory());
		assertEquals("{\"pack\": {\"pack_format\": 4,\"description\": \"This is part of the TotemMod by ExampleAuthor\"}}",
				new String(Files.readAllBytes(new File(pack, "pack.mcmeta").toPath()), "UTF-8"));
		assertEquals(64, ImageIO.read(new File(pack, "pack.png")).getWidth());
	}
}
