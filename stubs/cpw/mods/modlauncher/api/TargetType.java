package cpw.mods.modlauncher.api;

import org.objectweb.asm.tree.ClassNode;

/** Stand-in for ModLauncher's target type: a transformer of whole classes works on a {@link ClassNode}. */
public final class TargetType<T> {
	public static final TargetType<ClassNode> CLASS = new TargetType<>();

	private TargetType() {}
}
