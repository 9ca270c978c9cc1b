// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.analysiscanvas;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;

public class AnalysisCanvasCateService {

    public static AnalysisCanvasCateService getInstance() {
        return new AnalysisCanvasCateService();
    }

    public TreeNode getCateTree() {
        return null;
    }

    public DynamicObject load(Long longValue) {
        return null;
    }

    public int getCurNodeSequence(Long longValue) {
        return 0;
    }

    public boolean checkNumberExisted(Long longValue, String number) {
        return false;
    }

    public boolean checkNameExisted(Long longValue, String localeValue) {
        return false;
    }

    public boolean isDefault(Long longValue) {
        return false;
    }

    public void delete(Long longValue, List childrenIds) {
    }
}
