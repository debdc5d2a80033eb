package telrira.botania.coremod.spectrum;

import cpw.mods.modlauncher.api.ITransformer;

import java.util.List;

import net.neoforged.neoforgespi.coremod.ICoreMod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the bytecode rewriter that reroutes Botania's Spectrum integration to the Botania
 * Revived API - <strong>only</strong> when Spectrum is present.
 *
 * <p>Without Spectrum, {@link SpectrumJarLocator} finds nothing and {@link #getTransformers()}
 * returns an empty list, so no transformer is registered.
 */
public final class SpectrumCoreMod implements ICoreMod {
	private static final Logger LOGGER = LoggerFactory.getLogger("botania/spectrum");

	@Override
	public Iterable<? extends ITransformer<?>> getTransformers() {
		// Scans the candidate jars at registration time and returns an empty set when no Spectrum
		// jar holds matching classes.
		var classes = SpectrumJarLocator.classNames();
		if (classes.isEmpty()) {
			// No Spectrum: no work.
			return List.of();
		}

		LOGGER.info("Spectrum found, remapping {} Botania integration classes to the Botania Revived API", classes.size());
		// One transformer covers every selected class, receiving exactly the set the locator
		// built.
		return List.of(new SpectrumTransformer(classes));
	}
}
