// Stand-in for the profile, skin and pack-icon servers that the mod downloads from. It answers on
// 127.0.0.1 from a folder of skins named <PlayerName>.png; a player's id is derived from the name.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SkinServer {
	private static final String PROFILES = "/users/profiles/minecraft/";

	public static HttpServer start(File skins) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(PROFILES, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(PROFILES.length());
			File skin = find(skins, file -> name(file).equalsIgnoreCase(name));
			send(exchange, skin == null ? 204 : 200, skin == null ? null
					: new JSONObject().put("id", id(skin)).put("name", name(skin)).toString().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/skins/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File skin = find(skins, file -> path.equals("/skins/" + id(file) + ".png"));
			send(exchange, skin == null ? 404 : 200, skin == null ? null : Files.readAllBytes(skin.toPath()));
		});
		server.createContext("/minecraft_gamepedia/4/49/Totem_of_Undying_Revision_1.png", exchange -> {
			ByteArrayOutputStream icon = new ByteArrayOutputStream();
			// The icon is a blank, fully transparent 64x64 PNG, unlike the real wiki file, which
			// is the totem picture.
			ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", icon);
			send(exchange, 200, icon.toByteArray());
		});
		server.start();
		return server;
	}

	private static String name(File skin) {
		return skin.getName().substring(0, skin.getName().length() - ".png".length());
	}

	private static String id(File skin) {
		return UUID.nameUUIDFromBytes(name(skin).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
	}

	private static File find(File skins, Predicate<File> matches) {
		for (File file : skins.listFiles()) {
			if (file.getName().endsWith(".png") && matches.test(file)) {
				return file;
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
