package cpw.mods.modlauncher.api;

/** Stand-in for ModLauncher's voting context: the coremod reads nothing from it. */
public interface ITransformerVotingContext {}
