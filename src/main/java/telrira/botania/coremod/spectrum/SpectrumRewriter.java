package telrira.botania.coremod.spectrum;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.MethodRemapper;
import org.objectweb.asm.commons.Remapper;
import org.objectweb.asm.tree.ClassNode;

/**
 * The rewrite itself: {@code vazkii/botania/} references in the Spectrum integration classes are
 * moved to {@code telrira/botania/}.
 *
 * <p>Two classes get explicit mappings ({@code BotaniaSounds} and
 * {@code BlackLotusDissolveEffectPacket}), and calls to
 * {@code XplatAbstractions.sendToTracking(Entity, CustomPacketPayload)} are redirected to a static
 * method on {@code SpectrumBridge} via {@link MethodRemapper}.
 */
public final class SpectrumRewriter {
	public static final String SOURCE_ROOT = "vazkii/botania/";
	public static final String TARGET_ROOT = "telrira/botania/";
	public static final String COMPAT = TARGET_ROOT + "compat/spectrum/";

	/**
	 * Checked before the prefix rule in mapClass, so an entry here overrides the generic move to
	 * TARGET_ROOT.
	 */
	private static final Map<String, String> CLASSES = new HashMap<>();

	private static final Map<String, Redirect> METHOD_REDIRECTS = new HashMap<>();

	/**
	 * The key format is owner + "." + name + descriptor, using unmapped source names, as built in
	 * visitMethodInsn.
	 */
	private record Redirect(int opcode, String owner, String name, String desc, boolean itf) {}

	static {
		// Classes whose package differs between the two APIs.
		CLASSES.put("vazkii/botania/common/handler/BotaniaSounds", TARGET_ROOT + "registry/BotaniaSounds");

		CLASSES.put("vazkii/botania/network/clientbound/BlackLotusDissolveEffectPacket",
				COMPAT + "BlackLotusDissolveEffectPacket");

		// sendToTracking(Entity, CustomPacketPayload) is rerouted to a static helper on SpectrumBridge
		// that takes the XplatAbstractions receiver as its first argument.
		var entity = "Lnet/minecraft/world/entity/Entity;";
		var payload = "Lnet/minecraft/network/protocol/common/custom/CustomPacketPayload;";

		// The key uses source names because lookup happens before remapping. The target already
		// uses TARGET_ROOT because a redirect bypasses the remapper. The stack (receiver, entity,
		// payload) already matches the static signature.
		METHOD_REDIRECTS.put(
				SOURCE_ROOT + "xplat/XplatAbstractions.sendToTracking(" + entity + payload + ")V",
				new Redirect(Opcodes.INVOKESTATIC, COMPAT + "SpectrumBridge",
						"sendToTracking", "(L" + TARGET_ROOT + "xplat/XplatAbstractions;" + entity + payload + ")V",
						false));
	}

	private SpectrumRewriter() {}

	/** Target internal name for a source class - or the name itself if no mapping applies. */
	public static String mapClass(String internalName) {
		// For example, "vazkii/botania/api/mana/X" maps to "telrira/botania/api/mana/X". The
		// BotaniaSounds entry maps to the registry package instead.
		var override = CLASSES.get(internalName);
		if (override != null) {
			return override;
		}

		if (internalName.startsWith(SOURCE_ROOT)) {
			return TARGET_ROOT + internalName.substring(SOURCE_ROOT.length());
		}

		return internalName;
	}

	/** Rewrites all type references and redirected method calls into a new class node. */
	public static ClassNode rewrite(ClassNode input) {
		var output = new ClassNode();
		// The result goes into a fresh node, and the input is only read.
		input.accept(new Remap(output));
		return output;
	}

	private static final class Remap extends ClassRemapper {
		Remap(ClassVisitor next) {
			super(Opcodes.ASM9, next, new Mapper());
		}

		@Override
		protected MethodVisitor createMethodRemapper(MethodVisitor methodVisitor) {
			// Without this override, method bodies would use a plain MethodRemapper and the
			// redirects would never apply.
			return new MethodRemap(methodVisitor, remapper);
		}
	}

	private static final class Mapper extends Remapper {
		@Override
		public String map(String internalName) {
			return mapClass(internalName);
		}
	}

	private static final class MethodRemap extends MethodRemapper {
		MethodRemap(MethodVisitor next, Remapper remapper) {
			super(Opcodes.ASM9, next, remapper);
		}

		@Override
		public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
			// Matching ignores opcode and isInterface, so any call form with this owner, name and
			// descriptor is redirected.
			var redirect = METHOD_REDIRECTS.get(owner + "." + name + descriptor);

			if (redirect != null) {
				// This writes straight to mv, skipping the remapper, so every Redirect field must
				// already hold target names.
				mv.visitMethodInsn(redirect.opcode(), redirect.owner(), redirect.name(), redirect.desc(), redirect.itf());
				return;
			}

			super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
		}
	}
}
