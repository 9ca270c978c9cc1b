// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.adjust.budgetform;

import java.util.List;
import java.util.Set;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;

public class BudgetFormHelper {

    public static boolean isBudgetForm(IFormView view) {
        return false;
    }

    public static void saveSchemaTask(Long modelId, List assignSchemaTaskList) {
    }

    public static TreeNode buildTemplateRootNode(Long modelId, Set templateIds) {
        return null;
    }

    public static BudgetFormService getBudgetFormService(Object schemaType) {
        return null;
    }

    public static String getUniqueId(Object id, Object periodId, Object dataTypeId, Object versionId) {
        return null;
    }

    public static boolean isEntityPageDim(Object templateModel) {
        return false;
    }
}
