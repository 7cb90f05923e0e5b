/*
 * ScriptAction subtype for a pre readme, holding only its path.
 */
package oracle.opatch;

public class PreReadMeAction extends ScriptAction {

    public PreReadMeAction(String path) {
        super(path);
    }
}
