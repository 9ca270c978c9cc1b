/*
 * Default methods for a form plugin that maintains the "varentryentity" grid, where each row binds
 * a dimension variable to a member value (varvalid, varvalviewid, varvaltext). Implementers must
 * supply getView and getDimVarInfo, a map from dimension id to the variable ids used in the
 * layout. They may override getModelId, getBizModelId and getVarValUserRecord, which default to
 * 0L, 0L and an empty map. initVarEntry matches the saved rows to the layout, fills member names,
 * has AnalyseReportUtil build rows for uncovered variables, and locks offset-year rows. A member
 * is chosen through openVarValSelForm and written back by fillBackVarVal; picking or clearing the
 * "@BaseY" value recomputes the offset-year rows in updateYearValInfo.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptGenUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.var.MemberVarValObj;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.var.ReportVarUtil;

public interface VarValSettingHandler {

    IFormView getView();

    /**
     * 获取 布局维度变量的
     */
    Map<Long,Set<Long>> getDimVarInfo();


    default boolean initVarEntry(Long modelId) {
        // The map and its sets are changed in place: each matched variable is removed, so
        // afterwards only variables that have no row yet remain for buildVarEntryRows.
        Map<Long, Set<Long>> dimVarInfo =  getDimVarInfo();//当前布局中的维度与变量
        IFormView formView = getView();
        // With no view nothing is built, and false reports no change.
        if(formView == null) return false;
        IDataModel dataModel = getView().getModel();//面板中的
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        DynamicObjectCollection entryRows = dataModel.getEntryEntity("varentryentity");//维度变量录入
        Count rowChanged = new Count();

        //预处理 偏移年变量：期间变量中存在偏移年变量时，同时带出基准年变量
        Set<Long> periodVarIds = dimVarInfo.get(modelCacheHelper.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getId());
        if(periodVarIds != null && periodVarIds.size()>0) {
            QFBuilder qb = new QFBuilder();
            qb.add("id","in",periodVarIds);
            qb.add("grouptype","=","2");
            boolean exists = QueryServiceHelper.exists("eb_periodvariable", qb.toArray());
            if(exists) {
                periodVarIds.add(AnalyseReportUtil.getInstance().getBaseYearVarId(modelId));
            }
        }

        int baseYearIndex = -1;
        // index only advances when a row is kept, because removing a row shifts the next row into
        // the same index. For rows [A, B, C] with B stale: A kept (index 1), B removed, C now at 1
        // and checked next.
        for(int index=0;index<entryRows.size();) {
            DynamicObject row = (DynamicObject) entryRows.get(index);
            Long varId = row.getLong("varitem.id");
            Long dimId = row.getLong("vardim.id");
            String dimNum = row.getString("vardim.number");

            //在 varInfo中获取此变量
            Set<Long> varIds = dimVarInfo.get(dimId);
            Long viewId = row.getLong("varvalviewid");
            // remove returns false when the variable is no longer in the layout, and also for a
            // second row of an already matched variable; both kinds of row are dropped.
            if(varIds != null && varIds.remove(varId)) {//原表格中还在
                if(varIds.isEmpty()) {
                    // Dropping a fully covered dimension means buildVarEntryRows sees only
                    // dimensions that still need rows.
                    dimVarInfo.remove(dimId);
                }

                //  原来保存的话，获取其名称
                Long membreId = row.getLong("varvalid");
                // When the member cannot be found, the old text stays and the row is not recorded
                // as the base-year row.
                Member member = modelCacheHelper.getMember(dimNum, viewId, membreId);
                if(member != null) {
                    row.set("varvaltext",member.getName());
                    if(row.getString("varitem.number").equals("@BaseY")){
                        // Rows are only removed at or after the current index, so this recorded
                        // position stays valid through the rest of the loop.
                        baseYearIndex = index;
                    }
                }
                index ++ ;
            } else {
                entryRows.remove(index);
                rowChanged.addOne();
            }
        }
        boolean changed = AnalyseReportUtil.getInstance().buildVarEntryRows(entryRows, dimVarInfo,
                getVarValUserRecord(),modelCacheHelper);

        if(baseYearIndex != -1) {
            // false writes the offset-year values straight into the row objects; updateView below
            // then shows them.
            updateYearValInfo(baseYearIndex,false);
        }

        formView.updateView("varentryentity");
        // Locking runs after updateView, so the locks apply to the refreshed grid rows.
        checkAndLockYearVar(entryRows);
        // A change is reported when rows were removed or buildVarEntryRows reports that it added
        // or changed rows.
        return changed || rowChanged.getCount() > 0;
    }

    /**
     * 如果是偏移年，则禁用编辑
     * @param entryRows 变量分录行
     */
    default void checkAndLockYearVar(DynamicObjectCollection entryRows) {
        // index counts position in entryRows, which matches the grid row index passed to
        // setRowLock.
        int index = 0;
        List<Integer> lockIndex = new ArrayList<>(16);
        for(DynamicObject entryRow:entryRows) {
            String varNum = entryRow.getString("varitem.number");
            if(AnalyseRptGenUtil.getInstance().isOffsetYearVar(varNum)) {
                lockIndex.add(index);
            }
            index++;
        }
        if(lockIndex.size() > 0) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl("varentryentity");
            // Offset-year rows are locked because updateYearValInfo computes their values from the
            // base year.
            entryGrid.setRowLock(true, CommonServiceHelper.changeIntArrays(lockIndex));
        }
    }

    default Map<Long, MemberView> getVarValUserRecord() {
        // The empty map is passed to buildVarEntryRows in initVarEntry; overriding implementers
        // can supply member choices to use when rows are built.
        return new HashMap<>(16);
    }

    default void openVarValSelForm(IFormPlugin formPlugin) {
        int rowIndex = getCurrentRowIndex();
        DynamicObject rowObj = getDataModel().getEntryRowEntity("varentryentity", rowIndex);
        Long dimId = rowObj.getLong("vardim.id");
        String groupType = rowObj.getString("varitem.grouptype");//0/empty 动态值,1固定值，2偏移值
        MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(dimId),ListSelectedRow.class.getName());
        f7Param.setBusModelId(getBizModelId());

        // For group type "2" the F7 offers only members at level 2.
        if("2".equals(groupType)) {
            f7Param.addCustomCommFilter(new QFilter("level","=",Integer.valueOf(2)));
        }

        Long varValId = ((Long) getDataModel().getValue("varvalid", rowIndex));
        Long viewId = ((Long) getDataModel().getValue("varvalviewid", rowIndex));
        // The F7 opens with the row's current member and view preselected.
        f7Param.setSelectId(varValId);
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        // The result comes back to formPlugin's closed callback under the id "VarValSel".
        NewF7Utils.openF7(getView(), f7Param,
                new CloseCallBack(formPlugin, "VarValSel"));
    }

    default void fillBackVarVal(ListSelectedRowCollection selectedRows) {
        // An empty selection leaves the row unchanged; only the first selected member is used.
        if (selectedRows.isEmpty()) return;
        ListSelectedRow row = selectedRows.get(0);
        int currentRowIndex = getCurrentRowIndex();
        getDataModel().setValue("varvaltext", row.getName(), currentRowIndex);
        getDataModel().setValue("varvalid", row.getPrimaryKeyValue(), currentRowIndex);
        // The view id comes from the "viewid" entry of the selected row's data map.
        getDataModel().setValue("varvalviewid", row.getDataMap().get("viewid"), currentRowIndex);
        if(isBaseYearRow(currentRowIndex)) {
            // true routes the offset-year updates through the data model, so the grid shows them
            // at once.
            updateYearValInfo(currentRowIndex,true);
        }
    }

    default Map<String, List<MemberVarValObj>> selValInfo() {
        //维度-维度成员（变量）
        DynamicObjectCollection rows = getDataModel().getEntryEntity("varentryentity");
        return AnalyseReportUtil.getInstance().selValInfo(rows, getModelId(), getBizModelId());
    }

    default String getCurrentRowDimNum() {
        return getDataModel().getEntryRowEntity("varentryentity", getCurrentRowIndex()).getString("vardim.number");
    }

    default int getCurrentRowIndex() {
        int rowIndex = getDataModel().getEntryCurrentRowIndex("varentryentity");
        return rowIndex;
    }


    default IDataModel  getDataModel() {
        IFormView formView = getView();
        if(formView == null) {
            // Callers get a KDBizException instead of a null model when no view is available.
            throw new KDBizException("view is null");
        }
        return formView.getModel();
    }

    /**
     * 获取业务模型
     *
     * @return  业务模型id
     */
    default Long getBizModelId() {
        return 0L;
    }

    /**
     * 获取体系模型
     */
    default Long getModelId() {
        return 0L;
    }


    default void dealPropChange(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("varvaltext".equals(propName)) {
            // Only the first change entry is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if(StringUtils.isEmpty(newValue)) {//清空时为动态值，同时清除成员及视图
                int currentRowIndex = e.getChangeSet()[0].getRowIndex();
                getDataModel().setValue("varvalid",null,currentRowIndex);
                getDataModel().setValue("varvalviewid",null,currentRowIndex);
                // Clearing the base year also recomputes the offset-year rows, which then lose
                // their values.
                if(isBaseYearRow(currentRowIndex)) {
                    updateYearValInfo(currentRowIndex,true);
                }
            }
        }
    }

    default boolean isBaseYearRow(int rowIndex) {
        DynamicObject varObj = ((DynamicObject) getDataModel().getValue("varitem", rowIndex));
        // A row without a variable object counts as not being the base year.
        String varNum = varObj == null ? null : varObj.getString("number");
        if(varNum != null &&  varNum.equals("@BaseY")) {
            return true;
        }
        return false;
    }

    default void updateYearValInfo(int baseYearRowIndex,boolean updateView) {
        DynamicObjectCollection entryRows = getDataModel().getEntryEntity("varentryentity");
        DynamicObject baseYearRow = (DynamicObject)entryRows.get(baseYearRowIndex);
        Long varValId = baseYearRow.getLong("varvalid");
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The base-year member is looked up in the budget period dimension by id, with no view.
        Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, varValId);
        Map<String,String> varMap = new HashMap<>(1);
        if(member != null) {
            // With base year member number N, the map holds "@BaseY!@BaseY" → N, which
            // ReportVarUtil uses to resolve each offset-year variable.
            varMap.put("@BaseY!@BaseY",member.getNumber());
        }

        IDataModel dataModel = getDataModel();
        int rowIndex = 0;
        for(DynamicObject row:entryRows) {
            String varNum = row.getString("varitem.number");
            if(AnalyseRptGenUtil.getInstance().isOffsetYearVar(varNum)) {
                if(varMap.isEmpty()) {
                    // With updateView the change goes through the data model; without it the row
                    // object is set directly, and the caller (initVarEntry) refreshes the view
                    // afterwards.
                    if(updateView) {
                        dataModel.setValue("varvaltext",null,rowIndex);
                    } else {
                        row.set("varvalid",null);
                        row.set("varvaltext",null);
                    }
                } else {
                    // When the resolved number matches no period member, the row's id and name
                    // both become null.
                    String realMembNum = ReportVarUtil.getVarValueNoError(modelId, varNum, varMap, SysDimensionEnum.BudgetPeriod.getNumber());
                    member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, realMembNum);
                    Long memberId = member == null ? null : member.getId();
                    String memberName = member == null ? null : member.getName();
                    if(updateView) {
                        dataModel.setValue("varvaltext",memberName,rowIndex);
                        dataModel.setValue("varvalid",memberId,rowIndex);
                    } else {
                        row.set("varvalid",memberId);
                        row.set("varvaltext",memberName);
                    }
                }
            }
            rowIndex++;
        }
    }

    default boolean loadUserRecord() {
        return true;
    }
}
