/*
 * Tests the static helpers of Main against files in the pack folder. drawSkin paints a 64x64 skin
 * with one distinct colour for each part, createTotemTexture turns it into a 32x32 totem, and
 * boxes finds where each colour landed. The tests share the pack folder on disk, so a texture is
 * only checked after the test has written its skin there. TotemTest reuses drawSkin, boxes and
 * LAYER_BOXES.
 */
package net.brasaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class MainTest {
	/**
	 * Each part gets its own opaque ARGB colour, so its position in the totem can be found by
	 * exact pixel match.
	 */
	static final int FACE = 0xFFFF0000, TORSO = 0xFF00FF00, ARM = 0xFF0000FF, LEG = 0xFFFFFF00;
	static final int HEAD_LAYER = 0xFF800000, TORSO_LAYER = 0xFF008000, ARM_R_LAYER = 0xFF000080;
	static final int ARM_L_LAYER = 0xFF808000, LEG_R_LAYER = 0xFF800080, LEG_L_LAYER = 0xFF008080;
	/**
	 * PACK is worked out once, when the class loads, from fabric.gameDir. If that property is
	 * unset, the parent is null and the path is relative to the working directory.
	 */
	static final File PACK = new File(System.getProperty("fabric.gameDir"), "resourcepacks/totemmod");

	/** A 64x64 skin with one colour a part. */
	static void drawSkin(File file) throws Exception {
		BufferedImage skin = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		// Each row is x, y, width, height, colour. In the base layer only the right arm and right
		// leg are painted, so the expected boxes below show both totem arms, and both legs, taken
		// from those.
		int[][] parts = { { 8, 8, 8, 8, FACE }, { 20, 20, 8, 12, TORSO }, { 44, 20, 4, 12, ARM }, { 4, 20, 4, 12, LEG },
				{ 40, 8, 8, 8, HEAD_LAYER }, { 20, 36, 8, 12, TORSO_LAYER }, { 44, 36, 4, 12, ARM_R_LAYER },
				{ 52, 52, 4, 12, ARM_L_LAYER }, { 4, 36, 4, 12, LEG_R_LAYER }, { 4, 52, 4, 12, LEG_L_LAYER } };
		for (int[] part : parts) {
			for (int x = part[0]; x < part[0] + part[2]; x++) {
				for (int y = part[1]; y < part[1] + part[3]; y++) {
					skin.setRGB(x, y, part[4]);
				}
			}
		}
		// mkdirs lets the skin be written into a pack that does not exist yet.
		file.getParentFile().mkdirs();
		ImageIO.write(skin, "png", file);
	}

	/** Where each colour stands in a 32x32 totem texture: "minX,minY-maxX,maxY" a colour. */
	static String boxes(File file, int... colours) throws Exception {
		BufferedImage totem = ImageIO.read(file);
		assertEquals(32, totem.getWidth());
		assertEquals(32, totem.getHeight());
		StringBuilder boxes = new StringBuilder();
		for (int colour : colours) {
			// The start values make a colour that never appears give "32,32--1,-1", so the
			// assertion fails with a readable box.
			int minX = 32, minY = 32, maxX = -1, maxY = -1;
			for (int x = 0; x < 32; x++) {
				for (int y = 0; y < 32; y++) {
					if (totem.getRGB(x, y) == colour) {
						minX = Math.min(minX, x);
						minY = Math.min(minY, y);
						maxX = Math.max(maxX, x);
						maxY = Math.max(maxY, y);
					}
				}
			}
			boxes.append(minX + "," + minY + "-" + maxX + "," + maxY + " ");
		}
		return boxes.toString().trim();
	}

	/** The boxes of the second layer's parts: head, torso, right arm, left arm, right leg, left leg. */
	static final String LAYER_BOXES = "12,4-19,11 12,12-19,21 20,12-25,20 6,12-11,20 12,22-15,30 16,22-19,30";

	@Test
	void totemTextureHasThePartsOfTheSkinWithoutAndWithLayers() throws Exception {
		drawSkin(new File(PACK, "skintextures/Steve.png"));
		new File(PACK, "assets/minecraft/optifine/cit").mkdirs();
		File totem = new File(PACK, "assets/minecraft/optifine/cit/steve.png");

		Main.createTotemTexture("Steve.png", false);
		// The expected boxes show the face copied at its full 8x8 size. The torso's 12 rows end up
		// as 10 (rows 12 to 21), and each arm as 6 by 9 pixels.
		assertEquals("12,4-19,11 12,12-19,21 6,12-25,20 12,22-19,30", boxes(totem, FACE, TORSO, ARM, LEG));

		// The second call overwrites the same steve.png, now drawn from the second-layer regions.
		Main.createTotemTexture("Steve.png", true);
		assertEquals(LAYER_BOXES, boxes(totem, HEAD_LAYER, TORSO_LAYER, ARM_R_LAYER, ARM_L_LAYER, LEG_R_LAYER, LEG_L_LAYER));
	}

	@Test
	void propertiesFileNamesTheLowercasedTexture() throws Exception {
		new File(PACK, "assets/minecraft/optifine/cit").mkdirs();
		Main.writeTotemPropertiesFile("FooBar");
		// The texture name is lowercased, and the ipattern rule matches any item name that
		// contains it, whatever its case.
		assertEquals(Arrays.asList("type=item", "items=totem_of_undying", "texture=foobar.png", "nbt.display.Name=ipattern:*foobar*"),
				Files.readAllLines(new File(PACK, "assets/minecraft/optifine/cit/foobar.properties").toPath()));
	}

	@Test
	void removeSuffixDropsOnlyATrailingSuffix() {
		assertEquals("/x", Main.removeSuffix("/x/.", "/."));
		// "/." here is inside the string, not at its end, so nothing is removed.
		assertEquals("/x/./y", Main.removeSuffix("/x/./y", "/."));
		assertNull(Main.removeSuffix(null, "/."));
		assertEquals("/x/.", Main.removeSuffix("/x/.", null));
	}

	@Test
	void mainPrintsJava() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured here and restored in finally, so a failing main does not leave later
		// tests printing into the buffer.
		System.setOut(new PrintStream(printed, true));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Java", printed.toString().trim());
	}
}
