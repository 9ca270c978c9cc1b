// Stand-in, not the real class: only what this project calls, with plain defaults; getInstance gives an instance.
package kd.epm.eb.business.template;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;

public class TemplateFormulaUtil {

    public static TemplateFormulaUtil getInstance() {
        return new TemplateFormulaUtil();
    }

    public static boolean hasSetFormula(Object formulaMap, Object number) {
        return false;
    }

    public static Map<String, Object> ofDatasMap(Object processType, Object taskProcessId, Object currentEntityNumber, String dataUnit, Long modelId, Object index, Long entityViewId, String entityPageView) {
        return null;
    }

    public void updateFormulaMap(Map formulaMap, List rowIndexes, List colIndexes) {
    }

    public void refreshUnitFormulaCell(ISpreadContainer spreadContainer, Map formulaMap, String changeunit) {
    }

    public void replaceFormulaCellValue(ISpreadContainer spreadContainer, Map formulaMap, Map datasMap) {
    }

    public void replaceOutAreaLinkInfoCellValue(ISpreadContainer iSpreadContainer, Map outAreaHyperLink) {
    }

    public void clearAllFormulas(ISpreadContainer spreadContainer, Map outAreaHyperLink, boolean flag) {
    }

    public boolean isInDynamicAreaRange(String key, String fg) {
        return false;
    }

    public void showFormulaPage(Object dynamicTemplateProcess, SpreadSelector spreadSelector, ITemplateModel templateModel, boolean isFixTemplate) {
    }

    public void clearFormulas(ISpreadContainer iSpreadContainer, Map formulaMap, Set toClearFormulas) {
    }

    public void handleCellFormulaReturnValue(SpreadSelector spreadSelector, ISpreadContainer iSpreadContainer, Map formulaMap, Map formulaMap2) {
    }

    public void checkExistFormula(Object view, ISpreadContainer iSpreadContainer, String cellPos, Map formulaMap) {
    }

    public List<String> getCurAreaFormulasRec(SpreadSelector spreadSelector, Map formulaMap) {
        return null;
    }
}
