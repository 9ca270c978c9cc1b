/*
 * Backs an adjustment trial grid where each row is one budget cell, described by a member map and
 * a dimension view map supplied by the opening form. In live mode, refreshList reads each cell's
 * current value from OLAP as the pending amount and overlays any saved adjustment that is still
 * waiting. In record mode, it lists the saved records read-only. Edits to the fix or adjust column
 * are recalculated so that fix equals pending plus adjust. Saving checks locks and input, writes
 * or deletes adjustment details, pushes each row's adjustment delta to OLAP, removes custom
 * members for zeroed rows and then reloads the grid. Currency amounts are shown divided by ten to
 * the power of the unit held in the page cache, and closing a live form unlocks its cells.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.decompose.service.CusMemberServiceHelper;
import kd.epm.eb.business.decompose.service.DataDecomposeService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.BasedataEnum;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeDetail;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeQueryVO;
import kd.epm.eb.common.decompose.entity.AdjustDecomposeRecord;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.AdjustDecomposeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.tree.TemplateUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.ReportAdjustUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 调整试算表单插件
 */
public class DecomposeAdjustFormPlugin extends AbstractFormPlugin implements ApproveBillEditSupport {

    private static final Log LOG = LogFactory.getLog(DecomposeAdjustFormPlugin.class);

    /**
     * Form id that visitNewPage opens, with isRecord set, to show saved records for the selected
     * rows.
     */
    private static final String FORM_ID = "eb_adjust_trial";
    private static final String ENTRY_ID = "entryentity";
    /**
     * Lazily read from the "selectedDimensions" custom parameter; each map takes a dimension key
     * to a member number, and in live mode each map becomes one grid row in list order.
     */
    private List<Map<String, String>> selectedDimensions = null;
    /**
     * Parallel to selectedDimensions and indexed the same way; each map takes a dimension number
     * to a view id string, as looked up in itemsDynamicBindData.
     */
    private List<Map<String, String>> dimViewMaps = null;
    private static final String MEMBERJSON = "memberjson";
    private static final String VIEWJSON = "viewjson";
    private static final String DIMENSION_ID = "dimension";
    /**
     * Callback id handled in confirmCallBack.
     */
    private static final String NOSAVE_WARN = "adjust_nosave_warn";
    /**
     * Pattern used only for parsing in transBigDecimalForStr, so grouped input such as "1,234.5"
     * is accepted.
     */
    private static final String DECIMAL_FORMAT_STR = "#,###";
    private static final String BTN_REFRESH = "btn_refresh";
    /**
     * Holds "rows" and "cols", the dimension keys shown as grid columns; row dimensions take the
     * first entry_dim slots and column dimensions follow them.
     */
    Map<String, List<String>> rowAndCol = null;
    /**
     * Read in checkInput before a tip is shown; checkInput sets it back to false after every
     * failed check.
     */
    private boolean isAlreadTip = false;
    /**
     * Approval node id, resolved once by getNode.
     */
    private String node;
    /**
     * Resolves the current node from the "approveBillId" custom parameter on first use and caches
     * it for the life of this plugin instance.
     */
    public String getNode() {
        if (node == null) {
            Long approveBillId = (Long) this.getView().getFormShowParameter().getCustomParam("approveBillId");
            node = ApproveUtils.getInstance().getCurNodeIdByApproveBill(approveBillId);
        }
        return node;
    }

    /**
     * Reads the custom parameter once and caches it; later changes to the show parameter are not
     * seen.
     */
    public Map<String, List<String>> getRowAndCol() {
        if (this.rowAndCol == null) {
            this.rowAndCol = (Map<String, List<String>>) this.getView().getFormShowParameter().getCustomParam("rowAndCol");
        }
        return rowAndCol;
    }

    /**
     * Cached after the first read, like getRowAndCol; visitNewPage passes a filtered list of these
     * maps to the record view.
     */
    public List<Map<String, String>> getSelectedDimensions() {
        if (this.selectedDimensions == null) {
            this.selectedDimensions = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("selectedDimensions");
        }
        return selectedDimensions;
    }

    /**
     * Cached after the first read; may be null when the opener passed no view maps, which the live
     * branch of refreshList allows for.
     */
    public List<Map<String, String>> getDimViewMaps() {
        if (this.dimViewMaps == null) {
            this.dimViewMaps = (List<Map<String, String>>) this.getView().getFormShowParameter().getCustomParam("dimViewMaps");
        }
        return this.dimViewMaps;
    }

    /**
     * Filled by getIModelCacheHelper; setDimValueToCol and setDimTitleToCol read this field
     * directly, so getIModelCacheHelper must run first, as it does at the start of refreshList.
     */
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * One service instance shared by every plugin instance, used for the OLAP cell query.
     */
    private static DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    /**
     * Creates the model cache for the id in the model_id field, so that field must already hold a
     * value when this is first called.
     */
    @Override
    public IModelCacheHelper getIModelCacheHelper() {
        if (this.modelCacheHelper == null) {
            Long modelId = this.getModelId();
            this.modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * True only when the opener passed a Boolean true, as visitNewPage does; a missing parameter
     * means live editing mode.
     */
    private boolean isRecord(){
        boolean isRecord = false;
        if(this.getView().getFormShowParameter().getCustomParam("isRecord")!=null){
            isRecord = (boolean) this.getView().getFormShowParameter().getCustomParam("isRecord");
        }
        return isRecord;
    }

    /**
     * Sets up the form once its data exists; any failure is logged and shown as a tip rather than
     * thrown, so the form still opens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            IFormView formView = this.getView();
            // Hides every numbered header field and grid column first; itemsDynamicBindData and
            // setDimTitleToCol make visible only the ones in use.
            for (int i = 1; i <= 22; i++){
                formView.setVisible(false, "entry_dim" + i, "dim" + i);
            }
            // Record mode is read-only, so saving and the nested log view are hidden.
            if(isRecord()){
                formView.setVisible(false, "savedatabtn", "logview");
            }
            // Shown again by refreshList only when the records span more than one entity view.
            formView.setVisible(false, "entityview1");
            FormShowParameter formShowParameter = formView.getFormShowParameter();
            this.itemsDynamicBindData(formShowParameter);
            this.refreshList();
            // getUnit returns the unit exponent as a digit string, so parseInt gives the power of
            // ten used for the unit button style.
            AdjustServiceHelper.refreshBtnUnitStyle(Integer.parseInt(this.getUnit()), this.getView(), "btn_dataunit");
        }catch (Exception ex){
            LOG.error(ex);
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Fills the header: base-data fields come from the "modelCollection" map of key to id, and
     * dimension captions and member names come from the first selected row only.
     */
    private void itemsDynamicBindData(FormShowParameter formShowParameter) {
        Control dimensionGrid = this.getControl(DIMENSION_ID);
        Map<String, Long> modelCollection = (Map<String, Long>) formShowParameter.getCustomParam("modelCollection");
        // Returning here also skips the dimension header, so without modelCollection no dim field
        // is shown.
        if(modelCollection == null){
            return;
        }
        Iterator<Map.Entry<String, Long>> modelsIterator = modelCollection.entrySet().iterator();
        while (modelsIterator.hasNext()){
            Map.Entry<String, Long> next = modelsIterator.next();
            String key = next.getKey();
            // The key picks the base-data entity through BasedataEnum, and only id, name and
            // number are loaded for the header value.
            String entityName = BasedataEnum.loadByKey(key).getEntityName();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(next.getValue(), entityName, "id,name,number");
            dimensionGrid.getModel().setValue(key, dynamicObject);
        }

        // get(0) requires at least one selected row and one view map.
        Map<String, String> dimensionMap = this.getSelectedDimensions().get(0);
        Map<String, String> dimViewMap = this.getDimViewMaps().get(0);
        Map<String, List<String>> rowAndCol = this.getRowAndCol();
        List<String> rows = rowAndCol.get("rows");
        List<String> cols = rowAndCol.get("cols");
        Iterator<Map.Entry<String, String>> iterator = dimensionMap.entrySet().iterator();
        // Header slot number; it advances only after a member name has been written into the
        // current slot.
        int i = 1;
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String dimenKey = next.getKey();
            String field = "dim" + i;
            // only dimensions outside the grid's rows and columns are shown in the header
            if (rows == null || cols == null || rows.contains(dimenKey) || cols.contains(dimenKey)) continue;

            this.getView().setVisible(true, field);
            String memberNumber = dimensionMap.get(dimenKey);
            TextEdit textEdit = (TextEdit) this.getView().getControl(field);
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(dimenKey);
            textEdit.setCaption(new LocaleString(dimension.getName()));

            if(memberNumber == null){
                continue;
            }
            // The view id comes from the view map by dimension number; when the member number is
            // not in that view, the dimension's none member is shown instead.
            Long dimViewId = IDUtils.toLong(dimViewMap.get(dimension.getNumber()));
            Member member = dimension.getMember(dimViewId, memberNumber);
            if(member == null){
                member = dimension.getMember(dimViewId, dimension.getNoneNumber());
            }
            dimensionGrid.getModel().setValue(field, member.getName());
            i++;
        }
    }

    /**
     * Writes member names into consecutive entry_dim columns starting at colIndex. For example,
     * rows [Account, Entity] start at 1, filling entry_dim1 and entry_dim2, and cols then start at
     * rows.size() + 1 = 3, matching the captions set by setDimTitleToCol.
     */
    private void setDimValueToCol(Map<String, String> memberMap, List<String> dims,
            IDataModel iDataModel, int rowIndex, int colIndex, Map<String, Long> dimViewMap) {
        for (String dim : dims) {
            String field = "entry_dim" + colIndex;
            Dimension dimension = modelCacheHelper.getDimension(dim);
            String memberNumber = memberMap.get(dim);
            Long dimViewId = dimViewMap.get(dimension.getNumber());
            Member member = dimension.getMember(dimViewId, memberNumber);
            if(member == null){
                member = dimension.getMember(dimViewId, dimension.getNoneNumber());
            }
            iDataModel.setValue(field, member.getName(), rowIndex);
            colIndex++;
        }
    }

    /**
     * Uses the same column numbering as setDimValueToCol, so each column's caption is the name of
     * the dimension whose members fill it.
     */
    private void setDimTitleToCol(List<String> dims, int colIndex) {
        for (String dim : dims) {
            String field = "entry_dim" + colIndex;
            this.getView().setVisible(true, field);
            TextEdit textEdit = (TextEdit) this.getView().getControl(field);
            Dimension dimension = modelCacheHelper.getDimension(dim);
            textEdit.setCaption(new LocaleString(dimension.getName()));
            colIndex ++;
        }
    }

    /**
     * Rebuilds the grid from scratch, in record mode from saved records and in live mode from the
     * selected cells; both saveData and the refresh button come back here.
     */
    private void refreshList(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ID);
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        Dimension metricDimension = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        IDataModel iDataModel = entryGrid.getModel();
        IFormView formView = this.getView();
        Map<String, List<String>> rowAndCol = this.getRowAndCol();
        List<String> rows = rowAndCol.get("rows");
        List<String> cols = rowAndCol.get("cols");

        // cols is used together with rows, so a non-null rows list requires a non-null cols list.
        if(rows != null){
            this.setDimTitleToCol(rows, 1);
            this.setDimTitleToCol(cols, rows.size() + 1);
        }

        // Saved records are looked up within the current model, business model and dataset.
        AdjustDecomposeQueryVO queryVO = new AdjustDecomposeQueryVO();
        AdjustDecomposeRecord adjustDecomposeRecord = new AdjustDecomposeRecord();
        adjustDecomposeRecord.setModelId(this.getModelId());
        adjustDecomposeRecord.setBusinessModelId(this.getBizModelId());
        adjustDecomposeRecord.setDataSetId(this.getDatasetId());
        queryVO.setAdjustDecomposeRecord(adjustDecomposeRecord);
        List<Map<String, String>> selectedDimensions = this.getSelectedDimensions();
        List<Map<String, String>> dimViewMaps = this.getDimViewMaps();

        // Old rows are removed first. The fill then runs between beginInit and endInit and ends
        // with setDataChanged(false), so freshly loaded values are not counted as user edits.
        iDataModel.deleteEntryData(ENTRY_ID);
        iDataModel.beginInit();
        // Record mode shows one row per saved record, and the three value cells of every row are
        // disabled.
        if (isRecord()) {
            DynamicObjectCollection recordList = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO, selectedDimensions);
            if(recordList.isEmpty()){
                return;
            }
            iDataModel.batchCreateNewEntryRow(ENTRY_ID, recordList.size());
            Set<Long> viewIds = new HashSet<>(16);
            boolean hasNumberMetric = false;
            // The adjust column is shown up front and hidden after the loop when no row has a
            // numeric metric.
            formView.setVisible(true, "adjusttrial");
            for (int i = 0; i < recordList.size(); i++) {
                formView.setEnable(false, i, "pendingtrial", "adjusttrial", "fixtrial");
                DynamicObject record = (DynamicObject) recordList.get(i);
                String memberMapStr = record.getString("dimensionjson");
                String viewjsonStr = record.getString("viewjson");
                // dimensionjson and viewjson are parsed into plain HashMaps whose values are used
                // as strings.
                Map<String, String> memberMap = JSON.parseObject(memberMapStr, HashMap.class);
                Map<String, String> viewMap = JSON.parseObject(viewjsonStr, HashMap.class);
                iDataModel.setValue(MEMBERJSON, memberMapStr, i);
                iDataModel.setValue(VIEWJSON, viewjsonStr, i);
                iDataModel.setValue("modifyoperator", record.get("modifyoperator"), i);
                iDataModel.setValue("modifytime", record.get("modifytime"), i);
                iDataModel.setValue("adjustexplain", record.get("adjustexplain"), i);
                String metricDataType = AdjustServiceHelper.getMetricDataType(memberMap, metricDimension);
                iDataModel.setValue("metrictype", metricDataType, i);
                iDataModel.setValue("type", record.getString("type"), i);
                iDataModel.setValue("status", record.get("status"), i);
                // viewIds collects distinct entity view ids; the column appears once a second
                // distinct id is seen. For example, records with views 10, 10 and 20 reveal it at
                // the third row.
                if (viewMap != null && viewMap.get(SysDimensionEnum.Entity.getNumber()) != null) {
                    long entityview = Long.parseLong(viewMap.get(SysDimensionEnum.Entity.getNumber()));
                    viewIds.add(entityview);
                    if(viewIds.size() > 1){
                        formView.setVisible(true, "entityview1");
                    }
                    iDataModel.setValue("entityview1", entityview, i);
                }
                if (rows != null) {
                    Map<String, Long> dimViewMap = AdjustServiceHelper.getDimViewMap(viewMap);
                    this.setDimValueToCol(memberMap, rows, iDataModel, i, 1, dimViewMap);
                    this.setDimValueToCol(memberMap, cols, iDataModel, i, rows.size() + 1, dimViewMap);
                }

                Object pendingTrial = AdjustServiceHelper.getValueFromDetail(record, metricDataType, "pendingtrial");
                Object adjustTrial = AdjustServiceHelper.getValueFromDetail(record, metricDataType, "adjusttrial");
                Object fixTrial = AdjustServiceHelper.getValueFromDetail(record, metricDataType, "fixtrial");

                // Numeric metrics are formatted in the current unit. Other metrics show their raw
                // pending and fix values and leave adjust empty.
                if (AdjustServiceHelper.isNumberMetric(metricDataType)) {
                    iDataModel.setValue("pendingtrial",
                            transBigDecimalToStr((BigDecimal) pendingTrial, getUnit(), metricDataType), i);
                    iDataModel.setValue("adjusttrial",
                            transBigDecimalToStr((BigDecimal) adjustTrial, getUnit(), metricDataType), i);
                    iDataModel.setValue("fixtrial",
                            transBigDecimalToStr((BigDecimal) fixTrial, getUnit(), metricDataType), i);
                    hasNumberMetric = true;
                }else {
                    iDataModel.setValue("pendingtrial", pendingTrial, i);
                    iDataModel.setValue("adjusttrial", null, i);
                    iDataModel.setValue("fixtrial", fixTrial, i);
                }
            }

            if(!hasNumberMetric){
                formView.setVisible(false, "adjusttrial");
            }
        }else {
            // Live mode: saved ADJUST details are looked up for this node, current user, report
            // process and approve bill, then one row is built per selected cell in list order.
            AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
            adjustDecomposeDetail.setNode(this.getNode());
            adjustDecomposeDetail.setModifyOperator(UserUtils.getUserId());
            adjustDecomposeDetail.setReportProcessId((Long)formShowParameter.getCustomParam("reportProcessId"));
            adjustDecomposeDetail.setApproveBillId((Long)formShowParameter.getCustomParam("approveBillId"));
            adjustDecomposeDetail.setType(AdjustDecomposeTypeEnum.ADJUST.getNumber());
            queryVO.setAdjustDecomposeDetail(adjustDecomposeDetail);
            DynamicObjectCollection recordList = AdjustServiceHelper.queryAdjustDecomposeRecordList(queryVO, selectedDimensions);
            // The row count follows selectedDimensions, not the number of saved records, so cells
            // without a saved adjustment still get a row.
            iDataModel.batchCreateNewEntryRow(ENTRY_ID, selectedDimensions.size());
            for (int i = 0; i < selectedDimensions.size(); i++){
                Map<String, String> memberMap = selectedDimensions.get(i);
                // Without view maps each row gets an empty map, which is also written to the
                // viewjson column.
                Map<String, String> dimViewMap = dimViewMaps != null ? dimViewMaps.get(i) : new HashMap<>(16);
                iDataModel.setValue(MEMBERJSON, JSON.toJSONString(memberMap), i);
                iDataModel.setValue(VIEWJSON, JSON.toJSONString(dimViewMap), i);
                String metricDataType = AdjustServiceHelper.getMetricDataType(memberMap, metricDimension);
                iDataModel.setValue("metrictype", metricDataType, i);
                Map<String, Long> dimensionViewMap = AdjustServiceHelper.getDimViewMap(dimViewMap);
                if(rows != null){
                    this.setDimValueToCol(memberMap, rows, iDataModel, i, 1, dimensionViewMap);
                    this.setDimValueToCol(memberMap, cols, iDataModel, i, rows.size()+1, dimensionViewMap);
                }

                // Reads the cell's current OLAP value; pending and fix both start as that value,
                // with adjust empty. When no cell is found, pending and fix stay empty.
                IKDCell ikdCell = dataDecomposeService.queryCell(DecDimensionUtil.getDatasetId(modelCacheHelper, memberMap), memberMap, modelCacheHelper, dimensionViewMap);
                // Stays zero when no cell exists, and is the base for the pending recalculation
                // below.
                BigDecimal pendingtrial = BigDecimal.ZERO;
                if (ikdCell != null) {
                    Object value = ikdCell.getValue().getValue();
                    if (AdjustServiceHelper.isNumberMetric(metricDataType)) {
                        pendingtrial = (BigDecimal) value;

                        iDataModel.setValue("pendingtrial",
                                transBigDecimalToStr(pendingtrial, getUnit(), metricDataType), i);
                        iDataModel.setValue("fixtrial",
                                transBigDecimalToStr(pendingtrial, getUnit(), metricDataType), i);

                    } else {
                        iDataModel.setValue("pendingtrial", value, i);
                        iDataModel.setValue("fixtrial", value, i);
                    }
                }

                // A saved record belongs to this row when its dimensionjson equals the row's
                // member map with custom none members removed, its view map is equal, and its
                // status is WAIT or NOT_NEED_DECOMPOSE.
                for (DynamicObject record : recordList) {
                    Map<String, String> dimensionMap = JSON.parseObject(record.getString("dimensionjson"), HashMap.class);
                    if(AdjustServiceHelper.removeCustomDimNoneMember(memberMap, modelCacheHelper).equals(dimensionMap)){
                        int status = record.getInt("status");
                        Map<String, String> viewMap = JSON.parseObject(record.getString("viewjson"), HashMap.class);
                        if(dimViewMap.equals(viewMap) &&
                                (status == DecomposeStatus.WAIT.getValue() || status == DecomposeStatus.NOT_NEED_DECOMPOSE.getValue())){
                            iDataModel.setValue("detailid",
                                    record.getLong("entryid"), i);
                            Object adjustTrial = AdjustServiceHelper.getValueFromDetail(record,
                                    metricDataType, "adjusttrial");
                            Object fixTrial = AdjustServiceHelper.getValueFromDetail(record,
                                    metricDataType, "fixtrial");

                            // Saving pushes each adjustment into the OLAP cell, so the cell
                            // already contains it: pending = cell − saved adjust and fix = cell.
                            // For example, cell 1,000 with saved adjust 200 gives pending 800,
                            // adjust 200 and fix 1,000.
                            if (AdjustServiceHelper.isNumberMetric(metricDataType)) {
                                iDataModel.setValue("pendingtrial",
                                        transBigDecimalToStr(pendingtrial.subtract((BigDecimal) adjustTrial),
                                                getUnit(), metricDataType),
                                        i);
                                iDataModel.setValue("adjusttrial",
                                        transBigDecimalToStr((BigDecimal) adjustTrial,getUnit(), metricDataType), i);
                                // Kept as an unformatted BigDecimal so saveData can send OLAP only
                                // the change from this stored amount.
                                iDataModel.setValue("oldadjusttrial",
                                        adjustTrial, i);
                                iDataModel.setValue("fixtrial",
                                        transBigDecimalToStr(pendingtrial, getUnit(), metricDataType), i);
                            } else {
                                iDataModel.setValue("adjusttrial",
                                        adjustTrial, i);
                                iDataModel.setValue("fixtrial",
                                        fixTrial, i);
                            }
                            iDataModel.setValue("modifyoperator",
                                    record.get("modifyoperator"), i);
                            iDataModel.setValue("modifytime",
                                    record.get("modifytime"), i);
                            iDataModel.setValue("adjustexplain",
                                    record.get("adjustexplain"), i);
                            iDataModel.setValue("status",
                                    record.get("status"), i);
                        }
                    }
                }
            }
        }
        // Ends initialisation, redraws the grid and clears the changed flag so the loaded rows
        // count as unmodified.
        iDataModel.endInit();
        this.getView().updateView(ENTRY_ID);
        iDataModel.setDataChanged(false);
    }

    /**
     * Listens to the toolbar and to the save and log view items; every click reaches itemClick.
     */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);
        if(this.getView() != null){
            this.addItemClickListeners("toolbarap", "savedatabtn", "logview");
        }
    }

    /**
     * On any failure the save button is re-enabled, because dealItemClick disables it during
     * saving, and the error is rethrown as a business exception carrying its message.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            dealItemClick(evt);
        } catch (Exception e) {
            LOG.error("DecomposeAdjustFormPlugin.itemClick error:", e);
            this.getView().setEnable(Boolean.valueOf(true), "savedatabtn");
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Dispatches toolbar clicks. The unit buttons differ only in their last character, which is
     * the new unit exponent.
     */
    private void dealItemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "savedatabtn":
                // The save button stays disabled while saveData runs, so a second click cannot
                // start another save.
                this.getView().setEnable(Boolean.valueOf(false), "savedatabtn");
                this.saveData();
                this.getView().setEnable(Boolean.valueOf(true), "savedatabtn");
                break;
            case "logview":
                EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The log view needs at least one selected row; without one it shows a tip and
                // opens nothing.
                if(selectRows == null || selectRows.length == 0){
                    tip(ResManager.loadKDString("请选择要查看的数据行。",
                        "DynamicReportProcess_33", "epm-eb-formplugin"));
                    return;
                }
                this.visitNewPage(selectRows);
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit8":
                this.dataUnitChange(itemKey);
                break;
            case BTN_REFRESH:
                this.refreshList();
                break;
            default:break;
        }
    }

    /**
     * Switches the display unit: the last key character becomes the new exponent in the page
     * cache, and each CURRENCY row's three amounts are rescaled from the old unit to the new one.
     */
    private void dataUnitChange(String itemKey) {
        // For example, "btn_unit4" gives "4"; clicking the unit already in use returns early with
        // nothing changed.
        String changeunit = itemKey.substring(itemKey.length() - 1);
        String oldUnit = this.getUnit();
        if(StringUtils.equals(oldUnit, changeunit)){
            return;
        }
        this.getPageCache().put("unit", changeunit);
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ID);
        DynamicObject[] dataEntitys = grid.getEntryData().getDataEntitys();
        for (int i = 0; i < dataEntitys.length; i++){
            DynamicObject dynamicObject = dataEntitys[i];
            String metricDataType = dynamicObject.getString("metrictype");
            // Only currency metrics depend on the unit; other rows keep their displayed values.
            boolean needReCalc = MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType);
            if(needReCalc){
                this.getModel().setValue("pendingtrial",
                        calcDataByUnit(changeunit, oldUnit, this.getBigDecimal(dynamicObject, "pendingtrial", false)),i);
                this.getModel().setValue("adjusttrial",
                        calcDataByUnit(changeunit, oldUnit, this.getBigDecimal(dynamicObject, "adjusttrial", false)),i);
                this.getModel().setValue("fixtrial",
                        calcDataByUnit(changeunit, oldUnit, this.getBigDecimal(dynamicObject, "fixtrial", false)),i);
            }
        }
        AdjustServiceHelper.refreshBtnUnitStyle(Integer.parseInt(changeunit), this.getView(), "btn_dataunit");
    }

    /**
     * Rescales a displayed amount by value × 10^old ÷ 10^new. For example, 12,345 moved from unit
     * 0 to unit 4 gives 1.2345, shown as "1.2345". Dividing by a power of ten always terminates,
     * so the unbounded divide is exact, and formatting with unit "0" avoids a second division.
     */
    private String calcDataByUnit(String newUnit, String oldUnit, BigDecimal bigDecimal) {
        BigDecimal divide = bigDecimal.multiply(BigDecimal.TEN.pow(Integer.parseInt(oldUnit)))
                .divide(BigDecimal.TEN.pow(Integer.parseInt(newUnit)))
                .stripTrailingZeros();
        return transBigDecimalToStr(divide, "0", MetricDataTypeEnum.CURRENCY.getIndex());
    }

    /**
     * Formats an amount for display: currency values are divided by 10^unit, then printed with
     * grouping and two to scale decimals. For example, 1234567 at unit 4 becomes 123.4567, shown
     * as "123.4567", and 1234567.891 at unit 0 is shown as "1,234,567.891".
     */
    public static String transBigDecimalToStr(BigDecimal number, String unit, String metricDataType) {
        // compareTo ignores scale, so 0 and 0.00 both give the plain string "0".
        if(BigDecimal.ZERO.compareTo(number)==0){
            return "0";
        }
        BigDecimal divide = number;
        if(MetricDataTypeEnum.CURRENCY.getIndex().equals(metricDataType)){
            // The divisor is a power of ten, so this division is exact, and the maximum fraction
            // digits below are never fewer than the scale, so nothing is rounded away.
            divide = number.divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
        }
        DecimalFormat format = new DecimalFormat("#,##0.00");
        format.setMinimumFractionDigits(2);
        // The fraction digits follow the value's scale with a floor of two, so 5 prints as "5.00"
        // and 1.2345 keeps all four decimals.
        format.setMaximumFractionDigits(Math.max(divide.scale(), 2));
        return format.format(divide);
    }

    /**
     * Saves every grid row. Each row is lock-checked and validated, then either its adjustment
     * detail is deleted when adjust is zero or a record with one detail is built, and every row
     * also yields an OLAP cell holding its adjustment delta. Records are saved, OLAP is updated,
     * custom members of zeroed rows are deleted, and the grid is reloaded. Synchronized on the
     * plugin instance.
     */
    private synchronized void saveData() {
        Long modelId = this.getModelId();
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ID);
        EntryData entryData = entryGrid.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        List<AdjustDecomposeRecord> adjustDecomposeRecordList = new ArrayList<>(dataEntitys.length);
        List<BGCell> cells = new ArrayList<>(dataEntitys.length);
        Long datasetId = this.getDatasetId();
        List<Map<String, String>> deleteOlds = new ArrayList<>(10);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long reportProcessId = (Long)formShowParameter.getCustomParam("reportProcessId");
        Long approveBillId = (Long)formShowParameter.getCustomParam("approveBillId");
        Map<String, Map<String, Long>> cellViewMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dataEntitys) {
            String memberjsonStr = dynamicObject.getString(MEMBERJSON);
            Map<String, String> memberMap = JSON.parseObject(memberjsonStr, HashMap.class);
            String viewjsonStr = dynamicObject.getString(VIEWJSON);
            Map<String, String> viewMap = JSON.parseObject(viewjsonStr, HashMap.class);
            // checkLock reports through tip, and the first row that fails the lock check stops the
            // whole save.
            boolean checkLock = ReportAdjustUtils.checkLock(modelId, memberMap, this::tip, viewMap);
            if(!checkLock){
                return;
            }
            String metricDataType = dynamicObject.getString("metrictype");
            // For metric type "1", the displayed strings are in the current unit and are
            // multiplied back by 10^unit. For example, "1.5" at unit 4 becomes 15000.
            boolean needRecalc = "1".equals(metricDataType);
            if(!AdjustServiceHelper.isNumber(dynamicObject.getString("adjusttrial"),this.getUnit(), needRecalc)
            || !AdjustServiceHelper.isNumber(dynamicObject.getString("fixtrial"),this.getUnit(), needRecalc)){
                this.tip(ResManager.loadKDString("保存失败，无有效数据，请检查调整项。",
                        "DecomposeAdjustFormPlugin_0", "epm-eb-formplugin"));
                return;
            }

            long detailId = dynamicObject.getLong("detailid");

            BigDecimal adjustTrial = this.getBigDecimal(dynamicObject, "adjusttrial", needRecalc);
            // BigDecimal.equals also compares scale, so this branch takes a zero only when its
            // scale matches BigDecimal.ZERO.
            if(adjustTrial.equals(BigDecimal.ZERO)){
                // A zero adjustment removes the stored detail, and its member map is queued so the
                // custom member can be deleted after the OLAP write.
                AdjustServiceHelper.deleteAdjustDecomposeDetail(detailId);
                deleteOlds.add(memberMap);
            }else {
                AdjustDecomposeRecord record = new AdjustDecomposeRecord();
                record.setModelId(this.getModelId());
                record.setBusinessModelId(this.getBizModelId());
                record.setDataSetId(this.getDatasetId());
                record.setAccountId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Account.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setAuditTrailId(AdjustServiceHelper.getMemberId(SysDimensionEnum.AuditTrail.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setBudgetPeriodId(AdjustServiceHelper.getMemberId(SysDimensionEnum.BudgetPeriod.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setDataTypeId(AdjustServiceHelper.getMemberId(SysDimensionEnum.DataType.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setCurrencyId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Currency.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setEntityId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Entity.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setVersionId(AdjustServiceHelper.getMemberId(SysDimensionEnum.Version.getNumber(), memberMap, modelCacheHelper, viewMap));
                record.setMemberMap(memberMap);

                AdjustDecomposeDetail adjustDecomposeDetail = new AdjustDecomposeDetail();
                // A row loaded with a saved detail id updates that detail instead of creating a
                // new one.
                if(IDUtils.isNotNull(detailId)){
                    adjustDecomposeDetail.setId(detailId);
                }
                adjustDecomposeDetail.setAdjustTrial(adjustTrial);
                adjustDecomposeDetail.setPendingTrial(this.getBigDecimal(dynamicObject, "pendingtrial", needRecalc));
                adjustDecomposeDetail.setFixTrial(this.getBigDecimal(dynamicObject, "fixtrial", needRecalc));
                adjustDecomposeDetail.setType(AdjustDecomposeTypeEnum.ADJUST.getNumber());
                adjustDecomposeDetail.setAdjustExplain(dynamicObject.getString("adjustexplain"));
                adjustDecomposeDetail.setNode(this.getNode());
                // The view map must hold an entity view id; otherwise Long.parseLong throws and
                // itemClick turns the error into a business exception.
                adjustDecomposeDetail.setEntityViewId(Long.parseLong(viewMap.get(SysDimensionEnum.Entity.getNumber())));
                adjustDecomposeDetail.setViewMap(viewMap);
                adjustDecomposeDetail.setReportProcessId(reportProcessId);
                adjustDecomposeDetail.setApproveBillId(approveBillId);
                record.setDetails(Collections.singletonList(adjustDecomposeDetail));
                adjustDecomposeRecordList.add(record);
            }
            // OLAP receives only the change, new adjust minus the adjust loaded at refresh. For
            // example, going from 200 to 350 writes +150, and zeroing a 200 adjustment writes
            // −200.
            BGCell cell = new BGCell(memberMap,
                    adjustTrial.subtract(dynamicObject.getBigDecimal("oldadjusttrial")));
            cells.add(cell);
            // View ids are keyed by the member map's toString, so the deletion loop below can find
            // the views of each zeroed row.
            cellViewMap.put(memberMap.toString(), AdjustServiceHelper.getDimViewMap(viewMap));
        }
        AdjustServiceHelper.saveAdjustDecomposeRecord(adjustDecomposeRecordList);
        boolean deleteOld = false;
        if(CollectionUtils.isNotEmpty(deleteOlds)){
            deleteOld = true;
        }
        // The trace template and the AdjustDecompose save context are set before adjustToOlap so
        // that the OLAP write is recorded under this audit event.
        String templateNumber = TemplateUtils.getTemplateNumberByReportProcessId(reportProcessId);
        OlapTraceServiceHelper.setTraceOpInfo(templateNumber);
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AdjustDecompose));
        DataDecomposeService.getInstance().adjustToOlap(modelId, datasetId, cells, deleteOld, cellViewMap);
        // Custom members are removed only after the OLAP write, using the view map stored for that
        // row during the loop.
        for (Map<String, String> memberMap : deleteOlds) {
            Map<String, Long> dimViewMap = cellViewMap.get(memberMap.toString());
            CusMemberServiceHelper.deleteCosmicMember(modelId, memberMap, dimViewMap);
        }
        // When opened from a parent page, the reject opinion status of the parent's current report
        // is updated for this approve bill.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            IPageCache pageCache = parentView.getPageCache();
            if(pageCache != null){
                ApproveUtils.getInstance().updateRejectOpinionStatus(IDUtils.toLong(pageCache.get("current_report_id")), this.getApproveBillId());
            }
        }
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存成功。", "DynamicReportProcess_7",
                        "epm-eb-formplugin"));
        // The reload brings back new detail ids and oldadjusttrial values, so the next save again
        // sends only the change since this one.
        this.getModel().setDataChanged(false);
        this.refreshList();
    }

    private void tip(String msg){
        this.getView().showTipNotification(msg);
    }

    /**
     * Before a save, every row's adjust and fix text must be a valid number in its unit; the first
     * invalid value cancels the click, and checkInput has already shown the tip. Other items pass
     * straight through.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey;
        try {
            itemKey = evt.getItemKey();
            switch (itemKey) {
                case "savedatabtn":
                    EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ID);
                    DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
                    for (int i = 0; i < dataEntitys.length; i++) {
                        DynamicObject dataEntity = dataEntitys[i];
                        String metricDataType = dataEntity.getString("metrictype");
                        boolean needRecalc = "1".equals(metricDataType);
                        if(!checkInput(dataEntity.getString("adjusttrial"), needRecalc)){
                            evt.setCancel(true);
                            return;
                        }
                        if(!checkInput(dataEntity.getString("fixtrial"), needRecalc)){
                            evt.setCancel(true);
                            return;
                        }
                    }
                    super.beforeItemClick(evt);
                    return;
                default:break;
            }
            super.beforeItemClick(evt);
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Returns whether the text is a valid number for the current unit; on failure the tip says
     * either that there are too many decimals after converting to base currency or that the
     * general format was broken.
     */
    private boolean checkInput(String dataEntityString, boolean needRecalc) {
        boolean isNumber = AdjustServiceHelper.isNumber(dataEntityString, getUnit(), needRecalc);
        if(!isNumber){
            if(!isAlreadTip){
                if(AdjustServiceHelper.checkDecimalLen(dataEntityString,this.getUnit(), needRecalc) > AdjustServiceHelper.DECIMAL_LEN){
                    this.tip(ResManager.loadResFormat("转换为元后小数位不超过6位：%1",
                            "DecomposeAdjustFormPlugin_2", "epm-eb-formplugin", dataEntityString));
                }else {
                    this.tip(ResManager.loadResFormat(
                            "当前输入有误：%1，换算成元后，请输入整数不超过13位且小数精度不超过6位的数值。",
                            "DecomposeAdjustFormPlugin_1", "epm-eb-formplugin", dataEntityString));
                }
            }
            // Reset after every failure, so the check above lets a tip be shown for each invalid
            // value.
            isAlreadTip = false;
            return false;
        }
        return true;
    }

    /**
     * Keeps fix = pending + adjust for the edited rows. For example, with pending 800, entering
     * fix 1,000 sets adjust to 200, and entering adjust −50 sets fix to 750. All arithmetic uses
     * the displayed values, in the current unit.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            String field = e.getProperty().getName();
            // Edits to any other field, including pending, are ignored.
            if(!"fixtrial".equals(field) && !"adjusttrial".equals(field)){
                return;
            }
            this.getModel().setDataChanged(true);
            ChangeData[] changeSet = e.getChangeSet();
            this.getModelId();
            // First pass: invalid input stops the handler, as does a new value numerically equal
            // to the old one. Otherwise the page cache records "ADJUST_SAVE_STATUS" as false.
            for (ChangeData changeData : changeSet){
                int rowIndex = changeData.getRowIndex();
                DynamicObject dataEntity = this.getModel().getEntryRowEntity(ENTRY_ID, rowIndex);
                String metricDataType = dataEntity.getString("metrictype");
                boolean needRecalc = "1".equals(metricDataType);
                Object dataNewValue = changeData.getNewValue();
                if(dataNewValue != null){
                    String newValueStr = dataNewValue.toString();
                    if(!checkInput(newValueStr, needRecalc)){
                        return;
                    }
                    Object dataOldValue = changeData.getOldValue();
                    if(dataOldValue != null){
                        String oldValueStr = dataOldValue.toString();
                        if(AdjustServiceHelper.isNumber(oldValueStr, this.getUnit(), needRecalc)){
                            // Both strings are compared as parsed numbers, so a changed format
                            // alone, such as "1,000" for "1000", counts as unchanged.
                            BigDecimal newValue = transBigDecimalForStr(newValueStr, false);
                            BigDecimal oldValue = transBigDecimalForStr(oldValueStr, false);
                            if(newValue.equals(oldValue)){
                                return;
                            }
                            if(newValue != null && !newValue.equals(oldValue)){
                                // Marks the page as holding unsaved adjustments.
                                getPageCache().put("ADJUST_SAVE_STATUS", Boolean.FALSE.toString());
                            }
                        }
                    }
                }
            }

            // Second pass: recomputes the partner column of the edited field and reformats all
            // three values.
            for (ChangeData changeData : changeSet) {
                int index = changeData.getRowIndex();
                DynamicObject dataEntity = changeData.getDataEntity();

                BigDecimal pendingTrial = getBigDecimal(dataEntity, "pendingtrial", false);
                BigDecimal fixTrial = getBigDecimal(dataEntity, "fixtrial", false);
                BigDecimal adjustTrial = getBigDecimal(dataEntity, "adjusttrial", false);
                // The setValue calls below fire this handler again; by then fix − pending equals
                // adjust, so the re-entry changes nothing and the recursion ends.
                int compareTo = fixTrial.subtract(pendingTrial).compareTo(adjustTrial);
                if(compareTo != 0){
                    switch (field){
                        case "fixtrial":
                            adjustTrial = fixTrial.subtract(pendingTrial);
                            this.getModel().setValue("adjusttrial",
                                    transBigDecimalToStr(adjustTrial, "0", null), index);
                            this.getModel().setValue("fixtrial",
                                    transBigDecimalToStr(fixTrial, "0", null), index);
                            break;
                        case "adjusttrial":
                            fixTrial = pendingTrial.add(adjustTrial);
                            this.getModel().setValue("fixtrial",
                                    transBigDecimalToStr(fixTrial, "0", null), index);
                            this.getModel().setValue("adjusttrial",
                                    transBigDecimalToStr(adjustTrial, "0", null), index);
                            break;
                        default:break;
                    }
                    getModel().setValue("pendingtrial",
                            transBigDecimalToStr(pendingTrial, "0", null), index);
                }

            }
        } catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Reads a grid value as a BigDecimal; needMultiply converts it from the display unit back to
     * base units.
     */
    private BigDecimal getBigDecimal(DynamicObject dataEntity, String key, boolean needMultiply) {
        String decimalStr = dataEntity.getString(key);
        BigDecimal bigDecimal = transBigDecimalForStr(decimalStr, needMultiply);
        return bigDecimal;
    }

    /**
     * Parses a possibly grouped number string; a blank string gives zero. DecimalFormat.parse with
     * a ParsePosition returns null on unreadable text instead of throwing, and stops at the first
     * character it cannot use.
     */
    private BigDecimal transBigDecimalForStr(String numberStr, boolean needMultiply){
        if(StringUtils.isBlank(numberStr)){
            return BigDecimal.ZERO;
        }
        DecimalFormat decimalFormat = new DecimalFormat(DECIMAL_FORMAT_STR);
        decimalFormat.setParseBigDecimal(true);
        ParsePosition parsePosition = new ParsePosition(0);
        // Commas are removed, then the value is multiplied by 10^unit and written as plain text
        // before parsing. For example, "1,234.5" at unit 3 becomes "1234500".
        if(needMultiply){
            String tranStr = new BigDecimal(numberStr.replace(",", ""))
                    .multiply(BigDecimal.TEN.pow(Integer.parseInt(this.getUnit()))).stripTrailingZeros()
                    .toPlainString();
            // The plain string has no grouping, so the pattern parses it straight into a
            // BigDecimal.
            return (BigDecimal) decimalFormat.parse(tranStr, parsePosition);
        }
        return (BigDecimal)decimalFormat.parse(numberStr, parsePosition);
    }

    /**
     * The model, business model and dataset ids are read from header fields of this form's data
     * model.
     */
    @Override
    public Long getModelId() {
        return (Long)this.getModel().getValue("model_id");
    }

    private Long getBizModelId() {
        return (Long)this.getModel().getValue("bizmodel_id");
    }

    private Long getDatasetId() {
        return (Long)this.getModel().getValue("dataset_id");
    }

    /**
     * Opens the record view in a new tab for the selected rows. The selectedDimensions and
     * dimViewMaps entries at the selected indexes are passed on, which works because live rows are
     * created in the order of those lists.
     */
    private void visitNewPage(int[] selectRows) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IFormView formView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(StringUtils.join(new String[] {parameter.getFormId(), "_", formView.getPageId()}));
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        List<Map<String, String>> selectedDimensions = this.getSelectedDimensions();
        List<Map<String, String>> dimViewMaps = this.getDimViewMaps();
        List<Map<String, String>> newSelectedDimensions = new ArrayList<>(selectRows.length);
        List<Map<String, String>> newDimViewMaps = new ArrayList<>(selectRows.length);
        // Each selected row index picks the member map and view map that built that row.
        for (int selectRow : selectRows){
            newSelectedDimensions.add(selectedDimensions.get(selectRow));
            newDimViewMaps.add(dimViewMaps.get(selectRow));
        }
        customParams.put("selectedDimensions", newSelectedDimensions);
        customParams.put("dimViewMaps", newDimViewMaps);
        parameter.setCustomParams(customParams);
        parameter.setCustomParam("showtype", ShowType.NewWindow.getValue());
        parameter.setCustomParam("unit",this.getUnit());
        // Together with the VIEW status below, this makes refreshList on the opened form load
        // saved records read-only.
        parameter.setCustomParam("isRecord", true);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setFormId(FORM_ID);
        parameter.setStatus(OperationStatus.VIEW);
        formView.showForm(parameter);
    }

    /**
     * Returns the display unit exponent: first from the page cache set by the unit buttons, then
     * from the "unit" custom parameter, otherwise "0".
     */
    private String getUnit() {
        String unit = getPageCache().get("unit");
        if (StringUtils.isEmpty(unit)) {
            Object unitObj = this.getCustomFormParam("unit");
            if (unitObj != null && !StringUtils.isEmpty(String.valueOf(unitObj))) {
                unit = String.valueOf(unitObj);
            } else {
                unit = "0";
            }

        }
        return unit;
    }

    /**
     * 关闭页面解锁
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Only live mode works on locked cells; an unlock failure is logged at info level, so
        // closing still goes on.
        if (!isRecord()){
            try {
                // 窗体关闭解锁单元格
                ReportAdjustUtils.unlock(this.getModelId(), this.getSelectedDimensions(), this.getDimViewMaps());
            } catch (Exception ex) {
                LOG.info(ex.getMessage());
            }
        }
        super.beforeClosed(e);
    }

    /**
     * Handles the unsaved-changes prompt.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case NOSAVE_WARN:
                // On Yes, the changed flag is cleared before closing, so the view closes without
                // treating the rows as unsaved.
                boolean flag = messageBoxClosedEvent.getResult().getValue() == MessageBoxResult.Yes.getValue();
                if (flag) {
                    if (this.getPageCache() != null) {
                        this.getModel().setDataChanged(false);
                    }
                    this.getView().close();
                }
                break;
            default:break;
        }
    }
}
