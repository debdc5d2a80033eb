package net.neoforged.neoforgespi.coremod;

import cpw.mods.modlauncher.api.ITransformer;

/** Stand-in for NeoForge's Java coremod, found by the loader through {@link java.util.ServiceLoader}. */
public interface ICoreMod {
	Iterable<? extends ITransformer<?>> getTransformers();
}
