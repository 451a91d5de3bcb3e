// Stand-in for Fabric Loader: the game folder is the system property fabric.gameDir, by default the working directory.
package net.fabricmc.loader.api;

import java.io.File;

public class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public File getGameDirectory() {
		return new File(System.getProperty("fabric.gameDir", ".")).getAbsoluteFile();
	}
}
