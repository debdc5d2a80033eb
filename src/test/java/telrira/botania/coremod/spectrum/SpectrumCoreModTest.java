/*
 * Tests the Spectrum coremod as a loader would meet it, through ServiceLoader and ICoreMod. Each
 * test writes a small jar with ASM and points the class path, the legacy class-path file or the
 * game directory's mods folder at it. The first three tests check which class names the returned
 * transformers target. The last runs the transformer on a fresh class node and compares the
 * references left in its method. These settings are global, so restore puts them back after every
 * test.
 */
package telrira.botania.coremod.spectrum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.objectweb.asm.Opcodes.*;

import cpw.mods.modlauncher.api.ITransformer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.coremod.ICoreMod;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;

/** Runs the coremod as the loader finds it, on small Spectrum-like jars written here with ASM. */
class SpectrumCoreModTest {
	private static final String COMPAT = "de/dafuqs/spectrum/compat/botania/";
	private static final String XPLAT = "vazkii/botania/xplat/XplatAbstractions";
	private static final String SEND = "(Lnet/minecraft/world/entity/Entity;"
			+ "Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;)V";
	private static final Set<String> FOUND = Set.of("de.dafuqs.spectrum.compat.botania.BotaniaCompat");

	/**
	 * Read once per test instance before any test changes it, so restore can put the original
	 * class path back.
	 */
	private final String classPath = System.getProperty("java.class.path");

	@TempDir
	Path dir;

	@AfterEach
	void restore() {
		System.setProperty("java.class.path", classPath);
		System.clearProperty("legacyClassPath.file");
		// The empty path matches FMLPaths' starting value, so later tests start from the working
		// directory again.
		FMLPaths.setGameDir(Path.of(""));
	}

	@Test
	void noTransformerWithoutSpectrum() throws IOException {
		assertEquals(List.of(), transformers());

		// The jar holds the same compat classes but no spectrum.mixins.json, so the marker entry,
		// not the classes, must decide whether any transformer exists.
		System.setProperty("java.class.path", spectrumJar(dir.resolve("other.jar"), false).toString());
		assertEquals(List.of(), transformers());
	}

	@Test
	void targetsCompatClassesThatReferenceBotania() throws IOException {
		System.setProperty("java.class.path", spectrumJar(dir.resolve("spectrum.jar"), true).toString());

		assertEquals(1, transformers().size());
		// Of the four classes in the jar, only one is expected. Plain has no Botania reference,
		// package-info is passed over despite having them, and Outside lies outside the compat
		// package.
		assertEquals(FOUND, targets());
	}

	@Test
	void findsSpectrumInModsFolderAndLegacyClassPath() throws IOException {
		spectrumJar(Files.createDirectory(dir.resolve("mods")).resolve("spectrum.jar"), true);
		FMLPaths.setGameDir(dir);
		assertEquals(FOUND, targets());

		// A broken jar before Spectrum's is passed over.
		FMLPaths.setGameDir(dir.resolve("elsewhere"));
		var broken = Files.writeString(dir.resolve("broken.jar"), "not a jar");
		// The jar path is padded with spaces and preceded by a non-jar, so a match needs trimmed
		// lines and skipping of unreadable entries.
		var legacy = Files.writeString(dir.resolve("classpath.txt"), broken + "\n " + dir.resolve("mods/spectrum.jar") + " \n");
		System.setProperty("legacyClassPath.file", legacy.toString());
		assertEquals(FOUND, targets());
	}

	@Test
	@SuppressWarnings("unchecked")
	void transformMovesBotaniaToRevivedAndReroutesSendToTracking() throws IOException {
		System.setProperty("java.class.path", spectrumJar(dir.resolve("spectrum.jar"), true).toString());
		var transformer = (ITransformer<ClassNode>) transformers().get(0);

		// The null context is enough, since SpectrumTransformer.transform passes only the node on.
		var result = transformer.transform(compatClass(COMPAT + "BotaniaCompat", true), null);

		var method = result.methods.get(0);
		var seen = new ArrayList<String>();
		// Collects field owners, type descriptors and calls (opcode, owner, name, descriptor,
		// interface flag) in order, and skips loads, POP and RETURN.
		for (var insn : method.instructions) {
			if (insn instanceof FieldInsnNode field) {
				seen.add(field.owner);
			} else if (insn instanceof TypeInsnNode type) {
				seen.add(type.desc);
			} else if (insn instanceof MethodInsnNode call) {
				seen.add(call.getOpcode() + " " + call.owner + "." + call.name + call.desc + " " + call.itf);
			}
		}

		var revived = "telrira/botania/xplat/XplatAbstractions";
		// INVOKESTATIC is 184, so the second entry reads "184 telrira/...instance()L...; true".
		// The interface call to sendToTracking must become a static, non-interface call to
		// SpectrumBridge that takes the abstraction as an extra first argument.
		assertEquals(List.of("telrira/botania/registry/BotaniaSounds",
				INVOKESTATIC + " " + revived + ".instance()L" + revived + "; true",
				"telrira/botania/compat/spectrum/BlackLotusDissolveEffectPacket",
				INVOKESTATIC + " telrira/botania/compat/spectrum/SpectrumBridge.sendToTracking(L" + revived + ";"
						+ SEND.substring(1) + " false"), seen);
		// Only references inside the method change: the class name and method descriptor stay.
		assertEquals(COMPAT + "BotaniaCompat", result.name);
		assertEquals(SEND, method.desc);
	}

	private static List<ITransformer<?>> transformers() {
		var result = new ArrayList<ITransformer<?>>();
		// A new ServiceLoader on each call instantiates the providers afresh.
		for (var coreMod : ServiceLoader.load(ICoreMod.class)) {
			coreMod.getTransformers().forEach(result::add);
		}

		return result;
	}

	private static Set<String> targets() {
		return transformers().stream().flatMap(t -> t.targets().stream()).map(ITransformer.Target::className)
				.collect(Collectors.toSet());
	}

	/** A jar with Spectrum's marker (or without), one class to rewrite and three to leave. */
	private static Path spectrumJar(Path jar, boolean marker) throws IOException {
		try (var out = new JarOutputStream(Files.newOutputStream(jar))) {
			if (marker) {
				// The entry is left empty, since only its presence counts.
				out.putNextEntry(new JarEntry("spectrum.mixins.json"));
			}

			for (var node : List.of(compatClass(COMPAT + "BotaniaCompat", true), compatClass(COMPAT + "Plain", false),
					compatClass(COMPAT + "package-info", true), compatClass("de/dafuqs/spectrum/Outside", true))) {
				out.putNextEntry(new JarEntry(node.name + ".class"));
				// Flag 0 computes neither frames nor maxima, so the values from visitMaxs are
				// written as given.
				var writer = new ClassWriter(0);
				node.accept(writer);
				out.write(writer.toByteArray());
			}
		}

		return jar;
	}

	/** A class whose one method sends a packet through Botania's API, as Spectrum's compat does - or does nothing. */
	private static ClassNode compatClass(String name, boolean botania) {
		var node = new ClassNode();
		node.visit(V17, ACC_PUBLIC, name, null, "java/lang/Object", null);
		// A static method with the SEND descriptor keeps the entity in local 0 and the payload in
		// local 1.
		var method = node.visitMethod(ACC_STATIC, "dissolve", SEND, null, null);
		if (botania) {
			method.visitFieldInsn(GETSTATIC, "vazkii/botania/common/handler/BotaniaSounds", "dissolve",
					"Lnet/minecraft/sounds/SoundEvent;");
			method.visitInsn(POP);
			method.visitMethodInsn(INVOKESTATIC, XPLAT, "instance", "()L" + XPLAT + ";", true);
			method.visitVarInsn(ALOAD, 0);
			method.visitVarInsn(ALOAD, 1);
			method.visitTypeInsn(CHECKCAST, "vazkii/botania/network/clientbound/BlackLotusDissolveEffectPacket");
			method.visitMethodInsn(INVOKEINTERFACE, XPLAT, "sendToTracking", SEND, true);
		}

		method.visitInsn(RETURN);
		// Three stack slots hold instance's result, the entity and the payload before the send,
		// and two locals hold the parameters.
		method.visitMaxs(3, 2);
		return node;
	}
}
