/*
 * ScriptAction subtype for an init readme, holding only its path.
 */
package oracle.opatch;

public class InitReadMeAction extends ScriptAction {

    public InitReadMeAction(String path) {
        super(path);
    }
}
