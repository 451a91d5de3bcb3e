// Stand-in for the game and Fabric Loader: starts the mod as the loader does, then runs the game
// loop at 20 ticks a second and draws a Totem of Undying named after each player in turn.
// Usage: Host GAME_DIR SKINS_DIR NAME...
package standin;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.sun.net.httpserver.HttpServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.event.client.ClientTickCallback;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_310;

public class Host {
	private static Object itemRendererMixin;

	public static void main(String[] args) throws Exception {
		HttpServer server = start(new File(args[0]), new File(args[1]));
		// Each name is drawn for 201 ticks, then 201 more ticks let the last download end.
		for (int tick = 0; tick < 201 * (args.length - 1); tick++) {
			tick();
			if (tick < 201 * (args.length - 2)) {
				draw(new class_1799("item.minecraft.totem_of_undying", args[2 + tick / 201]));
			}
			Thread.sleep(50);
		}
		server.stop(0);
	}

	/** Starts the server stand-in on the skins, points the mod at it and the game folder, and starts the mod. */
	public static HttpServer start(File gameDir, File skinsDir) throws Exception {
		HttpServer server = SkinServer.start(skinsDir);
		for (String name : new String[] { "profile", "skin", "icon" }) {
			System.setProperty("totemmod." + name + "Server", "http://127.0.0.1:" + server.getAddress().getPort());
		}
		System.setProperty("fabric.gameDir", gameDir.getAbsolutePath());
		JSONObject mod = json("fabric.mod.json");
		Object entrypoint = Class.forName(mod.getJSONObject("entrypoints").getJSONArray("client").getString(0)).newInstance();
		((ClientModInitializer) entrypoint).onInitializeClient();
		JSONObject mixins = json(mod.getJSONArray("mixins").getString(0));
		itemRendererMixin = Class.forName(mixins.getString("package") + "." + mixins.getJSONArray("client").getString(0)).newInstance();
		return server;
	}

	public static void tick() {
		ClientTickCallback.EVENT.fire(class_310.method_1551());
	}

	/** Draws a stack in the GUI: the mixin runs at the head of the item renderer's method. */
	public static void draw(class_1799 stack) throws Exception {
		itemRendererMixin.getClass()
				.getMethod("renderGuiItemModel", class_1799.class, int.class, int.class, class_1087.class, CallbackInfo.class)
				.invoke(itemRendererMixin, stack, 0, 0, null, new CallbackInfo("renderGuiItemModel", false));
	}

	private static JSONObject json(String resource) throws Exception {
		try (InputStream in = Host.class.getClassLoader().getResourceAsStream(resource)) {
			return new JSONObject(new JSONTokener(in));
		}
	}
}
