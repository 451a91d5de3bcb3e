/*
 * Builds a client-side resource pack of per-player totem textures for a Fabric mod. At client
 * start it creates the pack folders, pack.mcmeta and icon if the cit folder is missing. It then
 * loads existing .properties names into totemMap and registers a tick counter.
 * createTotemFromItemName is gated by that counter and by totemMap. It starts a thread that
 * fetches profile JSON, downloads the skin, writes a properties file and a 32x32 texture cut from
 * skin regions, then reports to the client. The worker thread writes the static fields username,
 * UUID and itemName.
 */
package net.brasaren;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.event.client.ClientTickCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2585;
import net.minecraft.class_310;

import org.imgscalr.Scalr;
import org.json.JSONObject;

public class Main implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		try {
			createResourcepack();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setExistingTotems();
		ClientTickCallback.EVENT.register(Main::onTick);
	}

	// Counts ticks; a new totem may only be requested when the counter has reached 200.
	private static void onTick(class_310 minecraftClient) {
		// The comparison uses the value before the increment, so 199 becomes 200 on one tick and
		// the next tick sees 200 and resets to 0. A request is therefore possible only during one
		// tick out of every 201.
		if (counter++ == 200) {
			counter = 0;
		}
	}

	static Map<String, String> totemMap = new ConcurrentHashMap<>();
	/**
	 * The game directory string can end in "/."; stripping it keeps the appended paths from
	 * containing "/./", e.g. "run/." becomes "run".
	 */
	private static final String gameDirectory = removeSuffix(FabricLoader.getInstance().getGameDirectory().toString(), "/.");
	private static String username;
	private static String UUID;
	private static String usernameAndUUID;
	private static int counter = 0;
	private static String itemName;

	public static void createTotemFromItemName(String requestedItemName){
		// The lookup key drops "!" and spaces and lowercases, so "Some Name!" is checked as
		// "somename".
		if(counter == 200 && !totemMap.containsKey(requestedItemName.replace("!", "").toLowerCase().replace(" ", ""))) {

			// Resetting here makes the next request wait a full counter cycle, even if this one
			// fails.
			counter = 0;

			// Network and file work run on a separate thread so the tick caller is not blocked.
			new Thread(() -> {
				System.out.println("Thread Started");

				try {
					usernameAndUUID = getUUID(requestedItemName.replace("!", "").toLowerCase().replace(" ", ""));
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				// getString throws if "name" or "id" is absent, which ends the thread before
				// anything is written.
				JSONObject obj = new JSONObject(usernameAndUUID);
				username = obj.getString("name").toLowerCase();
				itemName = requestedItemName;
				UUID = obj.getString("id");

				// The key is the name from the response, lowercased, not the requested string. It
				// is added before the files exist, and removed when the skin download fails.
				totemMap.put(username, UUID);
				if (!getSkin(UUID)) {
					totemMap.remove(username);
					return;
				}
				System.out.println("Skin Downloaded");
				writeTotemPropertiesFile(username);
				// A "!" anywhere in the requested name selects the second skin layer overlay.
				createTotemTexture(username + ".png", itemName.contains("!"));
				class_2583 style = new class_2583().method_10978(true).method_10977(class_124.field_1078);
				class_2561 text = new class_2585("Totem for user " + username + " created").method_10862(style);
				class_310.method_1551().field_1724.method_7353(text, false);
			}).start();
		}
	}

	private static boolean getSkin(String UUID){
		try {
			// The skin URL is the server plus "/skins/" plus the id plus ".png". It is saved as
			// the static username plus ".png", so the written name comes from the profile
			// response.
			saveImage(System.getProperty("totemmod.skinServer", "https://crafatar.com") + "/skins/" +  UUID + ".png", username + ".png", gameDirectory + "/resourcepacks/totemmod/skintextures/");
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static String getUUID(String username) throws Exception {
		// The system property lets the profile host be replaced; "!" is stripped again before the
		// name is put in the path.
		String desiredUrl = System.getProperty("totemmod.profileServer", "https://api.mojang.com") + "/users/profiles/minecraft/" + username.replace("!", "");
		return doHttpUrlConnectionAction(desiredUrl);
	}

	/**
	 * Returns the whole response body with "\n" after every line. Any failure is printed and
	 * rethrown to the caller, so getUUID's caller decides what to do.
	 */
	private static String doHttpUrlConnectionAction(String desiredUrl) throws Exception
	{
		// Connection variables.
		URL url = null;
		HttpURLConnection connection = null;
		BufferedReader reader = null;

		// Reading data variables.
		StringBuilder stringBuilder;
		String line;

		try {
			// Request url
			url = new URL(desiredUrl);
			// Open a new connection.
			connection = (HttpURLConnection) url.openConnection();

			// Define connection method
			connection.setRequestMethod("GET");
			// Time out reads after 15 seconds.
			connection.setReadTimeout(15*1000);
			connection.connect();

			// Initialized buffered reader + allocated reading position.
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Initialized string builder + read all contents, then append it.
			stringBuilder = new StringBuilder();
			while ((line = reader.readLine()) != null) stringBuilder.append(line).append("\n");

			// Convert stringBuilder to string; return it.
			return stringBuilder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally { // Close resources.
			// Close the reader if it still exists.
			if (reader != null) try { reader.close(); } catch (IOException ioe) { ioe.printStackTrace(); }
		}
	}

	/**
	 * Copies the URL stream to locationDirectory + saveFileName in 2048-byte chunks, replacing any
	 * existing file. The directory must already exist, because FileOutputStream does not create
	 * it.
	 */
	private static void saveImage(String imageUrl, String saveFileName, String locationDirectory) throws IOException {
		URL url = new URL(imageUrl);
		String destName = locationDirectory + saveFileName;
		try (InputStream is = url.openStream(); OutputStream os = new FileOutputStream(destName)) {
			byte[] b = new byte[2048];
			int length;
			while ((length = is.read(b)) != -1) {
				os.write(b, 0, length);
			}
		}
	}

	private static void createResourcepack() throws IOException {
		File totemFile = new File(gameDirectory + "/resourcepacks/totemmod/assets/minecraft/optifine/cit/");
		File skinFile = new File(gameDirectory + "/resourcepacks/totemmod/skintextures/");
		File mcMeta = new File(gameDirectory + "/resourcepacks/totemmod/pack.mcmeta");
		// Everything is created only when the cit folder is absent, so an existing pack is left
		// untouched.
		if (!totemFile.exists()) {
			totemFile.mkdirs();
			skinFile.mkdirs();
			mcMeta.createNewFile();
			try (FileWriter writer = new FileWriter(mcMeta)) {
				writer.write("{\"pack\": {\"pack_format\": 4,\"description\": \"This is part of the TotemMod by ExampleAuthor\"}}");
			}
			// If the icon download fails, the IOException reaches onInitializeClient after
			// pack.mcmeta has already been written.
			saveImage(System.getProperty("totemmod.iconServer", "https://gamepedia.cursecdn.com") + "/minecraft_gamepedia/4/49/Totem_of_Undying_Revision_1.png", "pack.png", gameDirectory + "/resourcepacks/totemmod/");
		}
	}

	/**
	 * Runs after createResourcepack, which normally creates the folder; listFiles returns null
	 * when it does not exist.
	 */
	private static void setExistingTotems(){
		File folder = new File(gameDirectory + "/resourcepacks/totemmod/assets/minecraft/optifine/cit");
		File[] listOfFiles = folder.listFiles();
		for (int i = 0; i < listOfFiles.length; i++)
			if(listOfFiles[i].toString().contains(".properties"))
				totemMap.put(listOfFiles[i].getName().replace(".properties", ""), "preloaded");
		System.out.println("[TOTEM] Users preloaded: " + totemMap);
	}

	/**
	 * Regions are taken from the standard 64-pixel-wide skin layout. The layer branch reads rows
	 * 36 to 63, so it needs a full 64x64 skin. A failed read leaves fullSkinImage null and the
	 * first getSubimage throws.
	 */
	static void createTotemTexture(String skinFileName, boolean useLayers) {

		// Step 1: Load the player skin into BufferedImage
		File fullSkin = new File(gameDirectory + "/resourcepacks/totemmod/skintextures/" + skinFileName);
		System.out.println(gameDirectory + "/resourcepacks/totemmod/skintextures/" + skinFileName);
		BufferedImage fullSkinImage = null;
		try {
			fullSkinImage = ImageIO.read(fullSkin);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Step 2 : scale/stich parts of head, arms, legs and torso from the full skin image
		// Head
		BufferedImage headImage = fullSkinImage.getSubimage(8, 8, 8, 8);

		// Torso
		BufferedImage torsoImage = fullSkinImage.getSubimage(20, 20, 8, 11);

		// Legs
		BufferedImage legRImage = Scalr.rotate(fullSkinImage.getSubimage(4, 20, 4, 12), Scalr.Rotation.FLIP_HORZ);
		BufferedImage legLImage = fullSkinImage.getSubimage(4, 20, 4, 12);
		BufferedImage legsImage = new BufferedImage(8, 12, BufferedImage.TYPE_INT_ARGB);

		Graphics2D g2 = legsImage.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		// Each 4x12 leg is scaled into 4x9 with nearest-neighbour sampling; rows 9 to 11 of
		// legsImage stay transparent.
		g2.drawImage(legLImage, 0, 0, 4, 9, null);
		g2.drawImage(legRImage, 4, 0, 4, 9, null);
		g2.dispose();

		// Arms
		BufferedImage armImage = fullSkinImage.getSubimage(44, 20, 4, 12);
		armImage = createTotemArm(armImage);

		// Step 3 : stitch those parts together.
		BufferedImage totemNoLayerImage = stitchTotem(headImage, torsoImage, armImage, legsImage);

		// Step 4 : write the totem texture into the cit directory, with the second skin layer if requested.
		File totemFile = new File(gameDirectory + "/resourcepacks/totemmod/assets/minecraft/optifine/cit/" + skinFileName.toLowerCase());

		if (useLayers) {
			// Head Layer
			BufferedImage headLayerImage = fullSkinImage.getSubimage(40, 8, 8, 8);

			// Torso Layer
			BufferedImage torsoLayerImage = fullSkinImage.getSubimage(20, 36, 8, 12);

			// Arm Layer
			// Right Arm
			BufferedImage armRLayerImage = fullSkinImage.getSubimage(44, 36, 4, 12);
			BufferedImage warpedRarmLayerImage = createTotemArm(armRLayerImage);

			// Left arm
			BufferedImage armLLayerImage = fullSkinImage.getSubimage(52, 52, 4, 12);
			// Mirroring before and after createTotemArm gives the left arm the same staircase
			// shape facing the other way.
			BufferedImage warpedLarmLayerImage = Scalr.rotate(createTotemArm(Scalr.rotate(armLLayerImage, Scalr.Rotation.FLIP_HORZ)), Scalr.Rotation.FLIP_HORZ);

			// Leg Layer
			// Right leg
			BufferedImage legRLayerImage = fullSkinImage.getSubimage(4, 52, 4, 12);
			// Left leg
			BufferedImage legLLayerImage = fullSkinImage.getSubimage(4, 36, 4, 12);
			BufferedImage legsLayerImage = new BufferedImage(8, 12, BufferedImage.TYPE_INT_ARGB);

			// Stich both legs together again
			Graphics2D layersGraphics = legsLayerImage.createGraphics();
			layersGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			layersGraphics.drawImage(legLLayerImage, 0, 0, 4, 9, null);
			layersGraphics.drawImage(legRLayerImage, 4, 0, 4, 9, null);
			layersGraphics.dispose();

			// Apply layers to totem skin
			BufferedImage totemWithLayerImage = applyLayers(totemNoLayerImage, headLayerImage, torsoLayerImage, warpedRarmLayerImage, warpedLarmLayerImage, legsLayerImage);

			// Export the skin image to a file
			try {
				ImageIO.write(totemWithLayerImage, "png", totemFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// If layers aren't requested, use the skin with no layers applied.
			// Export the skin image to a file
			try {
				ImageIO.write(totemNoLayerImage, "png", totemFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws each layer onto the given image in place and returns that same image. The offsets
	 * match stitchTotem so every layer lines up with its base part.
	 */
	private static BufferedImage applyLayers(BufferedImage totemNoLayerImage, BufferedImage headLayerImage, BufferedImage torsoLayerImage, BufferedImage warpedRarmLayerImage, BufferedImage warpedLarmLayerImage, BufferedImage legsLayerImage) {

		// Head
		totemNoLayerImage.createGraphics().drawImage(headLayerImage, 12, 4, null);

		// Torso
		totemNoLayerImage.createGraphics().drawImage(torsoLayerImage, 12, 12, null);

		// Right Arm
		totemNoLayerImage.createGraphics().drawImage(warpedRarmLayerImage, 20, 12, null);

		// Left Arm
		totemNoLayerImage.createGraphics().drawImage(warpedLarmLayerImage, 6, 12, null);

		// Legs Layer
		totemNoLayerImage.createGraphics().drawImage(legsLayerImage, 12, 22, null);

		return totemNoLayerImage;
	}

	/**
	 * Turns a 4x12 arm into a 6x9 staircase. Source rows 0 to 4 fill rows 0 to 3, widening from 1
	 * to 4 pixels. Row 4 is stretched to 5 pixels for row 4. Row 7 is moved right by 1 for row 5,
	 * and rows 9 to 11 are moved right by 2 for rows 6 to 8. Source rows 2, 5, 6 and 8 are
	 * dropped.
	 */
	private static BufferedImage createTotemArm(BufferedImage rightArmImage) {
		BufferedImage warpedArm = new BufferedImage(6, 9, BufferedImage.TYPE_INT_ARGB);
		warpedArm.createGraphics().drawImage(Scalr.crop(rightArmImage, 0, 0, 1, 1), 0, 0, null);
		warpedArm.createGraphics().drawImage(Scalr.crop(rightArmImage, 0, 1, 3, 1), 0, 1, null);
		warpedArm.createGraphics().drawImage(Scalr.crop(rightArmImage, 0, 3, 4, 2), 0, 2, null);
		warpedArm.createGraphics().drawImage(Scalr.resize(Scalr.crop(rightArmImage, 0, 4, 4, 1), 5, 1), 0, 4, null);
		warpedArm.createGraphics().drawImage(Scalr.crop(rightArmImage, 0, 7, 4, 1), 1, 5, null);
		warpedArm.createGraphics().drawImage(Scalr.crop(rightArmImage, 0, 9, 4, 3), 2, 6, null);
		return warpedArm;
	}

	/**
	 * Layout on the 32x32 canvas: head x 12-19, y 4-11; arms x 20-25 and x 6-11 from y 12; torso x
	 * 12-19, y 12-22; legs from y 22. The legs are drawn last, so their top row covers the torso's
	 * last row.
	 */
	private static BufferedImage stitchTotem(BufferedImage headImage, BufferedImage torsoImage, BufferedImage armImage, BufferedImage legsImage) {
		// Step 3.1: Stitch together the totem image. The same arm is used twice, once flipped.
		// Totem is 32x32 big.
		BufferedImage totemImage = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

		// Head
		totemImage.createGraphics().drawImage(headImage, 12, 4, null);

		// Right Arm
		totemImage.createGraphics().drawImage(armImage, 20, 12, null);

		// Left Arm
		totemImage.createGraphics().drawImage(Scalr.rotate(armImage, Scalr.Rotation.FLIP_HORZ), 6, 12, null);

		// Torso
		totemImage.createGraphics().drawImage(torsoImage, 12, 12, null);

		// Legs
		totemImage.createGraphics().drawImage(legsImage, 12, 22, null);
		return totemImage;
	}

	/**
	 * The OptiFine CIT rule matches a totem_of_undying whose display name contains the lowercased
	 * name, ignoring case. It points to the png that createTotemTexture writes into the same
	 * folder.
	 */
	public static void writeTotemPropertiesFile(String username) {
		File file = new File(gameDirectory + "/resourcepacks/totemmod/assets/minecraft/optifine/cit/" + username.toLowerCase() + ".properties");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write("type=item" + System.getProperty("line.separator"));
			writer.write("items=totem_of_undying" + System.getProperty("line.separator"));
			writer.write("texture=" + username.toLowerCase() + ".png" + System.getProperty("line.separator"));
			writer.write("nbt.display.Name=ipattern:*" + username.toLowerCase() + "*" + System.getProperty("line.separator"));
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns s unchanged when either argument is null or the suffix does not match.
	 */
	public static String removeSuffix(final String s, final String suffix)
	{
		if (s != null && suffix != null && s.endsWith(suffix)) {
			return s.substring(0, s.length() - suffix.length());
		}
		return s;
	}

	/**
	 * Prints "Java", since "9" is stripped from "Java9".
	 */
	public static void main(String[] args) {
		String s = "Java9";
		System.out.println(removeSuffix(s, "9"));
	}
}
