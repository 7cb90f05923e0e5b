package oracle.opatch;

import java.util.List;

public interface ICustomizedActionResults {

    /**
     * @return the files, relative to the Oracle home, to remove from it at commit
     */
    List<String> getRemoveFiles();
}
