// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.CellClickListener;
import kd.epm.eb.formplugin.analyze.ExecuteAnalyze;
import kd.epm.eb.formplugin.approveBill.ApproveOpinionListPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgFormPlugin;
import kd.epm.eb.formplugin.bailorg.BailOrgQueryFromPlugin;
import kd.epm.eb.formplugin.control.budgetwarnning.ViewOrgAndRecipientPlugin;
import kd.epm.eb.formplugin.dataModelTrans.DataModelExportRangePlugin;
import kd.epm.eb.formplugin.datalock.DataLockListPlugin;
import kd.epm.eb.formplugin.datalock.bgmdDataLock.BgmdDataLockListPlugin;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3;
import kd.epm.eb.formplugin.dataset.AccountMemberBatchUpdatePlugin;
import kd.epm.eb.formplugin.dataset.DataSetListPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskPlugin;
import kd.epm.eb.formplugin.decompose.plugin.DecomposeTaskProcessPlugin;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.examine.ExamineCategoryListF7Plugin;
import kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin;
import kd.epm.eb.formplugin.paramter.ParamterControlPlugin;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubModelList;
import kd.epm.eb.formplugin.sonmodel.MainSubModelDataSetPlugin;
import kd.epm.eb.formplugin.task.BgTaskMonitoringNewPlugin;
import kd.epm.eb.formplugin.task.BgTaskPackageListPlugin;
import kd.epm.eb.formplugin.versioncopy.VersionDataValidationPlugin;

public class TreeEntryGrid {

    public void addCellClickListener(DataLockListPlugin dataLockListPlugin) {
    }

    public void addRowClickListener(DataLockListPlugin dataLockListPlugin) {
    }

    public void addHyperClickListener(DataLockListPlugin dataLockListPlugin) {
    }

    public String getEntryKey() {
        return null;
    }

    public void selectRows(int rowIndex, boolean flag) {
    }

    public void addHyperClickListener(DataLockEntityPlugin3 dataLockEntityPlugin3) {
    }

    public void addCellClickListener(DataLockEntityPlugin3 dataLockEntityPlugin3) {
    }

    public void addCellClickListener(BgmdDataLockListPlugin bgmdDataLockListPlugin) {
    }

    public void addHyperClickListener(BgmdDataLockListPlugin bgmdDataLockListPlugin) {
    }

    public void addCellClickListener(DataModelExportRangePlugin dataModelExportRangePlugin) {
    }

    public void addRowClickListener(DataModelExportRangePlugin dataModelExportRangePlugin) {
    }

    public int[] getSelectRows() {
        return null;
    }

    public void selectRows(Object object, int value) {
    }

    public void expand(int[] ints) {
    }

    public void expand(int value) {
    }

    public void addCellClickListener(BgTaskPackageListPlugin bgTaskPackageListPlugin) {
    }

    public void addHyperClickListener(BgTaskPackageListPlugin bgTaskPackageListPlugin) {
    }

    public List<String> getExpandNodes() {
        return null;
    }

    public void loadChildrenData(Map map) {
    }

    public void addHyperClickListener(BgTaskMonitoringNewPlugin bgTaskMonitoringNewPlugin) {
    }

    public void setCollapse(boolean flag) {
    }

    public void expandOne(Object value) {
    }

    public EntryData getEntryData() {
        return null;
    }

    public void collapse(Object value) {
    }

    public void addCellClickListener(ParamterControlPlugin paramterControlPlugin) {
    }

    public void addCellClickListener(Function function) {
    }

    public void addCellClickListener(DecomposeTaskProcessPlugin decomposeTaskProcessPlugin) {
    }

    public void setCellStyle(List list) {
    }

    public void collapseOne(int[] allRowIndexs) {
    }

    public void addCellClickListener(DecomposeTaskPlugin decomposeTaskPlugin) {
    }

    public Object getKey() {
        return null;
    }

    public void setColumnProperty(String decdimNum, String string, LocaleString localeString) {
    }

    public void addCellClickListener(RelQueryExecuteRecordPlugin relQueryExecuteRecordPlugin) {
    }

    public void addCellClickListener(ViewOrgAndRecipientPlugin viewOrgAndRecipientPlugin) {
    }

    public void addHyperClickListener(ExamineCategoryListF7Plugin examineCategoryListF7Plugin) {
    }

    public void addCellClickListener(ApproveOpinionListPlugin approveOpinionListPlugin) {
    }

    public void addHyperClickListener(ApproveOpinionListPlugin approveOpinionListPlugin) {
    }

    public void addHyperClickListener(ExecuteAnalyze executeAnalyze) {
    }

    public void beginInit() {
    }

    public void setPageIndex(int oldpageIndex) {
    }

    public void endInit() {
    }

    public void setColumnProperty(String string, String string2, Boolean booleanValue) {
    }

    public void addCellClickListener(BaseDimensionManager baseDimensionManager) {
    }

    public void addHyperClickListener(BaseDimensionManager baseDimensionManager) {
    }

    public void addCellClickListener(BgmdMainSubModelList bgmdMainSubModelList) {
    }

    public void addHyperClickListener(BgmdMainSubModelList bgmdMainSubModelList) {
    }

    public void addRowClickListener(MainSubModelDataSetPlugin mainSubModelDataSetPlugin) {
    }

    public void setRowBackcolor(String string, int[] ints) {
    }

    public void focusCell(int entryEntityRow, String string) {
    }

    public void addCellClickListener(VersionDataValidationPlugin versionDataValidationPlugin) {
    }

    public void addHyperClickListener(VersionDataValidationPlugin versionDataValidationPlugin) {
    }

    public void addCellClickListener(BailOrgQueryFromPlugin bailOrgQueryFromPlugin) {
    }

    public void addCellClickListener(BailOrgFormPlugin bailOrgFormPlugin) {
    }

    public void addCellClickListener(CellClickListener cellClickListener) {
    }

    public void setDroppable(boolean flag) {
    }

    public void addHyperClickListener(AccountMemberBatchUpdatePlugin accountMemberBatchUpdatePlugin) {
    }

    public void selectRows(Object integer) {
    }

    public void addHyperClickListener(DataSetListPlugin dataSetListPlugin) {
    }
}
