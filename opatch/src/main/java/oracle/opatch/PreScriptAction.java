/*
 * ScriptAction subtype for a pre script, holding only its path.
 */
package oracle.opatch;

public class PreScriptAction extends ScriptAction {

    public PreScriptAction(String path) {
        super(path);
    }
}
