package oracle.opatch.ops;

/**
 * The class EnvInfo locates to find the jar OPatch runs from.
 */
public class OPS {
}
