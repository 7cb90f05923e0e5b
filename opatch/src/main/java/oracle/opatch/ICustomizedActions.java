package oracle.opatch;

/**
 * An action run around the modify phase of a patch in the shadow home.
 */
public interface ICustomizedActions {

    ICustomizedActionResults run();
}
