/*
 * ScriptAction subtype for a post readme, holding only its path.
 */
package oracle.opatch;

public class PostReadMeAction extends ScriptAction {

    public PostReadMeAction(String path) {
        super(path);
    }
}
