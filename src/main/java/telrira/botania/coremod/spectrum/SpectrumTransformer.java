package telrira.botania.coremod.spectrum;

import cpw.mods.modlauncher.api.ITransformer;
import cpw.mods.modlauncher.api.ITransformerVotingContext;
import cpw.mods.modlauncher.api.TargetType;
import cpw.mods.modlauncher.api.TransformerVoteResult;

import java.util.Set;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.ClassNode;

/**
 * The transformer that {@link SpectrumCoreMod} registers: it targets exactly the classes that
 * {@link SpectrumJarLocator} found and hands each one to {@link SpectrumRewriter}.
 */
final class SpectrumTransformer implements ITransformer<ClassNode> {
	private final Set<Target<ClassNode>> targets;

	SpectrumTransformer(Set<String> classNames) {
		// Duplicate names collapse into one target. A null name throws NullPointerException here,
		// at construction.
		targets = classNames.stream().map(Target::targetClass).collect(Collectors.toUnmodifiableSet());
	}

	@Override
	public ClassNode transform(ClassNode input, ITransformerVotingContext context) {
		// Every targeted class goes to the rewriter unchanged in name, because the vote below is
		// always YES.
		return SpectrumRewriter.rewrite(input);
	}

	@Override
	public TransformerVoteResult castVote(ITransformerVotingContext context) {
		// The targets were already chosen by the locator.
		return TransformerVoteResult.YES;
	}

	@Override
	public Set<Target<ClassNode>> targets() {
		// The same unmodifiable set is returned on every call.
		return targets;
	}

	@Override
	public TargetType<ClassNode> getTargetType() {
		return TargetType.CLASS;
	}
}
