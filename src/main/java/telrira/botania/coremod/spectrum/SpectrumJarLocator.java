package telrira.botania.coremod.spectrum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Finds the integration classes worth rewriting, and only when Spectrum is actually installed.
 *
 * <p>The Spectrum jar is recognised by its mixin config {@code spectrum.mixins.json}. Within it,
 * only classes under Spectrum's compat package that actually reference Botania are selected.
 */
final class SpectrumJarLocator {
	private static final String MARKER = "spectrum.mixins.json";
	private static final String PREFIX = "de/dafuqs/spectrum/compat/";
	/**
	 * A class is selected if these bytes occur anywhere in its file, so changing SOURCE_ROOT also
	 * changes which classes are selected.
	 */
	private static final byte[] REFERENCE = SpectrumRewriter.SOURCE_ROOT.getBytes(StandardCharsets.US_ASCII);

	private SpectrumJarLocator() {}

	/** Binary class names ({@code a.b.C}) of all classes to be rewritten. Empty without Spectrum. */
	static Set<String> classNames() {
		// The first jar that yields any class wins, so candidate order matters. A Spectrum jar
		// with no Botania-referencing compat classes yields nothing, and the search continues.
		for (var candidate : candidates()) {
			var found = scan(candidate);
			if (!found.isEmpty()) {
				return found;
			}
		}

		return Collections.emptySet();
	}

	/**
	 * Which jars would have to be searched: the jars in {@link FMLPaths#MODSDIR}, then the entries
	 * of the legacy class path file and of {@code java.class.path}.
	 */
	private static List<Path> candidates() {
		var result = new ArrayList<Path>();

		try {
			var mods = FMLPaths.MODSDIR.get();
			if (Files.isDirectory(mods)) {
				try (var entries = Files.list(mods)) {
					// The suffix check is case-sensitive, so a file ending in ".JAR" is skipped.
					entries.filter(p -> p.getFileName().toString().endsWith(".jar")).forEach(result::add);
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// mods directory unavailable - the fallbacks below still apply.
		}

		var legacy = System.getProperty("legacyClassPath.file");
		if (legacy != null) {
			try {
				for (var line : Files.readAllLines(Path.of(legacy))) {
					addEntry(result, line);
				}
			} catch (IOException | RuntimeException ignored) {
				// unreadable legacy class path file - skipped.
			}
		}

		var classPath = System.getProperty("java.class.path");
		if (classPath != null) {
			// The same jar can appear in several sources. It is then scanned again, which costs
			// time but does not change the result.
			for (var entry : classPath.split(File.pathSeparator)) {
				addEntry(result, entry);
			}
		}

		return result;
	}

	private static void addEntry(List<Path> result, String entry) {
		// Only JARs: the class path may also contain directories.
		var trimmed = entry.trim();
		if (trimmed.endsWith(".jar")) {
			try {
				result.add(Path.of(trimmed));
			} catch (RuntimeException ignored) {
				// an invalid path entry simply drops out.
			}
		}
	}

	private static Set<String> scan(Path candidate) {
		if (!Files.isRegularFile(candidate)) {
			return Collections.emptySet();
		}

		try (var jar = new JarFile(candidate.toFile())) {
			// The marker before a single class is opened: most jars are not Spectrum.
			if (jar.getEntry(MARKER) == null) {
				return Collections.emptySet();
			}

			var result = new LinkedHashSet<String>();

			// The forEach runs inside the try-with-resources block, so the jar is still open while
			// references reads its entries.
			jar.stream().forEach(entry -> {
				var name = entry.getName();

				if (name.startsWith(PREFIX)
						&& name.endsWith(".class")
						&& !name.endsWith("package-info.class")
						&& !name.endsWith("module-info.class")
						&& references(jar, entry)) {
					// For example, "de/dafuqs/spectrum/compat/botania/Foo.class" becomes
					// "de.dafuqs.spectrum.compat.botania.Foo". A nested class keeps its '$'.
					result.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
				}
			});

			// An exception partway through the entries discards every class found so far, because
			// the catch returns an empty set.
			return result;
		} catch (IOException | RuntimeException ignored) {
			// a broken jar simply offers no Spectrum classes.
			return Collections.emptySet();
		}
	}

	/** A raw byte search instead of a parser: the constant pool contains the package path as text. */
	private static boolean references(JarFile jar, JarEntry entry) {
		try (var in = jar.getInputStream(entry)) {
			var data = in.readAllBytes();

			// If the file is shorter than REFERENCE, the bound is negative and the loop never
			// runs, so the result is false.
			for (int i = 0; i <= data.length - REFERENCE.length; i++) {
				int j = 0;

				while (j < REFERENCE.length && data[i + j] == REFERENCE[j]) {
					j++;
				}

				if (j == REFERENCE.length) {
					return true;
				}
			}
		} catch (IOException | RuntimeException ignored) {
			// unreadable entries count as not referencing Botania.
		}

		return false;
	}
}
