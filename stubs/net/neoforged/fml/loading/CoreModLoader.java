package net.neoforged.fml.loading;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ServiceLoader;

import net.neoforged.neoforgespi.coremod.ICoreMod;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

/**
 * Plain stand-in for NeoForge's loader, which cannot run here: it does only its part for Java
 * coremods. Each {@link ICoreMod} found by {@link ServiceLoader} is asked for its transformers, and
 * each class target, read from the jars in the mods folder or the class path, is transformed and
 * written to {@code <game directory>/transformed/}.
 */
public final class CoreModLoader {
	private CoreModLoader() {}

	public static void main(String[] args) throws IOException {
		var gameDir = Path.of(args.length > 0 ? args[0] : "").toAbsolutePath();
		FMLPaths.setGameDir(gameDir);

		var jars = new ArrayList<URL>();
		var mods = FMLPaths.MODSDIR.get();
		if (Files.isDirectory(mods)) {
			try (var entries = Files.list(mods)) {
				for (var jar : (Iterable<Path>) entries.filter(p -> p.toString().endsWith(".jar"))::iterator) {
					jars.add(jar.toUri().toURL());
				}
			}
		}

		try (var classes = new URLClassLoader(jars.toArray(URL[]::new), CoreModLoader.class.getClassLoader())) {
			for (var coreMod : ServiceLoader.load(ICoreMod.class)) {
				for (var transformer : coreMod.getTransformers()) {
					run(transformer, classes, gameDir.resolve("transformed"));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void run(ITransformer<T> transformer, ClassLoader classes, Path out) throws IOException {
		// Only whole-class transformers are run here.
		if (transformer.getTargetType() != TargetType.CLASS) {
			return;
		}

		// This context is empty. ModLauncher passes one describing the class being loaded.
		var context = new ITransformerVotingContext() {};
		for (var target : transformer.targets()) {
			var name = target.className().replace('.', '/');
			try (var in = classes.getResourceAsStream(name + ".class")) {
				if (in == null || transformer.castVote(context) != TransformerVoteResult.YES) {
					continue;
				}

				var node = new ClassNode();
				new ClassReader(in).accept(node, 0);
				var writer = new ClassWriter(0);
				((ClassNode) transformer.transform((T) node, context)).accept(writer);

				var file = out.resolve(name + ".class");
				Files.createDirectories(file.getParent());
				Files.write(file, writer.toByteArray());
				System.out.println("transformed " + target.className() + " -> " + file);
			}
		}
	}
}
