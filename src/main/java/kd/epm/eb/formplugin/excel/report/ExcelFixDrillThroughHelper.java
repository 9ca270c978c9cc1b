/*
 * Excel variant of the fixed-template drill-through helper. Row dimension numbers are added to the
 * set as given, and `putRowdimIntoPageEntry` is empty, so row dimensions are never written into
 * the page entry.
 */
package kd.epm.eb.formplugin.excel.report;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.template.templateview.FixDrillThroughHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

public class ExcelFixDrillThroughHelper extends FixDrillThroughHelper {

    public ExcelFixDrillThroughHelper(SpreadSelector spreadSelector, ITemplateModel templateModel, IEbSpreadManager spreadManager) {
        super(spreadSelector, templateModel,spreadManager);
    }

    @Override
    protected void setMetric(Set<String> rowdimnumbers,String rowDim){
        // The row dimension is added as is, including when it is the metric dimension.
        rowdimnumbers.add(rowDim);
    }

    /**
     * 不用封装
     */
    @Override
    protected void putRowdimIntoPageEntry(int arearowstart,int arearowend,int startcol,int endCol,Set<String>rowdimnumbers,Map<String,Long> dimensionviews,String areaIndex){

    }
}
