package kd.epm.eb.formplugin.dataintegration.plugin.syssetting;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.formplugin.billimpexp.handler.AbstractBillExportHandler;

/**
 * Export of the member map's entry rows: the id columns and the account-creating organisation
 * columns, which the map page keeps hidden, are left out.
 */
public class MemberMapExportHandler extends AbstractBillExportHandler {

    /**
     * Removal matches by prefix, so "acctorg" also strips "acctorgname" and "acctorgnumber".
     */
    private List<String> hiddenColumns;

    @Override
    public void init(final IFormView formView, final Map<String, Object> params, final String entityKey) {
        super.init(formView, params, entityKey);
        // The list is rebuilt on each init, so a reused handler does not collect duplicates.
        this.hiddenColumns = new ArrayList<>(4);
        this.hiddenColumns.add("sourceid");
        this.hiddenColumns.add("assistid");
        this.hiddenColumns.add("acctorg");
        this.hiddenColumns.add("refacctorg");
    }

    @Override
    public void addBillColsInfo(final BillColGroup colConfig) {
        // The base columns must exist before they can be filtered.
        super.addBillColsInfo(colConfig);
        // Entries are removed through the iterator. Removing from the map inside the loop would
        // break the iteration.
        Iterator<Map.Entry<String, ExcelCol>> iterator = colConfig.getBaseCols().entrySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next().getKey();
            for (String column : this.hiddenColumns) {
                // Stop after the first prefix match, since removing the same entry twice throws
                // IllegalStateException.
                if (key.startsWith(column)) {
                    iterator.remove();
                    break;
                }
            }
        }
        colConfig.setTitle(ResManager.loadKDString("数据集成成员映射", "DataIntegrationMapPlugin_30",
                "epm-eb-formplugin", new Object[0]));
    }
}
