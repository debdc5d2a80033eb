package cpw.mods.modlauncher.api;

import java.util.Set;

import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for ModLauncher's transformer, which no registry serves here: only the members that a
 * coremod implements and the loader stand-in calls.
 */
public interface ITransformer<T> {
	T transform(T input, ITransformerVotingContext context);

	TransformerVoteResult castVote(ITransformerVotingContext context);

	Set<Target<T>> targets();

	TargetType<T> getTargetType();

	/** One class that a transformer asks for. */
	record Target<T>(String className) {
		public static Target<ClassNode> targetClass(String className) {
			return new Target<>(className);
		}
	}
}
