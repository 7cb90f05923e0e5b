/*
 * ScriptAction subtype for an init script, holding only its path.
 */
package oracle.opatch;

public class InitScriptAction extends ScriptAction {

    public InitScriptAction(String path) {
        super(path);
    }
}
