/*
 * Validates, saves and imports the rows of each template tab of a budget apply bill, and keeps
 * each row's business plan detail in step with its dimension members. Tabs whose key starts with
 * "entryentity" hold the main rows. Each one pairs with a tab named "biz" plus that key, whose
 * lines live in a page-level cache and are matched to a main row by a combined dimension string. A
 * save first runs doCheckBeforeSave and then saveBillData, which compares grid or cached rows with
 * a snapshot of the stored rows kept in the page cache under "initEntityData" and issues batch
 * insert, update and delete SQL. An import returns its data through closedCallBack into
 * loadImportData, which maps relation columns, fills rows and reloads hidden or read-only columns
 * from OLAP. Writes made by code are wrapped in setNeedDealPropchange(false) and
 * setNeedDealPropchange(true).
 */
package kd.epm.eb.formplugin.applybill;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyBillPluginUitl;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applybill.util.BgApplyBillHelper;
import kd.epm.eb.business.applybill.util.BgApplyBillUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimRangeService;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateBizRange;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimensionRelation;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.ApplyBillType;
import kd.epm.eb.common.applybill.BillFieldStatus;
import kd.epm.eb.common.applybill.BillSaveEventArgs;
import kd.epm.eb.common.applybill.BillVerifyResult;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.SchemeAssignDimGroup;
import kd.epm.eb.common.applytemplatecolumn.ApplyTemplateModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.BizEntryCacheData;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.OlapDataEntry;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.SimpleDynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.formula.ExpressionContext;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.formula.Iexpression;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DateTimeUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyAuditDataExportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillPluginNew extends BgApplyBillBasePlugin implements IApApplyCollectBill {

    /**
     * Runs the checks in a fixed order. checkRowDimComplete goes first because it also deletes
     * rows with no data, so the later must-input checks never see blank rows. The business plan
     * and main must-input checks follow, then the bill number check. Only if the result is still a
     * success does it look for repeated dimension combinations. Because of the && short circuit,
     * checkSchemeAssgin is not called once a repeat has been found.
     */
    @Override
    protected void doCheckBeforeSave(BillVerifyResult verifyResult) {
        super.doCheckBeforeSave(verifyResult);
        checkRowDimComplete(verifyResult);
        checkBizMustInput(verifyResult);
        checkMinMustInput(verifyResult);
        checkBillNumberRepeat(verifyResult);
        if (verifyResult.isSuccess()) {
            boolean hasError = checkSameDimGroupEntry();
            verifyResult.setSuccess(!hasError && checkSchemeAssgin());
        }
    }

    /**
     * 设置取整数据、小数省略为0的数据为必填项未填写
     * 
     * @param verifyResult
     */
    private void checkMinMustInput(BillVerifyResult verifyResult) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> templateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        
        // Only main tabs are checked here; keys starting with "bizentryentity" don't match this
        // prefix, and their required fields are checked by checkBizMustInput against the cached
        // lines.
        for(Entry<String, EntryTemplateConfig> configEntry : templateConfig.entrySet()){
            if(!configEntry.getKey().startsWith("entryentity")){
                continue;
            }            
            List<String> enableEditCols = getEnableEditCols(configEntry.getKey());
            EntryTemplateConfig entryTemplateConfig = templateConfig.get(configEntry.getKey());
            List<BaseColumn> entryColumns = entryTemplateConfig.getEntryColumns();
            DynamicObjectCollection entity = getModel().getEntryEntity(configEntry.getKey());
            
            // Only columns the user may edit and that are number or dimension data columns take
            // part, so a required column of any other type never raises this message.
            List<BaseColumn> enableEditCollect = entryColumns.stream().filter(e -> enableEditCols.contains(e.getKey()) && 
                (e instanceof DimensionDataColumn || e instanceof NumberColumn)).collect(Collectors.toList());
            for (int i = 0; i < entity.size(); i++) {
                // Rows flagged by the tab's subtotal field are skipped, so a required cell in a
                // subtotal row is never reported.
                if ( ((DynamicObject)entity.get(i)).getBoolean(entryTemplateConfig.getSubtotalKey())){
                    continue;
                }
                for (BaseColumn column : enableEditCollect) {
                    // A required column that is disabled, hidden or filled from the model never
                    // blocks the save, even when it is marked must-input.
                    if (column.getIsmustinput() && column.isEnable() && column.isBaseVisible() && !column.getIspullfrommodel()  ) {
                        Object val = ((DynamicObject)entity.get(i)).get(column.getKey());
                        // Zero counts as missing: null, 0L, an empty string, a BigDecimal whose
                        // double value is 0 (so 0.00 as well) and int 0 all raise the message. A
                        // value of any other type passes. The row number shown is the 0-based
                        // index plus one, so index 2 reads as row 3.
                        if (val == null || (val instanceof Long && val.equals(0L)) || (val instanceof String && StringUtils.isEmpty((String) val))
                            || (val instanceof BigDecimal && ((BigDecimal) val).doubleValue() == 0) || (val instanceof Integer && (int)val == 0) ) {
                            String errMessage = ResManager.loadResFormat("模板“%1”中第%2行的预算申报信息第存在“%3”必录项未填。",
                                "BgApplyBillPluginNew_6", "epm-eb-formplugin",entryTemplateConfig.getName(),  i + 1, column.getTitle());
                            verifyResult.addResutInfo(errMessage);
                        }
                    }
                }
            }
        }
        // The size test covers every message already on verifyResult, including ones added by
        // earlier checks, so an earlier message also leads to cancel here.
        if (verifyResult.getResultInfo().size() > 0) {
            verifyResult.setSuccess(false);
            verifyResult.setCancel(true);
        }
    }



    @Override
    protected void afterInitEntityData() {
        super.afterInitEntityData();
    }

    protected Map<Long ,List<ApplyTemplateBizRange>> batchTemplateDimRange = new HashMap<>(16);


    /**
     * 根据模板id判断当前模板是否开启了业务计划明细的模式公式维度范围配置
     * @param templateId
     * @return
     */
    private boolean isAutoOpenBusinessPlan(Long templateId) {
        // True as soon as the template has at least one dimension configuration whose use type is
        // BUSINESS_PLAN. The configurations are fetched from ApplyTemplateDimCfgService again on
        // every call.
        return CollectionUtils.isNotEmpty(getBusinessPlanDimCfgList(templateId));
    }

    /**
     * 根据模板id获取开启了业务计划明细的模式公式定义的维度范围配置
     * @param templateId
     * @return
     */
    private List<ApplyTemplateDimCfgEntity> getBusinessPlanDimCfgList(Long templateId) {
        // Returns an empty list, never null, when the template has no configurations, so callers
        // can simply test for emptiness.
        List<ApplyTemplateDimCfgEntity> dimCfgEntities = new ArrayList<>(16);
        List<ApplyTemplateDimCfgEntity> dimCfgListByTemplateId = ApplyTemplateDimCfgService.getInstance()
                .getDimCfgListByTemplateId(templateId);
        if(CollectionUtils.isEmpty(dimCfgListByTemplateId)){
            return dimCfgEntities;
        }
        for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgListByTemplateId) {
            String usetype = applyTemplateDimCfgEntity.getUsetype();
            if (StringUtils.equals(DimUseTypeEnum.BUSINESS_PLAN.getValue(), usetype)) {
                dimCfgEntities.add(applyTemplateDimCfgEntity);
            }
        }
        return dimCfgEntities;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The business plan tabs are refreshed for the clicked row before
        // entryentityRowClickToRefreshBizEntry runs for the same row and tab key.
        super.entryRowClick(evt);
        int row = evt.getRow();
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        String entryname = entryGrid.getEntryKey();
        refreshBizPlanTabs(row,entryname);
        entryentityRowClickToRefreshBizEntry(row, entryname);
    }

    /**
     * Detects repeated dimension combinations, both inside each main tab and against other bills,
     * and shows a conflict form instead of letting the save go on. A combination is "dim" followed
     * by "_" and each member id in dimKeysList order, with "_0" for an empty cell, so members 101
     * and 205 give "dim_101_205". Returns true when the form was shown, which makes
     * doCheckBeforeSave fail.
     */
    private boolean checkSameDimGroupEntry(){
        boolean flag = false;
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

        Object pkValue = getValue("id", null);
        // A new bill gets its global id here, ahead of saveBillData, so the query below can leave
        // this bill out by id. saveBillData then reuses this id.
        if (pkValue == null || pkValue.equals(0L)) {
            pkValue = GlobalIdUtil.genGlobalLongId();
            getModel().setValue("id", pkValue);
        }
        List<Map<String, String>> showTipInfo = new ArrayList<>(16);
        for (Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
            String entryKey = entry.getKey();
            EntryTemplateConfig entryTempCfg = entry.getValue();
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(entryTempCfg.getTemplateID(),
                "eb_applytemplate");
            // Only main tabs are compared. The template is loaded only to put its id into each
            // tip.
            if (entryKey.startsWith("entryentity")) {
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
                List<String> entrydimgrp = new ArrayList<String>(16);
                List<String> dimKeysList = entryTempCfg.getDimKeysList();
                Map<String, String> entryinfo = new HashMap<>(16);
                Map<String, String> columnMapDimNum = entryTempCfg.selectColumnMapDimNum();

                for (DynamicObject entrydata : entryEntity) {
                    List<Pair<String, Long>> dimGroup = new ArrayList<>(16);
                    String entrydimgrpstr = "dim";
                    for (String fieldname : dimKeysList) {
                        DynamicObject dynamicObject = entrydata.getDynamicObject(fieldname);
                        entrydimgrpstr = entrydimgrpstr + (dynamicObject == null?"_0":"_" + dynamicObject.getPkValue().toString());
                        // dimGroup pairs each dimension number with its member id. It is
                        // serialized into the tip for an in-bill repeat.
                        if (columnMapDimNum != null && dynamicObject != null)
                            dimGroup.add(new Pair(columnMapDimNum.get(fieldname), dynamicObject.getLong("id")));
                    }
                    entrydimgrp.add(entrydimgrpstr);
                    Set<String> entryInfoSet = entryinfo.keySet();
                    // A key already in entryinfo means an earlier row of the same tab has the same
                    // combination. entryinfo is written after this test, so the first occurrence
                    // is never reported, only each later row that repeats it.
                    if (entryInfoSet.contains(entrydimgrpstr)){
                        //处理统计维度的情况
                        String[] entrydimgrpstrSplit = entrydimgrpstr.split("_");
                        int zeroColumnCount = 0;
                        for (String s : entrydimgrpstrSplit) {
                            if (StringUtils.equals(s, "0")) {
                                zeroColumnCount++;
                            }
                        }
                        // The split yields "dim" followed by one part per dimension, so length
                        // minus one is the number of dimensions. For "dim_0_0" that gives 3 - 1 =
                        // 2 zero parts, which means every dimension cell is empty and the repeat
                        // is allowed.
                        if (entrydimgrpstrSplit.length - 1 == zeroColumnCount) {
                            //若当前维度都配置为统计维度，则不进行校验
                            continue;
                        }
                        Map<String,String> showInfo = new HashMap<>(16);
                        showTipInfo.add(showInfo);
                        showInfo.put("dimGroup", SerializationUtils.serializeToBase64(dimGroup));
                        showInfo.put("template", template.getString("id"));
                        showInfo.put("rowindex", entrydata.getString("seq"));
                        showInfo.put("conflictbillno", getBillNumber());
                        showInfo.put("conflictentity", String.valueOf(getBgOrgId()));
                    }
                    entryinfo.put(entrydimgrpstr, entrydata.getString("seq"));
                }
                //查询同一方案、年度、版本、数据类型下其他单据的维度组合
                Long schemeId = getSchemeId();
                // Another bill competes only when model, apply scheme, year, version and data type
                // all match; the id filter leaves out this bill itself.
                QFilter filter = new QFilter("model", "=",getModelId());
                filter.and("applyscheme", "=",schemeId).and("id", "!=",pkValue);
                filter.and("year", "=",getYearId());
                filter.and("version", "=",getVersionId());
                filter.and("datatype", "=",getDataTypeId());
                Map<Object, DynamicObject> applyBillMap = BusinessDataServiceHelper.loadFromCache("eb_bgapplybill", filter.toArray());
                if(applyBillMap != null && applyBillMap.size() > 0){
                    String tablename = entryTempCfg.getEntryTable();
                    // Builds plain SQL on the tab's entry table, selecting fid plus "f" and each
                    // dimension key, limited to the competing bill ids, each quoted and
                    // comma-joined. The last comma is overwritten by the closing bracket, which
                    // the enclosing size test keeps from happening on an empty map.
                    StringBuilder selectStr = new StringBuilder("SELECT fid");
                    for (String str:dimKeysList) {
                        selectStr.append(",f").append(str);
                    }
                    selectStr.append(" FROM ").append(tablename).append(" t WHERE t.fid in ");
                    selectStr.append("(");
                    for (Object o:applyBillMap.keySet()) {
                        selectStr.append('\'').append(o.toString()).append('\'').append(',');
                    }
                    selectStr.setCharAt(selectStr.length()-1,')');

                    List<String> selectdimgrp = new ArrayList<String>(16);
                    Map<String, String> dimgrpIdMap = new HashMap<>(16);
                    List<Pair<String,Long>> dimGroup = new ArrayList<Pair<String,Long>>(16);
                    try(DataSet ds = queryDataSet("setEntryEntiryDefaultValue", selectStr.toString())){
                        while(ds != null && ds.hasNext()) {
                            // The database key is assembled the same way as the grid key, from the
                            // raw column values, so the two sides can be compared as plain
                            // strings. dimgrpIdMap keeps the last bill id read for each key.
                            StringBuilder selectstr = new StringBuilder("dim");
                            Row row = ds.next();
                            for (String coll : dimKeysList) {
                                selectstr.append("_").append(row.get("f" + coll));
                                if (columnMapDimNum != null)
                                    dimGroup.add(new Pair<>(columnMapDimNum.get(coll), ConvertUtils.toLong(row.get("f" + coll))));
                            }
                            dimgrpIdMap.put(selectstr.toString(), row.getString("fid"));
                            selectdimgrp.add(selectstr.toString());
                        }
                    } catch (Exception e) {
                        throw e;
                    }
                    // After retainAll, selectdimgrp holds the stored combinations that also occur
                    // in this bill. A combination stored in several rows of other bills stays once
                    // per stored row, so it can produce several tips.
                    selectdimgrp.retainAll(entrydimgrp);
                    if (selectdimgrp.size() >0){
                        //组装提醒数据
                        for (String s : selectdimgrp) {
                            Map<String,String> showInfo = new HashMap<>(16);
                            String billId = dimgrpIdMap.get(s);
                            // The competing bill is looked up by the id parsed from fid. A row
                            // whose bill or organisation can't be resolved adds no tip.
                            if (StringUtils.isNotEmpty(billId)) {
                                DynamicObject dynamicObject = applyBillMap.get(Long.parseLong(billId));
                                if (dynamicObject != null && dynamicObject.getDynamicObject("org") != null) {
                                    showInfo.put("conflictentity", dynamicObject.getDynamicObject("org").getString("id"));
                                    showInfo.put("conflictbillno", dynamicObject.getString("billnumber"));
                                    showInfo.put("rowindex",entryinfo.get(s));
                                    showInfo.put("template", template.getString("id"));
                                    showTipInfo.add(showInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The tip form reports back through the "clearData" close callback. Returning true makes
        // doCheckBeforeSave mark the result as failed.
        if (showTipInfo.size() != 0) {
            FormShowParameter formShowParameter = BgApplyBillHelper.getInstance().getClearDataTipFormShowParam(showTipInfo, new CloseCallBack(this, "clearData"));
            getView().showForm(formShowParameter);
            return true;
        }


        return flag;
    }

    /**
     * Runs the SQL on the data route named by BgBaseConstant.epm. The caller closes the DataSet
     * through try-with-resources.
     */
    private DataSet queryDataSet(String algoKey, String sql) {
        return DB.queryDataSet(algoKey, BgBaseConstant.epm, sql);
    }

    /**
     * Returns the 0-based indexes, in ascending order, of rows in which every inspected column is
     * empty, for deleteNoDataRows to remove.
     */
    private List<Integer> getNeedDeleteRows(DynamicObjectCollection rows, EntryTemplateConfig templateconfig) {
        List<BaseColumn> columns = templateconfig.getEntryColumns();
        List<Integer> rowsindex = new ArrayList<Integer>(16);
        if (rows.size() > 0) {
            // 根据列类型判断该行是否有数据，只检查数据类的列
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject)rows.get(i);
                Boolean isremove = true;
                for (BaseColumn column : columns) {
                    Boolean isnext = false;
                    // Only columns whose type value is 2, 3, 5, 6, 7, 10 or 12 are inspected, and
                    // no other column can keep a row. updateNeedNumberColumn treats 7 as the
                    // number column and 12 as the dimension data column.
                    switch (column.getType().getValue()){
                        case  2: {isnext = true;break;}
                        case  3: {isnext = true;break;}
                        case  5: {isnext = true;break;}
                        case  6: {isnext = true;break;}
                        case  7: {isnext = true;break;}
                        case 10: {isnext = true;break;}
                        case 12: {isnext = true;break;}
                    }
                    if(!isnext){
                        continue;
                    }
                    String field = column.getKey();
                    Object value = row.get(field);
                    // 空值、空串或0视为无数据
                    if (!("".equals(value)) && value != null && !("0".equals(String.valueOf(value))) ) {
                        isremove = false;
                        break;
                    }
                }
                if (isremove){
                    rowsindex.add(i);
                }
            }
        }
        return rowsindex;
    }

    @Override
    protected void setButtonStatus(BillFieldStatus fieldStatus) {
        // The data-init button is always shown, and the subtotal toggles are shown only in status
        // "A" or "E". The save-entity, view-adjust and query-plan groups and the two apply bill
        // buttons are always hidden. btn_c_view is hidden as well when the form was not opened as
        // a new bill.
        super.setButtonStatus(fieldStatus);
     
        //显示初始化按钮
        fieldStatus.addShowKeys(new String[]{"btn_datainit"});

        String billStatus = (String) getValue("billstatus", null);
        
        List<String> billstatusArr = Arrays.asList("A", "E");
        if(billstatusArr.contains(billStatus)){
            fieldStatus.addShowKeys(new String[]{"hidesubtotal", "showsubtotal"});
        }

        // 隐藏工具栏上的按钮
        fieldStatus.addHideKeys(ApplyBillConstant.btns_saveentity);
        // 隐藏预算查看调整菜单按钮
        fieldStatus.addHideKeys(ApplyBillConstant.btns_viewadj);
        // 隐藏预算查询菜单按钮
        fieldStatus.addHideKeys(ApplyBillConstant.btns_queryplan);
        fieldStatus.addHideKeys(new String[] {"btn_viewappbill", "btn_selappbill"});
        if(!isAddNewForm()){
            fieldStatus.addHideKeys(new String[] {"btn_c_view", "btn_viewappbill", "btn_selappbill"});
        }
    }

    @Override
    protected void setCtrlStatusByBillStatus(BillFieldStatus fieldStatus) {
        // Status "C" goes to updateStatusForSubmit, and "A" or "E" to updateStatusForUnSubmit. Any
        // other status hides submit, unsubmit, save and data init. billstatus must be set, since
        // equals is called on it.
        super.setCtrlStatusByBillStatus(fieldStatus);
        String billStatus = (String)getValue("billstatus", null);
        if(billStatus.equals("C")) {
            updateStatusForSubmit(fieldStatus);
        }else if(billStatus.equals("A") || billStatus.equals("E")){
            updateStatusForUnSubmit(fieldStatus);
        } else {
            fieldStatus.addHideKeys(new String[] {"submit", "unsubmit", "save", "btn_datainit"});
        }
    }

    /**
     * The order matters. busPlanDetailChange handles the detail checkbox and the cache cleanup for
     * a dimension edit first. handleBusinessPlanDimCfg may then open or close the detail by range,
     * and rowDimensionChangeBizPlanTabs runs last on the resulting row state.
     */
    @Override
    public void dealPropertyChanged(PropertyChangedArgs e) {
        //业务计划相关
        handleBusinessPlanPropChange(e);

        //业务计划和与其关联的维度字段相关
        rowDimensionChangeBizPlanTabs(e);
    }

    private void handleBusinessPlanPropChange(PropertyChangedArgs e){
        busPlanDetailChange(e);
        //业务计划维度设置中设置的维度字段变化可能会触发自动展开业务计划明细
        handleBusinessPlanDimCfg(e);
    }

    /**
     * 业务计划模块相关
     * 根据业务计划维度配置，维度发生变化时自动展开/收起业务计划明细
     * @param e
     */
    private void handleBusinessPlanDimCfg(PropertyChangedArgs e) {
        //编辑的列
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is used, so a change that touches several rows is
        // judged by its first row alone.
        String name = e.getProperty().getName();
        // 索引
        int rowIndex = changeSet[0].getRowIndex();
        // 新值
        Object newValue = changeSet[0].getNewValue();
        // 获取分录行动态对象
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        // 申报页签--分录名称
        String entityName = changeSet[0].getDataEntity().getDataEntityType().getName();

        // 不是申报页签
        if (!entityName.startsWith("entryentity")) {
            // Changes on any entity whose type name doesn't start with "entryentity", including
            // business plan tabs, stop here.
            return;
        }
        autoOpenOrCloseBusinessPlan(newValue, entityName, rowIndex, name, dataEntity);
    }

    /**
     * 维度字段发生改变时，根据业务计划的维度配置自动收起或展开业务计划明细
     * @Param currentDimColDynamicObj  当前改变的维度的成员值
     * @Param entityName 申报页签
     * @Param rowIndex 行索引
     * @Param colKey 维度列标识
     * @Param dataEntity 申报页签整行数据
     */
    private void autoOpenOrCloseBusinessPlan(Object currentDimColDynamicObj, String entityName, int rowIndex, String colKey, DynamicObject dataEntity){
        // Decides, from the template's business plan ranges, whether the row's detail checkbox
        // must be on. It also keeps the cached business plan lines of the row in step with that
        // decision.
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = getEntryInfoFromFormParam().getEntryTemplateConfig();
        EntryTemplateConfig entryTemplateConfig = entryTemplateConfigMap.get(entityName);
        long templateID = entryTemplateConfig.getTemplateID();
        // Templates without a BUSINESS_PLAN dimension configuration leave the checkbox entirely to
        // the user.
        if(!isAutoOpenBusinessPlan(templateID)){
            return;
        }
        String busPlanDetailKey = entryTemplateConfig.getBusPlanDetailKey();
        List<String> dimKeysList = entryTemplateConfig.getDimKeysList();
        // Read before refreshBizEntryDataAndPutCombineInfo runs, so it still holds the value
        // cached before this change. The cache removals below use it as the combination whose
        // lines are dropped.
        String busPlanDetailRowInfo = getView().getPageCache().get("combinedimension" + entityName);
        EntryTemplateConfig bizEntryTempCfg = entryTemplateConfigMap.get("biz" + entityName);
        //不是维度组合列
        if(!dimKeysList.contains(colKey)){
            return;
        }
        // The checkbox is unlocked first, so a row that leaves the ranges becomes editable again;
        // only the fully matching path below locks it.
        getView().setEnable(Boolean.TRUE, rowIndex,busPlanDetailKey);
        // A cleared member, or any value that isn't a DynamicObject, unchecks the detail,
        // refreshes with true and removes the cached lines of the earlier combination.
        if(!(currentDimColDynamicObj instanceof DynamicObject)){
            //当前维度清空 收起业务计划明细并清空业务计划明细数据
            getModel().setValue(busPlanDetailKey,false,rowIndex);
            //刷新申报页签和业务计划页签的数据并放入字段关联缓存
            refreshBizEntryDataAndPutCombineInfo( dataEntity,  entityName,true);
            //删除业务计划缓存中的数据
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey(),false,"", "");
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)currentDimColDynamicObj;
        long currentDimMemberId = dynamicObject.getLong("id");
        String currentDimNumber = dynamicObject.getDynamicObject("dimension").getString("number");
        List<ApplyTemplateBizRange> applyTemplateBizRanges;
        List<ApplyTemplateBizRange> dimRange = entryTemplateConfig.getApplyTemplateBizRanges();
        // A tab config without ranges leaves the checkbox unlocked and its value unchanged.
        if (CollectionUtils.isEmpty(dimRange)){
            return;
        }
        //判断当前维度成员值是否在范围内
        applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(dimRange, currentDimNumber, currentDimMemberId);
        // compareMemberId's result is fed back as the input for each further dimension in the loop
        // below. An empty result at any step means the row is out of range.
        boolean flag = !applyTemplateBizRanges.isEmpty();
        if(!flag){
            //不在范围内 收起业务计划明细并清空缓存中的业务计划明细数据
            getModel().setValue(busPlanDetailKey,false,rowIndex);
            //刷新申报页签和业务计划页签的数据并放入字段关联缓存
            refreshBizEntryDataAndPutCombineInfo( dataEntity,  entityName,false);
            //删除业务计划缓存中的数据
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey(),false,"","");
            return;
        }else{
            //计算当前维度范围内的其他维度是否符合范围要求
            for (String dimKey : dimKeysList) {
                if(StringUtils.equals(dimKey, colKey)){
                    continue;
                }
                Object value = getModel().getValue(dimKey, rowIndex);
                // Any other dimension cell still empty means the row can't be in range, whatever
                // the changed member is.
                if(!(value instanceof DynamicObject)){
                    flag = false;
                    break;
                }
                DynamicObject valueObj = (DynamicObject)value;
                DynamicObject dimension = valueObj.getDynamicObject("dimension");
                String dimensionNum = dimension.getString("number");
                long id = valueObj.getLong("id");
                applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);
                flag =  !applyTemplateBizRanges.isEmpty();
                if(!flag){
                    break;
                }
            }
        }
        // The refresh runs before the checkbox is set to true. The checkbox of this row is then
        // locked, so the detail can't be unchecked while the combination stays in range.
        if(flag){
            //刷新申报页签和业务计划页签的数据并放入字段关联缓存
            refreshBizEntryDataAndPutCombineInfo( dataEntity,  entityName,true);
            //符合范围要求 展开业务计划明细并锁定该行
            getModel().setValue(busPlanDetailKey,true,rowIndex);
            getView().setEnable(Boolean.FALSE, rowIndex, busPlanDetailKey);
            if (!applyTemplateBizRanges.isEmpty()){
                List<BaseColumn> dimCollect = entryTemplateConfig.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
                DynamicObject dataentity = getModel().getEntryRowEntity(entityName, rowIndex);
                // The combination ids are read from the row as it stands after the checkbox
                // change. Together with the template id they form the key passed to
                // getBizPlanRangeSumKeys.
                String dimStr = joinCombineDimensionIds(dimCollect, dataentity);
                String templateIdAndDimStr = ApplyTemplateDimRangeService.getInstance().getTemplateIdAndDimStr(String.valueOf(templateID), dimStr);
                //申报页签关联的业务计划页签字段
                getBizPlanRangeSumKeys(templateIdAndDimStr, entityName, dataentity);

            }
        }else {
            //不符合范围要求了 收起业务计划明细并刷新数据
            getModel().setValue(busPlanDetailKey,false,rowIndex);
            //刷新申报页签和业务计划页签的数据并放入字段关联缓存
            refreshBizEntryDataAndPutCombineInfo( dataEntity,  entityName,true);
            //删除业务计划缓存中的数据
            removeBizEntryRowsToCache("biz" + entityName, busPlanDetailRowInfo, bizEntryTempCfg.getCombineDimensionKey(),false,"","");
        }
    }

    /**
     * Template ids, editable columns and the model/scheme/year/version/data type group are built
     * for every operation, though only import uses them. import opens the import page.
     * showsubtotal and hidesubtotal write the head flag and then invoke save; hidesubtotal first
     * removes the subtotal OLAP values and cache.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String opKey = formOperate.getOperateKey();
        Map<String, Long> templateIds = getTemplateIds();
        Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(),
            getSchemeId(), getYearId(), getVersionId(), getDataTypeId());
        if(StringUtils.equals("import",opKey)){
            BgApplyBillUtils.getInstance().openMainEntryImportPage(this,getView(),enableCols,getTemplateIds(),getBillNumber(),
                getModelId(),schemeAssignDimGroup);
        }else if (StringUtils.equals("showsubtotal", opKey)) {
            setSubtotalStatus(true);
            getView().invokeOperation("save");
        } else if (StringUtils.equals("hidesubtotal", opKey)) {
            setSubtotalStatus(false);
            clearSubtotalOlap();
            getView().invokeOperation("save");

        }
    }

    /**
     * Export takes the scheme from getReportSchemeId, whereas import uses getSchemeId. It passes
     * per-row member numbers and other column values built by getRowDimMap.
     */
    @Override
    protected void mainEntryEntityExport() {
        Map<String, Long> templateIds = getTemplateIds();
        Map<Long, List<String>> enableCols = getEnableEditCols(templateIds);
        Map<String, String> entityUnitSet = getOrCacheEntityUnitSet(null);
        SchemeAssignDimGroup schemeAssignDimGroup = new SchemeAssignDimGroup(getModelId(),
            getReportSchemeId(), getYearId(), getVersionId(), getDataTypeId());
        //行维度信息
        Map<String, Map<String, Map<String, String>>> RowDimMemberMap = new HashMap<>(templateIds.size());
        //其他维度信息
        Map<String, Map<String, Map<String, String>>> otherDimMemberMap = new HashMap<>(templateIds.size());
        getRowDimMap(templateIds, RowDimMemberMap, otherDimMemberMap);

        BgApplyAuditDataExportPlugin.getInstance().colExport(null, templateIds, getModelId(),
            getView(), getBillNumber(), enableCols, entityUnitSet, null, false, schemeAssignDimGroup, RowDimMemberMap, null, otherDimMemberMap);
    }

    /**
     * 获取行维度成员信息
     * @param templateIds
     * @param RowDimMemberMap
     * @param otherDimMemberMap
     */
    private void getRowDimMap(Map<String, Long> templateIds, Map<String, Map<String, Map<String, String>>> RowDimMemberMap,
                               Map<String, Map<String, Map<String, String>>> otherDimMemberMap) {
        // For each tab key, builds two maps keyed by row id. One maps dimension number to member
        // number for dimension and row dimension columns. The other maps "f" plus the column key
        // to text for all other columns, with dates as yyyy-MM-dd and nulls left out.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (String entryKey : templateIds.keySet()) {
            // Insertion order is kept, so the maps follow the grid row order.
            Map<String, Map<String,String>> RowDimMap = new LinkedHashMap(templateIds.size());
            Map<String, Map<String,String>> otherDimMap = new LinkedHashMap(templateIds.size());
            DynamicObjectCollection entryData = (DynamicObjectCollection)getModel().getDataEntity(true).getDynamicObjectCollection(entryKey);
            EntryTemplateConfig tempConfig = getTempConfig(entryKey);
            Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(tempConfig.getDatasetId());
            if (entryData != null){
                for (int i=0;i<entryData.size();i++){
                    HashMap<String, String> rowMap = new HashMap<>(entryData.size());
                    HashMap<String, String> otherMap = new HashMap<>(entryData.size());
                    DynamicObject entryDataObj = (DynamicObject) entryData.get(i);
                    //1、申报维度列
                    for (BaseColumn baseColumn : tempConfig.getEntryColumns()) {
                        String dimNumber = null;
                        String key = null;
                        if (baseColumn instanceof DimensionColumn) {
                            //行维度列
                            DimensionColumn rowDimensionColumn = (DimensionColumn) baseColumn;
                            dimNumber = rowDimensionColumn.getDimNumber();
                            key = rowDimensionColumn.getKey();
                            getRowDimMap(modelCacheHelper, rowMap, entryDataObj, dimNumber, key, dimViewMap);
                        } else if (baseColumn instanceof RowDimensionColumn) {
                            //关联取值列
                            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                            dimNumber = rowDimensionColumn.getDimNumber();
                            key = rowDimensionColumn.getKey();
                            getRowDimMap(modelCacheHelper, rowMap, entryDataObj, dimNumber, key, dimViewMap);
                        } else {
                            //其他列按值记录，日期格式化为字符串
                        key = "f" + baseColumn.getKey();
                            Object value = entryDataObj .get(baseColumn.getKey());
                            if (value!=null){
                                if (value instanceof Date) {
                                    String dateString = sdf.format(value);
                                    otherMap.put(key, dateString);
                                }else {
                                    otherMap.put(key, String.valueOf(value));
                                }
                            }
                        }
                    }
                    String id = entryDataObj.getString("id");
                    // Without a fresh id, every unsaved row would share the key "0" and overwrite
                    // the previous one in both maps.
                    if ("0".equals(id)){//前端新增时无id
                        id  = String.valueOf(DBServiceHelper.genGlobalLongId());
                    }
                    RowDimMap.put(id,rowMap);
                    otherDimMap.put(id,otherMap);
                }
                RowDimMemberMap.put(entryKey, RowDimMap);
                otherDimMemberMap.put(entryKey, otherDimMap);
            }
        }
    }

    /**
     * 获取行维度成员
     * @param modelCacheHelper
     * @param rowMap
     * @param entryDataObj
     * @param dimNumber
     * @param key
     * @param dimViewMap
     */
    private void getRowDimMap(IModelCacheHelper modelCacheHelper,HashMap<String, String> rowMap,DynamicObject entryDataObj, String dimNumber,String key, Map<String, Long> dimViewMap) {
        //维度列，关联取值列
        DynamicObject dynamicObject = entryDataObj.getDynamicObject(key);
        if (dynamicObject!=null){
            // The member is resolved in the view assigned to that dimension for the template's
            // dataset. An id that can't be resolved leaves the dimension out of the row map
            // instead of failing.
            Member member = modelCacheHelper.getMember(dimNumber, dimViewMap.get(dimNumber), dynamicObject.getLong("id"));
            if (member == null){
                return;
            }
            rowMap.put(dimNumber,member.getNumber());
        }
    }

    /**
     * 业务计划单据部分
     * 申报页签业务计划明细改变时删除业务计划页签的数据
     * @param e
     */
    private void busPlanDetailChange(PropertyChangedArgs e) {
        // Reacts to two kinds of edit on a main row: a change of the business plan detail
        // checkbox, and a change of one of the row's dimension columns. It needs both the main tab
        // config and its "biz" partner config; without either, nothing happens.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        String entityname = changeData.getDataEntity().getDataEntityType().getName();
        if(StringUtils.isEmpty(entityname) || !entityname.startsWith("entryentity")){
            return;
        }
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfig.get(entityname);
        String bizentityName = "biz"+entityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfig.get(bizentityName);
        if(entityEntryTemplateConfig == null || bizentityEntryTemplateConfig == null){
            return;
        }
        String busPlanDetailKey = entityEntryTemplateConfig.getBusPlanDetailKey();
        DynamicObject dataEntity = changeData.getDataEntity();
        DynamicObjectCollection mainentryEntity = getModel().getEntryEntity(entityname);
        DynamicObject dynamicObjectRow = mainentryEntity.get(rowIndex);
        List<String> dimKeysList = entityEntryTemplateConfig.getDimKeysList();
        // Checkbox edits: unchecking may be refused, reverted or confirmed; checking needs every
        // dimension filled.
        if(StringUtils.equals(name,busPlanDetailKey)){
            boolean isCheck= true;
            // When the new value is null, isCheck stays true and the checked branch runs.
            if(newValue != null){
                 isCheck= (boolean)newValue;
            }else {
                newValue = "false";
            }
            // Unchecking is refused and reverted to checked, with handlers off, when the tab has
            // no dimension keys or the row lacks any dimension member.
            if (isCheck == false){
                if (CollectionUtils.isEmpty(dimKeysList)){
                    getView().showTipNotification(ResManager.loadKDString("请录入当前分录的维度信息。", "BgApplyBillPlugin_33", "epm-eb-formplugin", new Object[0]));
                    this.setNeedDealPropchange(false);
                    getModel().setValue(busPlanDetailKey, true, rowIndex);
                    this.setNeedDealPropchange(true);
                    return;
                }
                for (String key:dimKeysList){
                    if (dynamicObjectRow.get(key) == null){
                        getView().showTipNotification(ResManager.loadKDString("请录入当前分录的维度信息。", "BgApplyBillPlugin_33", "epm-eb-formplugin", new Object[0]));
                        this.setNeedDealPropchange(false);
                        getModel().setValue(busPlanDetailKey, true, rowIndex);
                        this.setNeedDealPropchange(true);
                        return;
                    }
                }


                DynamicObjectCollection bizentryEntity = getModel().getEntryEntity(bizentityName);
                List<ApplyTemplateBizRange> applyTemplateBizRanges;
                List<ApplyTemplateBizRange> dimRange = entityEntryTemplateConfig.getApplyTemplateBizRanges();

                // If ranges exist and every dimension member of the row lies within them, the
                // uncheck is undone and the checkbox locked, as in autoOpenOrCloseBusinessPlan.
                // Here every dimension key is tested, starting from the full range list.
                if (CollectionUtils.isNotEmpty(dimRange)){
                    applyTemplateBizRanges = dimRange;
                    //计算当前各维度是否符合范围要求
                    boolean flag = false;
                    for (String dimKey : dimKeysList) {
                        Object value = getModel().getValue(dimKey, rowIndex);
                        if(!(value instanceof DynamicObject)){
                            flag = false;
                            break;
                        }
                        DynamicObject valueObj = (DynamicObject)value;
                        DynamicObject dimension = valueObj.getDynamicObject("dimension");
                        String dimensionNum = dimension.getString("number");
                        long id = valueObj.getLong("id");
                        applyTemplateBizRanges = ApplyTemplateDimRangeService.getInstance().compareMemberId(applyTemplateBizRanges, dimensionNum, id);
                        flag = !applyTemplateBizRanges.isEmpty();
                        if (!flag) {
                            break;
                        }
                    }
                    if (flag) {
                        this.setNeedDealPropchange(false);
                        getModel().setValue(busPlanDetailKey,true,rowIndex);
                        this.setNeedDealPropchange(true);
                        getView().setEnable(Boolean.FALSE, rowIndex, busPlanDetailKey);
                        return;
                    }
                }


                // When the business plan tab has lines, the row state is parked in the page cache
                // and a confirm with callback id "cancelCheckBusinessPlan" is shown. With no
                // lines, no confirm appears.
                if(bizentryEntity!=null && bizentryEntity.size()>0){

                    Map<String, String> bizSumColumns = bizentityEntryTemplateConfig.getBizSumColumns();
                    Collection<String> values = bizSumColumns.values();
                    List<BaseColumn> entryColumns = entityEntryTemplateConfig.getEntryColumns();
                    getPageCache().put("busPlanDetailKey", entityEntryTemplateConfig.getBusPlanDetailKey());
                    getPageCache().put("rowIndex", rowIndex + "");
                    getPageCache().put("isCheck", newValue.toString());
                    getPageCache().put("dataEntity", SerializationUtils.serializeToBase64(dataEntity));
                    getPageCache().put("entityname", entityname);
                    List<Map<String, String>> notCalColumns = new ArrayList<>(16);
                    List<Map<String, String>> calColumns = new ArrayList<>(16);
                    Map<String, String> refFormulaMap = new HashMap<>(16);
                    // refFormulaMap maps every calculated column key to its formula. It is handed
                    // to the parser together with each formula.
                    for (BaseColumn entryColumn : entryColumns) {
                        if(StringUtils.equals(entryColumn.getType().getName(), ColumnEnum.Cal.getName())){
                            refFormulaMap.put(entryColumn.getKey(), ((CalculateColumn)entryColumn).getFormula());
                        }
                    }

                    // For each main column that a business plan sum targets, a matching calculated
                    // column is evaluated on this row and stored in calColumns. A parse or
                    // calculation error is logged and ends that key's search. Columns passed
                    // before a match each add an empty value to notCalColumns.
                    for(String key:values){
                        for (BaseColumn entryColumn : entryColumns) {
                            HashMap<String, String> tempMap = new HashMap<>(16);
                            String formula = refFormulaMap.get(entryColumn.getKey());
                            if(formula != null && StringUtils.equals(key, entryColumn.getKey())){
                                Iexpression exp;
                                try {
                                    exp = ExpressionParseHelper.parse(formula,refFormulaMap);
                                    exp.setContext(new ExpressionContext(rowIndex, getView(),getModel()));
                                    BigDecimal calculate = exp.calculate();
                                    tempMap.put(key, calculate.toString());
                                    calColumns.add(tempMap);
                                    break;
                                } catch (Exception exception) {
                                    log.error(exception);
                                    break;
                                }
                            }
                            tempMap.put(key, "");
                            notCalColumns.add(tempMap);
                        }
                    }
                    getPageCache().put("notCalColumns", SerializationUtils.serializeToBase64(notCalColumns));
                    getPageCache().put("calColumns", SerializationUtils.serializeToBase64(calColumns));
                    getPageCache().put("combineDimensionKey", bizentityEntryTemplateConfig.getCombineDimensionKey());
                    getView().showConfirm(ResManager.loadKDString("取消勾选业务计划明细将删除预算关联信息，是否确认取消勾选？", "BgApplyBillPlugin_35", "epm-eb-formplugin",new Object[0]),  MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancelCheckBusinessPlan", this));
                }
            }else {
                //校验维度是否录入完成
                for (String key:dimKeysList){
                    // Checking requires every dimension member; otherwise the box is set back to
                    // unchecked with handlers off.
                    if (dynamicObjectRow.get(key) == null){
                        getView().showTipNotification(ResManager.loadKDString("请录入当前分录的维度信息。", "BgApplyBillPlugin_33", "epm-eb-formplugin", new Object[0]));
                        this.setNeedDealPropchange(false);
                        getModel().setValue(busPlanDetailKey, false, rowIndex);
                        this.setNeedDealPropchange(true);
                        return;
                    }
                }
                refreshBizEntryDataAndPutCombineInfo( dataEntity, entityname,(boolean)newValue);
            }
            // After a check, the biz tab's summary fields are recalculated. After an uncheck, the
            // columns cached in updateColumnKeyMap are recomputed for the row and the biz data is
            // refreshed again, even while the confirm is still open.
            if(isCheck){
                this.reCalcSummaryField(bizentityName);
            }else {
                //重新计算公式列和iscount
                handleMainHcolumn(entityname,rowIndex);
                refreshBizEntryDataAndPutCombineInfo( dataEntity, entityname,(boolean)newValue);
            }
        }
        // 行维度变化时，清理旧维度组合对应的业务计划缓存数据
        if ( dimKeysList.contains(name)) {
            boolean hasvalue = true;
            for (String key:dimKeysList){
                if (dynamicObjectRow.get(key) == null){
                    hasvalue = false;
                    break;
                }
            }
            List<BaseColumn> dimCollect = entityEntryTemplateConfig.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
            // The old combination is built by joinCombineDimensionIds with the old member put in
            // place of the changed column. The cached lines keyed by that combination are then
            // removed, so they don't linger under a combination the row no longer has.
            if(oldValue != null){
                String dimStr = joinCombineDimensionIds(dimCollect,dataEntity,name,(DynamicObject) oldValue);
                removeBizEntryRowsToCache(bizentityName, dimStr, bizentityEntryTemplateConfig.getCombineDimensionKey(),false,"","");
            }
            // With every dimension filled, the biz tab is reloaded for the row. Otherwise the
            // detail checkbox is cleared without triggering the handlers.
            if(hasvalue){
                super.entryentityRowClickToRefreshBizEntry(rowIndex,entityname);
            }else {
                this.setNeedDealPropchange(false);
                getModel().setValue(busPlanDetailKey, false, rowIndex);
                this.setNeedDealPropchange(true);
                return;
            }
        }
    }

    @Override
    protected void setCellsStatus(BillFieldStatus fieldStatus) {
        // Sum columns linked to business plans are locked after the base cell states have been
        // set, so the base can't unlock them again.
        super.setCellsStatus(fieldStatus);
        lockBizSumColumn();
    }

    @Override
    protected void addLockFixValue(String billType, Set<String> lockCellKeys, int row, String... keys) {
        // A zero amount is unlocked and any other value, null included, is locked. 0.00 compares
        // equal to zero, so its key is removed from lockCellKeys, while 12.5 or null adds the key.
        // Non-null values must be BigDecimal.
        for (String key : keys) {
            Object value = getModel().getValue(key, row);
            if (value != null && BigDecimal.ZERO.compareTo((BigDecimal) value) == 0) {
                lockCellKeys.remove(key);
            } else {
                lockCellKeys.add(key);
            }
        }
    }

    @Override
    protected List<Long> getTempIdsFromFormParam(FormShowParameter formShowParameter) {
        // Template ids come from a lookup by apply scheme, given the form parameters, rather than
        // from the base class.
        return queryTempIdsByScheme(formShowParameter);
    }

    @Override
    protected void initBillBaseInfo() {
        // A new form additionally gets setNewBillBaseInfo after the base initialisation.
        super.initBillBaseInfo();

        if(isAddNewForm()){
            setNewBillBaseInfo();
        }
    }

    @Override
    protected void fillEntryData(Map<String, List<Object[]>> billDataFromDB) {
        dealEntryData(billDataFromDB);
    }

    @Override
    protected Map<String, List<Object[]>> getBillDataFromDB(BgApplyENtryInfo bgApplyENtryInfo) {
        // An unsaved bill (id null or 0) yields an empty map, so no snapshot rows exist and
        // saveEntryRowData treats every row as an insert.
        Map<String , List<Object[]>> billData = new HashMap<String, List<Object[]>>(16);
        Long id = (Long)getValue("id", null);
        if(id == null || id.longValue() == 0 ){
            return billData;
        }else{
            Map<String, EntryTemplateConfig> entryTemplateConfig = bgApplyENtryInfo.getEntryTemplateConfig();
            for (Map.Entry<String, EntryTemplateConfig> entry : entryTemplateConfig.entrySet()) {
                String entityKey = entry.getKey();
                String tableName = entry.getValue().getEntryTable();
                EntryTemplateConfig entryConfig = entry.getValue();
                List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
                // Columns whose key ends in "_text" are left out of the read. The rows for each
                // tab key become the snapshot that cacheInitEntityData stores.
                List<BaseColumn> main_collect = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
                List<Object[]> entityData = ApplyTemplateUtils.getEntityData(tableName, id, main_collect);
                billData.put(entityKey,entityData);
            }
            return billData;
        } 
    }

    @Override
    protected void setColumnStatus(BillFieldStatus fieldStatus) {
        super.setColumnStatus(fieldStatus);
    }

    /**
     * 保存分录和业务计划分录数据
     * @param eventArgs
     */
    @Override
    protected void saveBillData(BillSaveEventArgs eventArgs) {
        BgApplyENtryInfo entryconfiginfo = getEntryInfoFromFormParam();
        
        // Assigns the bill id if checkSameDimGroupEntry hasn't already done so. The same id
        // becomes fid on every entry row.
        Object pkValue = getValue("id", null);
        //判断是否是保存新增
        if (pkValue == null || pkValue.equals(0L)) {
            pkValue = GlobalIdUtil.genGlobalLongId();
            getModel().setValue("id", pkValue);
        }

        String billNumber = (String)getValue("billnumber", null);

        // A snapshot of the rows as last read from the database. saveEntryRowData uses it to skip
        // updates of unchanged rows.
        Map<String, List<Object[]>> initEntityDatas = getCachedInitEntityData();

        for (Map.Entry<String, EntryTemplateConfig> entry : entryconfiginfo.getEntryTemplateConfig().entrySet()) {

            String entityNumber = entry.getKey();
            List<Object[]> initEntityData = initEntityDatas.get(entityNumber);

            Map<String, Integer> columnIndex = entry.getValue().getColumnIndex();
            Set<String> currencyColumnKeys = entry.getValue().getCurrencyColumnKeys();
            DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(entityNumber);
            ArrayList<BaseColumn> columns = (ArrayList<BaseColumn>) entry.getValue().getEntryColumns();

            // Leaves out "_text" columns and subtotal status fields. The same column list drives
            // both the SQL column names and their values, so the two stay in the same order.
            List<BaseColumn> main_collect = columns.stream()
                    .filter(ee -> !ee.getKey().endsWith("_text") && !ee.getKey().startsWith(ApplyTemplateUtils.FIELD_SUBTOTAL_STATUS )).collect(Collectors.toList());
            
             //获取对应entry表的表名
            String fulltablename = entry.getValue().getEntryTable();

            //如果模板有取值单位，需要转换值
            BigDecimal unitData =  getUnitData(entry.getValue().getUnit());

            // Main tabs save the grid without subtotal rows, copied into a new collection of the
            // same type and parent, so subtotal rows are never written to the entry table.
            if(entityNumber.startsWith("entryentity")){
                String subtotalKey = entry.getValue().getSubtotalKey();
                List<DynamicObject> notSubtotalEntrys = dynamicObjectCollection.stream().filter(s -> !s.getBoolean(subtotalKey)).collect(Collectors.toList());

                DynamicObjectCollection filterdatas = new DynamicObjectCollection(dynamicObjectCollection.getDynamicObjectType(), dynamicObjectCollection.getParent());
                filterdatas.addAll(notSubtotalEntrys);
                saveEntryRowData(filterdatas, initEntityData, columnIndex, pkValue, billNumber, fulltablename, main_collect, currencyColumnKeys, unitData, entityNumber);
            }else{
                // Business plan tabs are saved from the biz cache, not from the grid. When the
                // cache has nothing for the tab, saveEntryRowData isn't called and the stored rows
                // stay untouched.
                Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = getBizEntryCacheData().getBizEntryDynamicObjCol(entityNumber);
                if(stringSimpleDynamicObjectMap != null){
                    Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();

                    // 根据模板生成动态对象
                    DynamicObjectType dynamicObjectType = getModel().getEntryEntity(entityNumber).getDynamicObjectType();
                    DynamicObjectCollection bizDynamicObjs = new DynamicObjectCollection(dynamicObjectType, null);

                    for(SimpleDynamicObject val:values){
                        // 跳过空的业务计划明细行
                        if(checkBizPlanEmptyRow(main_collect, val)){
                            continue;
                        }

                        // Cached values are plain. Dates arrive as text and are parsed. Base data
                        // arrive as maps whose id is set on a new empty object of the column's
                        // base entity.
                        DynamicObject dynamicObject = bizDynamicObjs.addNew();
                        for (BaseColumn baseColumn : main_collect) {
                            Object colValue = val.getValue(baseColumn.getKey());
                            if(FieldTypeEnum.Date == baseColumn.getFieldtype() && colValue != null){
                                colValue = DateTimeUtils.parseToDate(colValue.toString());
                            }else if(FieldTypeEnum.BaseDataField == baseColumn.getFieldtype()){
                                DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject(baseColumn.getBaseEntityId());
                                if (colValue instanceof Map){
                                    Map<String, Object> map = (Map<String, Object>) colValue;
                                    baseData.set("id", map.get("id"));
                                    colValue = baseData;
                                }
                            }
                            dynamicObject.set(baseColumn.getKey(), colValue);
                        }
                    }

                    // An empty currency key set is passed, so no business plan column is treated
                    // as a currency column.
                    saveEntryRowData(bizDynamicObjs, initEntityData, columnIndex, pkValue, billNumber, fulltablename, main_collect, new HashSet<>(16), unitData,entityNumber);
                }
            }
        }

    }

    @Override
    protected void reCacheInitEntityData() {
        // Rereads the rows from the database and replaces the snapshot, so later comparisons in
        // existSameRecord use the rows as they are now stored.
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, List<Object[]>> billDataFromDB = getBillDataFromDB(entryInfoFromFormParam);
        cacheInitEntityData(billDataFromDB);
    }

    private void checkRowDimComplete(BillVerifyResult verifyResult) {
        // Blank main rows are deleted before the completeness check, so an untouched new row
        // doesn't trigger the incomplete prompt. Business plan tabs are neither cleaned nor
        // checked.
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Map.Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = templateConfigEntry.getKey();
            EntryTemplateConfig templateConfig = templateConfigEntry.getValue();
            Map<String, String> dimColumnNumbers = BgApplyBillUtils.getInstance().getDimColumnNumbers(templateConfig, modelCacheHelper);
            DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
            //处理空行
            if(entityKey.startsWith("entryentity")){
                deleteNoDataRows(entityKey,entity,templateConfig);
            }
            if (entityKey.startsWith("bizentryentity")) {
                continue;
            }
            checkRowDimComplete(entity, dimColumnNumbers, entityKey, verifyResult);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // On Yes to the incomplete-rows prompt, the listed rows are deleted and save is invoked
        // again. On any other answer nothing happens, and the earlier failed result stops the
        // save.
        if ("incompleteDelete".equals(event.getCallBackId())){
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes.equals(result)){
                String incompleteDeleteRows = getView().getPageCache().get("incompleteDeleteRows");
                // A JSON map from tab key to the 0-based row indexes, as written by
                // checkRowDimComplete.
                HashMap<String, List<Integer>> deleteEntityRowsMap = (HashMap<String, List<Integer>>)SerializationUtils.fromJsonString(incompleteDeleteRows, Map.class);
                Set<Entry<String, List<Integer>>> entries = deleteEntityRowsMap.entrySet();
                for (Entry<String, List<Integer>> entry : entries) {
                    String entityKey  = entry.getKey();
                    List<Integer> delRows  = entry.getValue();
                    if(entityKey.startsWith("entryentity")){
                        DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
                        // The row objects are collected before deletion because the indexes refer
                        // to positions before any row is removed.
                        List<DynamicObject> list = new ArrayList<>(16);
                        int[] arr = new int[delRows.size()];
                        for(int i=0; i< delRows.size(); i++){
                            int needDeleteRow = delRows.get(i);
                            list.add(entity.get(needDeleteRow));
                            arr[i] = needDeleteRow;
                        }
                        getModel().deleteEntryRows(entityKey,arr);
                        // The collection was fetched before the delete, so the same rows are also
                        // removed from it.
                        entity.removeAll(list);
                    }
                }
                
                getView().invokeOperation("save");
            }
        }
    }

    private void checkRowDimComplete(DynamicObjectCollection entity, Map<String, String> dimColumnNumbers, String entityKey,
            BillVerifyResult verifyResult) {
        // A row is listed once, even when several of its dimension cells are empty.
        List<Integer> rowIndexes = new ArrayList<>(16);
        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entryRow = (DynamicObject)entity.get(i);
            for(Map.Entry<String, String> dimCol : dimColumnNumbers.entrySet()){
                DynamicObject dimMember = entryRow.getDynamicObject(dimCol.getKey());
                if (dimMember == null && !rowIndexes.contains(i)) {
                    rowIndexes.add(i);
                }
            }
        }
        // The result fails whenever a row is incomplete. The prompt and the cached row list appear
        // only when the template has a name. Incomplete rows at indexes 0 and 3 are shown as
        // "1,4".
        if (rowIndexes.size() != 0) {
            verifyResult.setSuccess(false);
            verifyResult.setCancel(true);
            ApplyTemplateModel templateInfo = getTemplateInfo(entityKey);
            if (templateInfo != null) {
                String name = templateInfo.getName();
                if (StringUtils.isNotEmpty(name)) {
                    String errMessage = ResManager.loadResFormat("模板“%1”中第%2行的维度组合不完整，数据不会保存，是否继续?",
                        "BgApplyBillPluginNew_1", "epm-eb-formplugin", name, rowIndexes.stream().map(e -> e + 1 + "")
                            .collect(Collectors.joining(",")));

                    this.getView().showConfirm(errMessage, MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("incompleteDelete", this));
                    Map<String,List<Integer>> deleteEntityRowsMap = new HashMap<>(16);
                    deleteEntityRowsMap.put(entityKey,rowIndexes);
                    this.getView().getPageCache().put("incompleteDeleteRows", SerializationUtils.toJsonString(deleteEntityRowsMap));
                }
            }
        }
    }

    @Override
    protected void cacheInitEntityData(Map<String, List<Object[]>> billDataFromDB) {
        // The snapshot is byte-serialized into the page cache under "initEntityData";
        // getCachedInitEntityData reads it back.
        getPageCache().put("initEntityData", ObjectSerialUtil.toByteSerialized(billDataFromDB));
    }

    protected Map<String, List<Object[]>> getCachedInitEntityData() {
        String billData = getPageCache().get("initEntityData");
        // Without a stored snapshot, an empty map is returned, so lookups by tab key give null.
        if(StringUtils.isEmpty(billData)){
            return new HashMap<>(16);
        }
        return (Map<String, List<Object[]>>) ObjectSerialUtil.deSerializedBytes(billData);
    }

    @Override
    protected void saveAllTemplateDataToOlap(BillSaveEventArgs eventArgs) {
        // Every tab, main and business plan alike, is written to OLAP against the same snapshot,
        // with null as the last argument.
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        Map<String, List<Object[]>> initEntityData = getCachedInitEntityData();
        entryTemplateConfig.forEach((key, value) -> {
            saveTemplateDataToOlap(key,value, initEntityData, null);
        });
    }

    /**
     * 删除申报页签中没有数据的行
     * @param entityKey
     * @param entity
     * @param templateConfig
     */
    @Override
    protected void deleteNoDataRows(String entityKey, DynamicObjectCollection entity, EntryTemplateConfig templateConfig) {
        // Row objects are collected before deletion because the indexes shift once rows go. The
        // passed collection is trimmed too, so the caller carries on with only the remaining rows.
        List<Integer> needDeleteRows = getNeedDeleteRows(entity, templateConfig);
        List<DynamicObject> list = new ArrayList<>(16);
        int[] arr = new int[needDeleteRows.size()];
        for(int i=0; i<needDeleteRows.size(); i++){
            int needDeleteRow = needDeleteRows.get(i);
            list.add(entity.get(needDeleteRow));
            arr[i] = needDeleteRow;
        }
        getModel().deleteEntryRows(entityKey,arr);
        entity.removeAll(list);
    }

    /**
     * 校验业务计划明细中的数据是否是空数据
     * @param main_collect
     * @param val
     * @return
     */
    private boolean checkBizPlanEmptyRow(List<BaseColumn> main_collect, SimpleDynamicObject val) {
        // Only visible columns count. A non-zero BigDecimal or a non-empty string marks the line
        // as holding data; zeros, nulls and values of other types, such as maps, don't. A line
        // holding only a base data choice and zero amounts is therefore empty and skipped on save.
        for(BaseColumn baseColumn : main_collect){
            if(baseColumn.isFinalVisible()){
                Object value = val.getValue(baseColumn.getKey());
                if(value != null){
                    if(value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0){
                        return false;
                    }else if(value instanceof String && StringUtils.isNotEmpty((String) value)){
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 先查询当前所有的数据，根据entryId分类为插入和更新
     * @param dynamicObjectCollection
     * @param initEntityData
     * @param columnIndex
     * @param pkValue
     * @param billnumber
     * @param fulltablename
     * @param collect
     * @param currencyColumnKeys
     * @param unitData
     */
    private void saveEntryRowData(DynamicObjectCollection dynamicObjectCollection, List<Object[]> initEntityData, Map<String, Integer> columnIndex,
                                  Object pkValue, String billnumber, String fulltablename, List<BaseColumn> collect, Set<String> currencyColumnKeys, BigDecimal unitData, String entityNumber) {

        //查询当前单据已有的分录id，用于区分插入和更新
        Set<Long> entryIds = new HashSet<Long>(16);
        // The entry ids already stored for this bill decide between insert and update. Ids not
        // matched by any row of the collection are deleted at the end, so an empty collection
        // removes all of the bill's rows from the table.
        try(DataSet dataSet = DB.queryDataSet("queryEntityDataId", DBRoute.of("epm"), "select fentryid from " + fulltablename + " where fid = " + pkValue)){
            Row row = null;
            while(dataSet.hasNext()){
                row = dataSet.next();
                entryIds.add(row.getLong("fentryid"));
            }
        }

        String insertSql = null;
        String updateSql = null;
        List<Object[]> insertParameters = new ArrayList<>(16);
        List<Object[]> updateParameters = new ArrayList<>(16);
        Set<Long> curEntryIds = new HashSet<>(16);

        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Timestamp nowTimestamp = formatDateToTimestamp(now);

        for (DynamicObject entryInfo : dynamicObjectCollection) {
            boolean isAdd = true;
            List<Object> valueParameters = new ArrayList<>(16);
            List<String> selectFields = new ArrayList<>(16);
            // A row id found in the table means an update. Any other id, including 0 for an
            // unsaved row, means an insert with a new id.
            Long id = entryInfo.getLong("id");
            if(entryIds.contains(id)){
                curEntryIds.add(id);
                isAdd = false;
            }
            for (BaseColumn bs : collect) {
                Object entryValue = entryInfo.get(bs.getKey());
                // Four key prefixes map to fixed SQL columns; they are stored as text, and the
                // detail flag is stored as "1" or "0". All other columns use "f" plus the key and
                // get their value from selectColumnVal with the currency keys and the unit.
                if(bs.getKey().startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)){
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_COMBINEDIMENSION);
                    valueParameters.add(entryValue.toString());
                }else if(bs.getKey().startsWith(ApplyTemplateUtils.FIELD_DETAILID)){
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_DETAILID);
                    valueParameters.add(entryValue.toString());
                }else if(bs.getKey().startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)){
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_BUSPLANDETAIL);
                    valueParameters.add((boolean)entryValue?"1":"0");
                }else if(bs.getKey().startsWith(ApplyTemplateUtils.FIELD_BIZPLAN_TABKEY)){
                    selectFields.add(ApplyTemplateUtils.FIELDSQL_BIZPLAN_TABKEY);
                    valueParameters.add(entryValue.toString());
                }else {
                    selectFields.add("f" + bs.getKey());
                    valueParameters.add(selectColumnVal(bs, entryInfo, currencyColumnKeys, unitData));
                }
            }
            // The four trailing columns are followed by fdatatype below, so each row's values line
            // up with statements built from the first row's field list.
            selectFields.addAll(Arrays.asList("fid", "fentryid", "fbillnumber", "fbilltype"));
            if (isAdd) {
                long pkId_new = DBServiceHelper.genGlobalLongId();
                // The insert columns end with fid, fentryid, fbillnumber, fbilltype, fdatatype,
                // fmodifier, fmodifydate, fcreator and fcreatedate. That is why userId and the
                // timestamp appear twice after NEW_DETAIL.
                valueParameters.addAll(Arrays.asList(pkValue, pkId_new, billnumber, ApplyBillType.APPLY.getNumber(),
                        EntityRowDataType.NEW_DETAIL.getNumber(), userId, nowTimestamp, userId, nowTimestamp));
                insertParameters.add(valueParameters.toArray());
                //回写新增行的Id，避免再次保存时主键冲突
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entityNumber, Math.max(entryInfo.getInt("seq")-1,0));
                if (entryRowEntity != null){
                    entryRowEntity.set("id", pkId_new);
                }
            } else {
                valueParameters.addAll(Arrays.asList(pkValue, id, billnumber, ApplyBillType.APPLY.getNumber()));
                //先比较现在和原始值是否相同，相同的不需要更新
                if (!existSameRecord(initEntityData, columnIndex, id, selectFields, valueParameters)) {
                    valueParameters.addAll(Arrays.asList(EntityRowDataType.EDIT_DETAIL.getNumber(), userId, nowTimestamp, id));
                    updateParameters.add(valueParameters.toArray());
                } else {
                    valueParameters.add(Arrays.asList(EntityRowDataType.EDIT_DETAIL.getNumber(), userId, nowTimestamp));
                }
            }
            selectFields.add("fdatatype");
            // Both statements are built once, from the first row's field list, which every row
            // repeats because all rows walk the same column list. The update uses the list plus
            // fmodifier and fmodifydate; the insert then adds fcreator and fcreatedate on top of
            // that.
            if (StringUtils.isEmpty(updateSql)) {
                selectFields.addAll(Arrays.asList("fmodifier", "fmodifydate"));
                // Joining gives "update T set a = ?, b = ? where fentryid = ?", with one
                // placeholder per field.
                updateSql = "update " + fulltablename + " set" + selectFields.stream().collect(Collectors.joining(" = ?, ", " ", " = ? ")) + "where fentryid = ?";
            }
            if (StringUtils.isEmpty(insertSql)) {
                selectFields.addAll(Arrays.asList("fcreator", "fcreatedate"));
                insertSql = "insert into " + fulltablename +selectFields.stream().collect(Collectors.joining(",","(" ,")")) + " values"
                        + selectFields.stream().map(e -> "?").collect(Collectors.joining(",","(" ,")"));
            }

        }
        if (insertParameters.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), insertSql, insertParameters);
        }
        if (updateParameters.size() != 0) {
            DB.executeBatch(DBRoute.of("epm"), updateSql, updateParameters);
        }
        // The ids left over belong to rows no longer in the collection. One IN statement removes
        // them.
        entryIds.removeAll(curEntryIds);
        if (entryIds.size() != 0){
            String deleteSql = "delete from " + fulltablename + " where fentryid in " + entryIds.stream().map(e -> e + "").collect(Collectors.joining(",","(" ,")"));
            DB.execute(DBRoute.of("epm"), deleteSql);
        }
    }

    /**
     * Finds the snapshot row with this entry id and compares each of its columns that also appears
     * in selectFields, matched directly or with an "f" prefix. The first difference returns false;
     * otherwise the result stays true.
     */
    private boolean existSameRecord(List<Object[]> initEntityData, Map<String, Integer> columnIndex, Long id, List<String> selectFields, List<Object> valueParameters) {
        boolean hasSameRecord = true;
        Integer fEntryIdIndex = columnIndex.get("fentryid");
        for(Object[] initEntityDatum : initEntityData){
            Object pkId = initEntityDatum[fEntryIdIndex];
            if(!id.equals(IDUtils.toLong(pkId))){
                continue;
            }
            //columnIndex与selectFields的字段不完全一致，只比较两者都有的字段的值
            for(Map.Entry<String, Integer> entry : columnIndex.entrySet()){
                //比较数值是否相同，只要有一个不同，就不是同一数据
                String fieldKey = entry.getKey();
                Integer colIndex = entry.getValue();
                String columnKey = getColumnKey(fieldKey);
                int index = selectFields.indexOf(columnKey);
                if(index == -1){
                    index = selectFields.indexOf("f" + columnKey);
                }
                if(index == -1){
                    continue;
                }
                Object value = valueParameters.get(index);
                Object initData = initEntityDatum[colIndex];
                if(!compareValueSame(value, initData)){
                    hasSameRecord = false;
                    break;
                }
            }
        }
        return hasSameRecord;

    }

    /**
     * Maps the special prefixes to their fixed SQL column names, so snapshot keys find their
     * position in selectFields.
     */
    private String getColumnKey(String fieldKey) {
        if(fieldKey.startsWith(ApplyTemplateUtils.FIELD_COMBINEDIMENSION)){
            return ApplyTemplateUtils.FIELDSQL_COMBINEDIMENSION;
        }

        if(fieldKey.startsWith(ApplyTemplateUtils.FIELD_DETAILID)){
            return ApplyTemplateUtils.FIELDSQL_DETAILID;
        }

        if(fieldKey.startsWith(ApplyTemplateUtils.FIELD_BUSPLANDETAIL)){
            return ApplyTemplateUtils.FIELDSQL_BUSPLANDETAIL;
        }
        return fieldKey;
    }

    /**
     * BigDecimal values compare by value, so 1.50 and 1.5 match. Timestamps compare by instant
     * after the stored text is parsed. Anything else compares by toString, where two nulls are
     * equal and a single null differs.
     */
    private boolean compareValueSame(Object value, Object initData) {
        boolean same = true;
        if(value instanceof BigDecimal){
            //精度转换
            BigDecimal bdInitData = new BigDecimal(initData.toString());
            if(((BigDecimal) value).compareTo(bdInitData) != 0){
                same = false;
            }
        }else if(value instanceof Timestamp){
            if(initData == null){
                same = false;
            }else{
                Date date = DateTimeUtils.parseToDate(initData.toString());
                Timestamp timestamp = new Timestamp(date.getTime());
                if(((Timestamp) value).after(timestamp) || ((Timestamp) value).before(timestamp)){
                    same = false;
                }
            }
        }else {
            if(initData != null && value != null){
                same = value.toString().equals(initData.toString());
            }else{
                same = initData == null && value == null;
            }
        }
        return same;
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // The base row handling runs before the business plan update for the deleted row.
        super.afterDeleteRow(e);
        doBizPlanUpAfterDelRow(e);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // The base row handling runs before the business plan update for the added row.
        super.afterAddRow(e);
        doBizPlanUpAfterAddRow(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        // Only the close of the import page is handled here: the returned data is loaded and
        // refused columns are reported. The view is refreshed even when no map came back.
        if ("mainEntryImport".equals(backKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> retData = (Map<String, Object>)returnData;
                log.info("BgApplyBillDataImportPlugin_importData: loadImportData ---- start time :" + TimeServiceHelper.now());
                loadImportData((Map<Long, List<Map<String, Object>>>)retData.get("importData"), (Map<Long, List<BaseColumn>>)retData.get("colInfo"));
                //对限制导入的列进行提示
                log.info("BgApplyBillDataImportPlugin_importData: checkLimitCols ---- start time :" + TimeServiceHelper.now());
                checkLimitCols((Map<Long, List<String>>)retData.get("limitCol"));
                log.info("BgApplyBillDataImportPlugin_importData: loadImportData ---- end time :" + TimeServiceHelper.now());
            }
            getView().updateView();
        }
    }

    /**
     * limitInputInfos maps a template id to the column keys the import refused, and only main tabs
     * are reported. For a template with refused columns the tip holds the template name and the
     * column titles joined with "、". Several templates are joined with "; ".
     */
    private void checkLimitCols(Map<Long, List<String>> limitInputInfos) {
        Map<Long, List<String>> tipMessage = new HashMap<>(16);
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Entry<String, EntryTemplateConfig> template : entryTemplateConfig.entrySet()) {
            String entityKey = template.getKey();
            if(entityKey.startsWith("bizentryentity")){
                continue;
            }
            EntryTemplateConfig templateConfig = template.getValue();
            long templateId = templateConfig.getTemplateID();
            List<String> cols = limitInputInfos.get(templateId);
            if (cols == null || cols.size() == 0) {
                continue;
            }
            List<BaseColumn> entryColumns = templateConfig.getEntryColumns();
            List<String> colNames = new ArrayList<>(16);
            entryColumns.forEach(e -> {
                String key = e.getKey();
                if(cols.contains(key)){
                    colNames.add(e.getTitle());
                }
            });
            if (colNames.size() != 0) {
                tipMessage.put(templateId, colNames);
            }
        }
        // When no tab had a refused column, a success notice is shown instead of the tip.
        if (tipMessage.size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("导入成功", "BgApplyBillPluginNew_2", "epm-eb-formplugin", new Object[0]));
        } else {
            DynamicObject[] templates = BusinessDataServiceHelper.load("eb_applytemplate", "id, name", new QFilter[]{new QFilter("id", "in", tipMessage.keySet())});
            if (templates == null){
                throw new KDBizException("");
            }
            Map<Long, String> templateInfo = new HashMap<>(16);
            for (DynamicObject template : templates) {
                templateInfo.put(template.getLong("id"), template.getString("name"));
            }
            List<String> tipInfos = new ArrayList<>(16);
            tipMessage.forEach((key, value) -> tipInfos.add(ResManager.loadResFormat("模板“%1”中的 %2 列", "BgApplyBillPluginNew_3", "epm-eb-formplugin", templateInfo.get(key),String.join("、",value))));
            getView().showTipNotification(ResManager.loadResFormat("%1为不可编辑列，无法导入数据。","BgApplyBillPluginNew_4", "epm-eb-formplugin", String.join("; ",tipInfos)));
        }
    }

    /**
     * For each main tab, the imported rows for its template are merged into the grid. A row whose
     * dimension members match an existing grid row updates that row; any other row is appended.
     */
    private void loadImportData(Map<Long, List<Map<String, Object>>> importInfos, Map<Long, List<BaseColumn>> colInfos) {

        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();

        IDataModel iDataModel = this.getModel();
        for (Entry<String, EntryTemplateConfig> entryTemplateInfo : entryTemplateConfig.entrySet()) {
            String entryKey = entryTemplateInfo.getKey();
            if(entryKey.startsWith("bizentryentity")){
                continue;
            }
            EntryTemplateConfig templateConfig = entryTemplateInfo.getValue();

            Long tempId = templateConfig.getTemplateID();
            Set<String> currencyColumnKeys = templateConfig.getCurrencyColumnKeys();
            List<Map<String, Object>> importInfo = importInfos.get(tempId);
            if (importInfo == null || importInfo.size() == 0) {
                continue;
            }

            // 1、关联取值列替换为维度列
            replaceDimensionRelation ( importInfo,  templateConfig ,getModelCacheHelper());
            // 2、根据OLAP数据刷新关联取值列，及维度数据列
            List<BaseColumn> columns = colInfos.get(tempId);
            List<String> dimKeys = new ArrayList<>(16);
            List<BaseColumn> calCols = new ArrayList<>(16);
            columns.forEach(e -> {
                if (e instanceof DimensionColumn || e instanceof RelationDimensionColumn ||
                    e instanceof  RowDimensionColumn) {
                    dimKeys.add(e.getKey());
                } else if (e instanceof CalculateColumn || e instanceof NumberColumn) {
                    calCols.add(e);
                }
            });
            DynamicObjectCollection entity = getModel().getEntryEntity(entryKey);
            Map<Integer, Map<String, Object>> importDatas = new HashMap<>(16);
            // Handlers stay off for the whole tab and are switched back on after the calculated
            // columns are updated.
            this.setNeedDealPropchange(false);

            for (Map<String, Object> importData : importInfo) {
                // filterMemMapRow returns -1 when no grid row has the same values in the dimension
                // columns.
                int row = BgApplyBillUtils.getInstance().filterMemMapRow(entity, importData, dimKeys);
                if (row == -1) {
                    // The new row is created between beginInit and endInit.
                    iDataModel.beginInit();
                    row = getModel().createNewEntryRow(entryKey);
                    iDataModel.endInit();
                }
                final int finalRow = row;
                importData.forEach((key, value1) -> {
                    Object Value = null;
                    // Long ids stay longs. Text in a currency column becomes a decimal when
                    // ConvertUtils can convert it, otherwise it stays text. BigDecimal values are
                    // kept, and any other type is written as null.
                    if (value1 instanceof Long) {
                        Value = IDUtils.toLong(value1);
                    } else if (value1 instanceof String) {
                        if(currencyColumnKeys.contains(key)){
                            Value = ConvertUtils.toDecimal(value1) == null ? value1 : ConvertUtils.toDecimal(value1);
                        } else {
                            Value = value1;
                        }
                    } else if (value1 instanceof BigDecimal) {
                        Value = value1;
                    }
                    try {
                        getModel().setValue(key, Value, finalRow);
                        Object curValue = getModel().getValue(key, finalRow);
                        // Non-dimension cells go through monitor-column handling with the value
                        // read back from the model. After that, fixed values are filled and the
                        // row is re-locked.
                        if (!templateConfig.getDimKeysList().contains(key)){
                            handleMonitorColumnChange(key, finalRow, curValue);
                        }
                        boolean isNeedLock = fillFixedValue(entryKey,finalRow);
                        lockCellsByRows(entryKey, new int[]{finalRow}, false, isNeedLock);
                    } catch (Exception e) {
                        //导入的数据出现异常的单独将行删除
                        getModel().deleteEntryRow(entryKey, finalRow);
                        // A failure drops the row being written and aborts the whole import with
                        // the original message.
                        throw new KDBizException(e.getMessage());
                    }
                });
                // The first dimension column's value decides the business plan detail through the
                // same range logic as a manual edit. This needs at least one dimension column in
                // colInfos.
                String dimKey = dimKeys.get(0);
                Object value = getModel().getValue(dimKey,row);
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, row);
                autoOpenOrCloseBusinessPlan(value, entryKey, row, dimKey, entryRowEntity);
                importDatas.put(row, importData);
            }
            // OLAP values for hidden and read-only columns replace the imported ones before
            // calculated columns are recomputed from importDatas.
            replaceDataByOlap(templateConfig, importDatas, tempId);
            log.info("BgApplyBillPluginNew_importDatas: "+ importDatas);
            updateCalculateDataByValueMap(importDatas, calCols, entryKey);
            this.setNeedDealPropchange(true);
        }
    }

    /**
     * 按关联规则替换关联取值列的成员
     * @param applyBillInitData
     * @param config
     * @param modelCache
     */
    private void replaceDimensionRelation(List<Map<String, Object>> applyBillInitData,
        EntryTemplateConfig config, IModelCacheHelper modelCache) {
        long startTime = System.currentTimeMillis();
        Map<String, ApplyTemplateDimensionRelation> targetKeyMapApplyTemplateDimensionRelations = ApplyBillPluginUitl.getTargetKeyMapApplyTemplateDimensionRelations(config.getEntryColumns());
        long query = System.currentTimeMillis();
        logger.info("replaceDimensionRelation: getApplyTemplateDimensionRelations data time is " + (query-startTime) + " ms");
        // A template without relation columns leaves the imported rows unchanged.
        if(targetKeyMapApplyTemplateDimensionRelations.isEmpty() ){
            return;
        }

        Map<String, String> columnMapDimNum = config.selectColumnMapDimNum();
        // Reverses the column-to-dimension map. Two columns on one dimension would make
        // Collectors.toMap throw on the duplicate key.
        Map<String, String> dimMapColumnKey = columnMapDimNum.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getValue, Map.Entry::getKey));

        Map<String, Long> dimViewMap =modelCache.getViewsByDataSet(config.getDatasetId());

        Iterator<Map<String, Object>> iterator = applyBillInitData.iterator();

        while(iterator.hasNext()) {
            /*行级别数据*/
            Map<String, Object> data = iterator.next();
            /*循环所有关联*/
            for (Entry<String, ApplyTemplateDimensionRelation> stringApplyTemplateDimensionRelationEntry : targetKeyMapApplyTemplateDimensionRelations
                .entrySet()) {
                /*关联维度key*/
                String relationDimKey = stringApplyTemplateDimensionRelationEntry.getKey();
                /*关联*/
                ApplyTemplateDimensionRelation value = stringApplyTemplateDimensionRelationEntry.getValue();
                /*关联规则*/
                Map<Long, Map<String, Set<Long>>> relationIdMapSourceIdjoinMapTargetIds = value.getRelationIdMapSourceIdjoinMapTargetIds();
                /*关联维度的dimNum*/
                String relationDimNumber = columnMapDimNum.get(relationDimKey);
                /*关联规则中的维度dimNum集合key是relationId*/
                Map<Long, List<String>> relationIdMapsourceDimNumbersMap = value.getRelationIdMapsourceDimNumbersMap();
                /*当前关联维度的成员id*/
                Long relationDimMemberId = (Long)data.get(relationDimKey);

                // Rules are tried in map order, and the first one that decides ends the search for
                // this relation column.
                for (Entry<Long, Map<String, Set<Long>>> longMapEntry : relationIdMapSourceIdjoinMapTargetIds.entrySet()) {
                    Long relationId = longMapEntry.getKey();
                    /*规则中的维度成员集合拼接作为key value是relationDimNumber成员id集合*/
                    Map<String, Set<Long>> sourceIdStrMapTargetIds = longMapEntry.getValue();
                    /*当前关联规则中的维度numbers */
                    List<String> sourceDimNumbers = relationIdMapsourceDimNumbersMap.get(relationId);
                    /*拼接当前数据行的筛选集合*/
                    List<String> dataSourceMemberIds = new ArrayList<>(sourceDimNumbers.size());
                    Map<String,Long> dimNumberMapMemberId = new LinkedHashMap<>(16);

                    for (String sourceDimNumber: sourceDimNumbers) {
                        /*维度column key*/
                        String columnKey = dimMapColumnKey.get(sourceDimNumber);
                        String eid = data.get(columnKey).toString();
                        dataSourceMemberIds.add(eid);
                        dimNumberMapMemberId.put(sourceDimNumber, Long.valueOf(eid));
                    }
                    /*当前行数据的 关联维度成员id集合*/
                    String source = String.join("_", dataSourceMemberIds);
                    // The lookup key is the rule's source member ids joined by "_" in rule order,
                    // for example "101_205".
                    Set<Long> targetDimMemberIds = sourceIdStrMapTargetIds.get(source);

                    // One target sets the column. Several targets keep the current member if it is
                    // listed and clear it to null otherwise. An empty set falls through to the
                    // next rule.
                    if (targetDimMemberIds != null) {
                        if (targetDimMemberIds.size() > 1) {
                            if (!targetDimMemberIds.contains(relationDimMemberId)) {
                                data.put(relationDimKey, null);
                            }
                            break;
                        }
                        else if (targetDimMemberIds.size() == 1) {
                            Iterator<Long> iterator1 = targetDimMemberIds.iterator();
                            data.put(relationDimKey, iterator1.next());
                            break;
                        }
                    } else {
                        /*获取当前成员的所有父级成员，并进行排序组合*/
                        List<List<Long>> allArrays = new ArrayList<>(16);
                        // With no exact entry, the ancestor lists from getParents are combined
                        // across the source dimensions, and the targets of every combination that
                        // has an entry are gathered. The same one-or-many rule then applies; if
                        // nothing is found, the next rule is tried.
                        for (Entry<String, Long> stringLongEntry : dimNumberMapMemberId.entrySet()) {
                            Long _viewId = dimViewMap.get(stringLongEntry.getKey());
                            Member member = modelCache.getMember(stringLongEntry.getKey(), _viewId, stringLongEntry.getValue());
                            List<Member> parentOrgList = modelCache.getParents(_viewId, member, true);
                            List<Long> subArrays = new ArrayList<>(16);
                            parentOrgList.forEach(s -> subArrays.add(s.getId()));
                            allArrays.add(subArrays);
                        }

                        /*拿到父级成员的所有组合关系*/
                        List<List<Long>> arrays = new ArrayList<>();
                        ApplyBillPluginUitl.arrangeCombine(allArrays, new ArrayList<>(), 0, arrays);

                        /*一级级追溯规则中的父级关联*/
                        Set<Long> targetDimMemberIds2 = new HashSet<>(16);
                        if (!arrays.isEmpty()) {
                            for (List<Long> array : arrays) {
                                String source2 = String.join("_", array.stream().map(s -> String.valueOf(s)).collect(Collectors.toList()));
                                Set<Long> targetDimMemberIdss = sourceIdStrMapTargetIds.get(source2);
                                if (targetDimMemberIdss== null || targetDimMemberIdss.isEmpty()) {
                                    continue;
                                }
                                targetDimMemberIds2.addAll(targetDimMemberIdss);
                            }

                        }

                        if(targetDimMemberIds2.size() == 1){
                            Iterator<Long> iterator2 = targetDimMemberIds2.iterator();
                            data.put(relationDimKey, iterator2.next());
                            break;
                        } else if (targetDimMemberIds2.size() > 1) {
                            if (!targetDimMemberIds2.contains(relationDimMemberId)) {
                                data.put(relationDimKey, null);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the OLAP values of hidden and read-only data columns for the imported rows and writes
     * them into both the grid and importDatas.
     */
    private void replaceDataByOlap(EntryTemplateConfig templateConfig, Map<Integer, Map<String, Object>> importDatas, Long tempId) {

        if(importDatas.size() == 0){
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());

        Map<String, Set<String>> dimMembers = new HashMap<>(16);
        Map<String, String> rowDimKeys = new HashMap<>(16);

        Map<String, String> hidDimMembers = BgApplyBillUtils.getInstance().getHideDimMembersFromTempConfig(modelCacheHelper, templateConfig);
        // Each hidden dimension contributes its single member to the query.
        hidDimMembers.forEach((key,value) -> {Set set = dimMembers.put(key, Collections.singleton(value));});

        Map<String, Map<String, String>> colDimMemberMap = new HashMap<>(16);
        Map<String, BaseColumn> columnMap = new HashMap<>(16);
        collectColDims(templateConfig, modelCacheHelper, colDimMemberMap, dimMembers, columnMap, rowDimKeys,tempId);
        // Without hidden or read-only data columns there is nothing to read.
        if(colDimMemberMap.size() == 0){
            return;
        }

        Map<Integer, Map<String, String>> rowDimMemberMap = new HashMap<>(16);
        for (Entry<Integer, Map<String, Object>> importDataEntry : importDatas.entrySet()) {
            Integer rowIndex = importDataEntry.getKey();
            Map<String, String> rowMemberInfo = new HashMap<>(16);

            Map<String, Object> importData = importDataEntry.getValue();
            boolean hasNull = false;
            for (Entry<String, String> stringStringEntry : rowDimKeys.entrySet()) {
                String key = stringStringEntry.getKey();
                String value = stringStringEntry.getValue();
                Object memberIdObj = importData.get(key);
                // A row missing any row dimension value is skipped. A member id that can't be
                // resolved throws instead.
                if(memberIdObj ==null){
                    hasNull = true;
                    break;
                }
                Long memberId = ConvertUtils.toLong(memberIdObj);
                Member member = modelCacheHelper.getMember(value, dimViewMap.get(value), memberId);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("获取维度[%1]的成员[%2]失败，请检查。", "", "", value, memberId));
                }
                rowMemberInfo.put(value, member.getNumber());
                Set<String> members = dimMembers.computeIfAbsent(value, (k) -> new HashSet<>(16));
                members.add(member.getNumber());
            }

            if(hasNull){
                continue;
            }
            rowDimMemberMap.put(rowIndex, rowMemberInfo);

        }

        String[] dimensionNums = modelCacheHelper.getDimensionNums(templateConfig.getDatasetId());

        // The reciprocal of the template unit; a unit value of 10000 gives 0.0001, which
        // changeValByUnit applies to currency columns.
        BigDecimal unitData = BigDecimal.ONE.divide(getUnitData(templateConfig.getUnit()));

        // A single query covers all rows, asking for every collected member of each dimension.
        Map<MembersKey, Object> olapDatas = BgApplyBillUtils.getInstance().queryOlapData(modelCacheHelper,
            getModelId(), templateConfig.getDatasetId(), dimMembers, true, templateConfig.getTemplateID());
        for (Entry<Integer, Map<String, String>> rowDimMemberEntry : rowDimMemberMap.entrySet()) {
            Integer rowIndex = rowDimMemberEntry.getKey();
            Map<String, Object> importData = importDatas.get(rowIndex);
            Map<String, String> memberMap = rowDimMemberEntry.getValue();
            memberMap.putAll(hidDimMembers);
            for (Entry<String, Map<String, String>> colDimMemberEntry : colDimMemberMap.entrySet()) {
                String colKey = colDimMemberEntry.getKey();
                BaseColumn column = columnMap.get(colKey);
                // The key merges the row members, the hidden members and the column's own members.
                // The column members are added last, so they win on a shared dimension.
                Map<String, String> tmp = new HashMap<>(memberMap);
                tmp.putAll(colDimMemberEntry.getValue());
                MembersKey membersKey = BgApplyBillUtils.getInstance().getMembersKey(tmp, dimensionNums);
                Object data = olapDatas.get(membersKey);
                //设置olap数据列值
                data = setDefaultData(data, column);
                if(templateConfig.getCurrencyColumnKeys().contains(colKey)){
                    data = changeValByUnit(data, unitData);
                    //数值格式处理
                    data = checkNumSize((BigDecimal) data, column.getTitle());
                }
                getModel().setValue(colKey, data, rowIndex);
                // Written back into importData, so updateCalculateDataByValueMap works with the
                // OLAP values.
                importData.put(colKey, data);
            }
        }
    }

    private void collectColDims(EntryTemplateConfig templateConfig, IModelCacheHelper modelCacheHelper,
                                Map<String, Map<String, String>> colDimMemberMap, Map<String, Set<String>> dimMembers,
                                Map<String, BaseColumn> columnMap, Map<String, String> rowDimKeys, Long tempId) {

        // Only columns configured HIDE or READONLY for the apply form take part. With none, the
        // method returns and leaves all the maps empty.
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colTypes = ApplyTemplateColCfgService.getInstance()
                .queryColCfgMapByTemplateId(tempId, FormTypeEnum.APPLY);

        List<ColCfgPropEnum> types = Arrays.asList(ColCfgPropEnum.HIDE, ColCfgPropEnum.READONLY);
        List<String> configCols = CentralAppBillService.getInstance().getConfigCols(colTypes, types);
        if (configCols.size() == 0){
            return ;
        }

        Map<String, Long> viewIds = modelCacheHelper.getViewsByDataSet(templateConfig.getDatasetId());
        List<BaseColumn> entryColumns = templateConfig.getEntryColumns();

        for (BaseColumn entryColumn : entryColumns) {
            /*过滤维度信息*/
            if (ColumnEnum.Measure == entryColumn.getType() || ColumnEnum.DimensionData == entryColumn.getType()){
                // Measure and dimension data columns outside that configuration are ignored. A
                // configured column adds its mapped members to the query and records its own
                // member map; if none of its dimensions resolves, it throws with the column title.
                if (!configCols.contains(entryColumn.getKey())){
                    continue;
                }
                Map<String, String> colMemberMap = new HashMap<>(16);
                /*列的维度*/
                List<DataMapDimension> dataMapDimensions = new ArrayList<>(16);
                if (entryColumn instanceof MeasureColumn) {
                    dataMapDimensions = ((MeasureColumn)entryColumn).getDataMapDimensions();
                } else if (entryColumn instanceof DimensionDataColumn) {
                    dataMapDimensions = ((DimensionDataColumn)entryColumn).getDataMapDimensions();
                }

                for (DataMapDimension dataMapDimension : dataMapDimensions) {
                    Dimension dimension = modelCacheHelper.getDimension(dataMapDimension.getDimensionId());
                    if (dimension != null) {
                        Set<String> members = dimMembers.computeIfAbsent(dimension.getNumber(), (j) -> new HashSet<>(16));
                        Member member = dimension.getMember(viewIds.get(dimension.getNumber()), dataMapDimension.getDimensionRememberId());
                        members.add(member.getNumber());
                        colMemberMap.put(dimension.getNumber(), member.getNumber());
                    }
                }
                if(colMemberMap.size() == 0){
                    throw new KDBizException(ResManager.loadResFormat("获取[%1]列维度成员失败，请检查。","","", entryColumn.getTitle()));
                }
                colDimMemberMap.put(entryColumn.getKey(), colMemberMap);
                columnMap.put(entryColumn.getKey(), entryColumn);

            } else if (ColumnEnum.Dimension == entryColumn.getType() || ColumnEnum.RelationDimension == entryColumn.getType()
                || ColumnEnum.RowDimension == entryColumn.getType()) {
                // Dimension, relation and row dimension columns register key to dimension number;
                // replaceDataByOlap reads these from each imported row.
                String dimNumber = BgApplyBillUtils.getInstance().getDimOrRelateDimNumber(entryColumn, modelCacheHelper);
                rowDimKeys.put(entryColumn.getKey(), dimNumber);
            }

        }
    }

    @Override
    protected void saveQuoteInfo(BillSaveEventArgs eventArgs) {

        // The bill's old quotes are deleted first, so members no longer used stop being
        // referenced. The new list goes to MemberQuoteService through DispatchServiceHelper only
        // when it isn't empty.
        Long billId = getBillId();
        BgApplyBillUtils.getInstance().deleteDimQuote(Collections.singleton(billId));

        List<MemberQuoteDao> quoteList = selectMemberQList(null);
        if(quoteList.size() > 0){
            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save",
                new Object[] { quoteList });
        }
    }


    @Override
    protected void afterUnSumbit() {
        super.afterUnSumbit();
        // The data-init button becomes visible again after unsubmit.
        getView().setVisible(true, "btn_datainit");
    }

    @Override
    protected BaseShowParameter getStatsShowParameter() {
        // The statistics form receives the scheme, the organisation and the bill model serialized
        // as JSON.
        BaseShowParameter baseShowParameter = BgApplyBillHelper.getInstance().getBgApplyTypeBillFormShow(getModelId(), getBillNumber(), ApplyBillType.APPLYSTATISTICS);
        baseShowParameter.setCustomParam("schemeId", getSchemeId());
        baseShowParameter.setCustomParam("orgId", getBgOrgId());
        baseShowParameter.setCustomParam("billInfos", SerializationUtils.toJsonString(ApplyTemplateUtils.instanceApplyBillModel(getModel().getDataEntity())));
        return baseShowParameter;
    }

    /**
     * 不控制分组排序导入
     *
     * @param templateConfig
     * @return
     */
    @Override
    protected boolean setOrderAndFilter(EntryTemplateConfig templateConfig) {
        // Always true, whatever the template config.
        return true;
    }

    @Override
    protected String checkOpenStatsForm() {
        // null means the statistics form may open. A bill without a number gets a message asking
        // to save it first.
        String reuslt = null;
        String billNum = getBillNumber();
        if (StringUtils.isEmpty(billNum)){
            reuslt =  ResManager.loadKDString("请保存单据。", "BgApplyBillPluginNew_5", "epm-eb-formplugin", new Object[0]);
        }
        return reuslt;
    }

    @Override
    protected void batchSetItemVisable(boolean visable, BillFieldStatus status) {
        super.batchSetItemVisable(visable, status);
        // The same six button groups are shown or hidden together.
        if(visable){
            status.addShowKeys(ApplyBillConstant.btns_saveentity);
            status.addShowKeys(ApplyBillConstant.btns_newentry);
            status.addShowKeys(ApplyBillConstant.btns_deleteentry);
            status.addShowKeys(ApplyBillConstant.btns_biznewentry);
            status.addShowKeys(ApplyBillConstant.btns_bizdeleteentry);
            status.addShowKeys(ApplyBillConstant.btns_import);
        }else{
            status.addHideKeys(ApplyBillConstant.btns_saveentity);
            status.addHideKeys(ApplyBillConstant.btns_newentry);
            status.addHideKeys(ApplyBillConstant.btns_deleteentry);
            status.addHideKeys(ApplyBillConstant.btns_biznewentry);
            status.addHideKeys(ApplyBillConstant.btns_bizdeleteentry);
            status.addHideKeys(ApplyBillConstant.btns_import);
        }
    }


    /**
     * 基本检查后校验业务计划必录项
     * @param verifyResult
     */
    private void checkBizMustInput(BillVerifyResult verifyResult) {
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfig = entryInfoFromFormParam.getEntryTemplateConfig();
        BizEntryCacheData bizEntryCacheData = getBizEntryCacheData();
        Map<String, Map<String, SimpleDynamicObject>> bizEntryCache = bizEntryCacheData.getBizEntryCache();
        for(Entry<String, EntryTemplateConfig> templateConfigEntry : entryTemplateConfig.entrySet()){
            String entityKey = templateConfigEntry.getKey();
            if(!isMainEntry(entityKey)){
                continue;
            }

            EntryTemplateConfig entryConfig = templateConfigEntry.getValue();
            // A main tab key such as "entryentity1" pairs with "bizentryentity1". Tabs without a
            // partner config are skipped.
            EntryTemplateConfig bizEntryConfig = entryTemplateConfig.get(entityKey.replace("entryentity", "bizentryentity"));
            if(bizEntryConfig == null){
                continue;
            }
            DynamicObjectCollection entity = getModel().getEntryEntity(entityKey);
            // The cached business plan lines are checked, not the biz grid, which may show only
            // some of them.
            Map<String, SimpleDynamicObject> bizEntryData = bizEntryCache.get(entityKey.replace("entryentity", "bizentryentity"));
            checkBizMustInput(entity, verifyResult, entryConfig, bizEntryConfig,bizEntryData);
        }
    }

    /**
     * 校验业务计划模板数据，校验逻辑
     *  1、对于申报行
     *      a 业务计划明细没有勾选  不管业务计划有多少行都相当于没有数据,因此不用做校验
     *      b 业务计划明细勾选 根据行维度信息从业务计划数据中匹配多行数据进行校验
     * @param entity
     * @param verifyResult
     * @param entryConfig
     * @param bizEntryConfig
     */
    private void checkBizMustInput(DynamicObjectCollection entity, BillVerifyResult verifyResult, EntryTemplateConfig entryConfig, EntryTemplateConfig bizEntryConfig ,Map<String, SimpleDynamicObject> bizEntryData) {

        List<BaseColumn> columnList = bizEntryConfig.getEntryColumns();
        Set<String> dimKeysList = new HashSet<>(entryConfig.getDimKeysList());
        List<BaseColumn> dimCollect = entryConfig.getEntryColumns().stream().filter(ee -> dimKeysList.contains(ee.getKey())).collect(Collectors.toList());
        String combineDimensionKey =  bizEntryConfig.getCombineDimensionKey();
        String bizPlanTabKey = bizEntryConfig.getBizPlanTabKey();
        Map<String, List<String>> bizplanTabKeyFieldsMap = bizEntryConfig.getBizplanTabKeyFieldsMap();

        for(DynamicObject rowObject : entity){
            // seq is used as is in the message, so it is already the 1-based row number.
            int rowIndex = rowObject.getInt("seq");
            //申报行是否勾选业务计划明细
            String busPlanDetailKey = entryConfig.getBusPlanDetailKey();
            boolean busDetail =  rowObject.getBoolean(busPlanDetailKey);
            String dimStr =  joinCombineDimensionIds(dimCollect,rowObject);
            // Rows with the detail unchecked are skipped, since their lines count as no data.
            if(busDetail && bizEntryData != null){
                int row = 0;
                Map<String ,Integer> tabkeyMapRow = new HashMap<>(16);
                for(SimpleDynamicObject entry : bizEntryData.values()){
                    Object combineDimensions = entry.getValue(combineDimensionKey);
                    //获取业务计划标识
                    String bizplankey = entry.getValue(bizPlanTabKey) == null ? "" : entry.getValue(bizPlanTabKey).toString();
                    if(combineDimensions !=null && isMatchEntry(combineDimensions.toString(), dimStr)){
                        row ++;
                        Integer tabrow = tabkeyMapRow.get(bizplankey);
                        if(tabrow == null){
                            tabkeyMapRow.put(bizplankey,1);
                        }else{
                           tabkeyMapRow.put(bizplankey, tabrow + 1);
                        }
                        for (BaseColumn column : columnList) {
                            //非空的标识，需要根据业务标识key去获取对应的字段
                            if(StringUtils.isNotEmpty(bizplankey)){
                                // A line with a tab key checks only the fields listed for that
                                // tab. A blank tab key checks every column.
                                List<String> bizfields = bizplanTabKeyFieldsMap.get(bizplankey);
                                if(bizfields == null || !bizfields.contains(column.getKey())){
                                    continue;
                                }
                            }
                            if (column.getIsmustinput() && column.isEnable() && column.isBaseVisible() ) {
                                Object val = entry.getValue(column.getKey());
                                // The same emptiness rule as for main rows: null, 0L, "", a zero
                                // BigDecimal or int 0 is missing.
                                if (val == null || (val instanceof Long && val.equals(0L)) || (val instanceof String && StringUtils.isEmpty((String) val))
                                        || (val instanceof BigDecimal && ((BigDecimal) val).doubleValue() == 0) || (val instanceof Integer && (int) val == 0)) {
                                    String errMessage = ResManager.loadResFormat("模板“%1”中第%2行的预算关联信息第%3行存在“%4”必录项未填。",
                                            "BgApplyBillPluginNew_7", "epm-eb-formplugin", entryConfig.getName(), rowIndex,tabkeyMapRow.get(bizplankey) !=null ? tabkeyMapRow.get(bizplankey) : row, column.getTitle());
                                    verifyResult.addResutInfo(errMessage);
                                }
                            }
                        }

                    }
                }
            }
        }
        if (verifyResult.getResultInfo().size() > 0) {
            verifyResult.setSuccess(false);
            verifyResult.setCancel(true);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Member display handling is set up after the base initialisation.
        dealMemberShowTypeChange();
    }

    /**
     * Recomputes, for one row, the columns listed in the page cache under "updateColumnKeyMap"
     * when "monitorColumnKeyList" is present. If either entry is missing, or either config for the
     * tab is absent, nothing happens.
     */
    private void handleMainHcolumn(String entityname,int rowIndex){
        BgApplyENtryInfo entryInfoFromFormParam = getEntryInfoFromFormParam();
        Map<String, EntryTemplateConfig> entryTemplateConfigMap = entryInfoFromFormParam.getEntryTemplateConfig();
        EntryTemplateConfig entityEntryTemplateConfig = entryTemplateConfigMap.get(entityname);
        String bizentityName = "biz"+entityname;
        EntryTemplateConfig bizentityEntryTemplateConfig = entryTemplateConfigMap.get(bizentityName);

        if(entityEntryTemplateConfig == null || bizentityEntryTemplateConfig == null){
            return;
        }

        String monitorColumnKeyListStr = (String)getPageCache().get("monitorColumnKeyList");
        if(monitorColumnKeyListStr!=null){
            List<String> monitorColumnKeyList = (List<String>) SerializationUtils.fromJsonString(monitorColumnKeyListStr, List.class);
            //按缓存的需更新列重新计算
            Map<String, List<String>> updateColumnKeyMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(getPageCache().get("updateColumnKeyMap"), Map.class);
            if(updateColumnKeyMap!=null && updateColumnKeyMap.size()>0) {

                //将所有的map的集合都列出来
                List<String> allvallues =new ArrayList<>(16);
                updateColumnKeyMap.values().stream().forEach(s -> allvallues.addAll(s));
                for (Entry<String, List<String>> map : updateColumnKeyMap.entrySet()) {
                    String key = map.getKey();
                    List<String> updateKeyList = map.getValue();
                    for (String updateKey : updateKeyList) {
                        updateNeedNumberColumn(entityEntryTemplateConfig, updateKey, rowIndex, entityname,entryTemplateConfigMap);
                    }
                }
            }
        }
    }

    /**
     * 更新需要重算的数值列和维度数据列
     * @param entryTemplateConfig
     * @param updateKey
     * @param rowIndex
     * @param enityName
     */
    private void updateNeedNumberColumn(EntryTemplateConfig entryTemplateConfig,String updateKey,int rowIndex,String enityName ,Map<String, EntryTemplateConfig> entryTemplateConfigMap){
        List<BaseColumn> list = entryTemplateConfig.getEntryColumns();
        for (BaseColumn column : list) {
            String key = column.getKey();
            if(key.equals(updateKey)){
                ColumnEnum type = column.getType();
                // Type 7 columns are recomputed through handleNumberColumnUpdate. Type 12 columns
                // are recomputed only when checkBillEntity returns false. Any other type is left
                // alone.
                switch (type.getValue()){
                    case  7: {//数值列
                        handleNumberColumnUpdate(rowIndex, updateKey,  column, enityName, entryTemplateConfigMap,entryTemplateConfig);
                        break;
                    }
                    case 12: {//维度数据列DimensionDataColumn
                        if(!checkBillEntity(enityName,rowIndex)){
                            handleDimonsionDataColumnUpdate(rowIndex, updateKey, column ,enityName, entryTemplateConfigMap,entryTemplateConfig);
                        }
                        break;
                    }
                }
            }
        }
    }

    private void setSubtotalStatus(boolean status){
            // Writes the head field "showsubtotal"; beforeDoOperation invokes save right after.
            getModel().setValue("showsubtotal", status);
    }

    /**
     * For each main tab, builds delete entries from the cached subtotal rows, limited to editable
     * columns, and saves them to that tab's dataset. The subtotal cache is cleared at the end,
     * even when nothing was written.
     */
    private void clearSubtotalOlap() {
        Map<String, EntryTemplateConfig> entryTemplateConfig = getEntryInfoFromFormParam().getEntryTemplateConfig();
        for (Entry<String, EntryTemplateConfig> stringEntryTemplateConfigEntry : entryTemplateConfig.entrySet()) {
            String entityKey = stringEntryTemplateConfigEntry.getKey();
            if (!isMainEntry(entityKey)) {
                continue;
            }
            EntryTemplateConfig templateConfig = stringEntryTemplateConfigEntry.getValue();
            Map<String, Map<String, SimpleDynamicObject>> subtotalCache = getSubtotalEntryCacheData().getBizEntryCache();
            if(subtotalCache == null){
                continue;
            }
            Map<String, SimpleDynamicObject> stringSimpleDynamicObjectMap = subtotalCache.get(entityKey);
            if(stringSimpleDynamicObjectMap == null){
                continue;
            }
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            Collection<SimpleDynamicObject> values = stringSimpleDynamicObjectMap.values();
            List<String> enableEditCols = getEnableEditCols(entityKey);

            List<OlapDataEntry> subtotaltemplateData = BgApplyBillUtils.getDeleteSubtotalOlapByTemplateData(templateConfig, new ArrayList<>(values), modelCacheHelper, enableEditCols);
            if(subtotaltemplateData.size() == 0){
                continue;
            }
            BgApplyBillUtils.getInstance().saveOlapData(subtotaltemplateData, templateConfig.getDatasetId(), getUserId(), modelCacheHelper,templateConfig.getNumber());
        }
        clearSubtotalEntryCacheData();
    }

}
