package oracle.opatch.twophase;

/**
 * How the patches of a session match those phase one was run for.
 */
public enum TwoPhaseMatchType {
    NONE, SAME, DIFFERENT
}
