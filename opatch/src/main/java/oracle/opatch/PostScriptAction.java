/*
 * ScriptAction subtype for a post script, holding only its path.
 */
package oracle.opatch;

public class PostScriptAction extends ScriptAction {

    public PostScriptAction(String path) {
        super(path);
    }
}
