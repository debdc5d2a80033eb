package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FancyModLoader's game paths: the mods folder of the game directory, by default the working directory. */
public enum FMLPaths {
	MODSDIR;

	private static Path gameDir = Path.of("");

	public static void setGameDir(Path dir) {
		gameDir = dir;
	}

	public Path get() {
		return gameDir.resolve("mods").toAbsolutePath();
	}
}
