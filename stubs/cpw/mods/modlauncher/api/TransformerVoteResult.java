package cpw.mods.modlauncher.api;

/** Stand-in for ModLauncher's vote: the only answer the coremod gives. */
public enum TransformerVoteResult {
	/**
	 * Only YES here. ModLauncher's enum also has NO, REJECT and DEFER.
	 */
	YES
}
