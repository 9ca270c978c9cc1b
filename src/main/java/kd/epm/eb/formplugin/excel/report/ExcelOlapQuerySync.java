/*
 * Runs a dynamic report's data query for the add-in by reusing OlapQuerySync unchanged. The
 * subclass declares only a constructor and overrides nothing, so every query step is the parent's.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The data query of a dynamic report opened from the Excel add-in.
 */
public class ExcelOlapQuerySync extends OlapQuerySync {

    /**
     * Passes all eight arguments to the parent in the same order, with no checks of its own.
     */
    public ExcelOlapQuerySync(ITemplateModel templateModel, IEbSpreadManager spreadManager, ISpreadContainer spreadContainer,
            String pageId, OlapQuerySync.ViewArea viewArea, Set<Integer> refreshedRows,
            Map<String, Set<CellDimMember>> alldimensionWithMembers, IModelCacheHelper modelCacheHelper) {
        super(templateModel, spreadManager, spreadContainer, pageId, viewArea, refreshedRows, alldimensionWithMembers, modelCacheHelper);
    }
}
