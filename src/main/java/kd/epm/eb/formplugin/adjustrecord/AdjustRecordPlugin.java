/*
 * Runs an adjustment panel that opens beside a parent report view and is driven by that view
 * through CommandParam messages: outgoing ones go through sendMsg and incoming ones arrive in
 * dealMsg. The panel reads its setup from show parameters and the page cache, loads
 * eb_decomposeadjust records for the current report process, turns them into AdjustSaveDto rows
 * and shows them in the main entry grid. The pagemodel value picks one of two modes. Record mode
 * ("02") lists saved adjustments and can expand one row's history into a detail grid for export
 * and attachment download. Remark mode ("01") lets the user type a remark and upload attachments
 * for the focused cell; these are held in a cache keyed by parent page id and process id until the
 * parent sends afterSave. initPageView must run before dimensionEntryRefresh, the central rebuild,
 * because the rebuild reads the model, businessmodel, dataset and reportprocessid fields that
 * initPageView sets.
 */
package kd.epm.eb.formplugin.adjustrecord;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.BindingContext;
import kd.bos.form.ClientActions;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.builder.ListRowStyleBuilder;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.AttachmentEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.AdjustRecordConstants;
import kd.epm.eb.common.decompose.DecomposeStatus;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.enums.MultiLangEnumBridge;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.control.DataSpreadContainer;

public class AdjustRecordPlugin extends AbstractFormPlugin implements SubPage, AdjustRecordConstants , RowClickEventListener ,
        BeforeAttachmentUploadListener, AttachmentOperaClickListener {
    /**
     * ENTRY is the key of the main grid; CACHE_ADJUST_RECORDS is one part of the page-cache keys
     * that hold the compressed record-mode lists.
     */
    private static final String ENTRY = "entryentity";
    private static final String CACHE_SAVE_ADJUST_RECORD = "CACHE_SAVE_ADJUST_RECORD";
    /**
     * A full key is "showAll" + the show-all flag + this constant + "_" + process id, for example
     * "showAllfalseCACHE_ADJUST_RECORDS_42", so each flag state and each process keeps its own
     * list; dealMsg also writes these keys as literal strings, so both spellings must stay in
     * step.
     */
    private static final String CACHE_ADJUST_RECORDS = "CACHE_ADJUST_RECORDS";

    /**
     * This per-instance format groups thousands and keeps 2 decimals, for example 1234.5 becomes
     * "1,234.50".
     */
    private DecimalFormat df = new DecimalFormat(",###,##0.00");

    /**
     * SimpleDateFormat is not thread-safe, so these instances belong to one panel instance and are
     * not shared.
     */
    private DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Used only by fmtData, which formats DATE metrics decoded from OA dates as date-only text
     * such as "2020-01-31" style year-month-day.
     */
    private final DateFormat defaultDateFormate=new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 调整明细、说明导出 Excel 标题
     */
    public final String[] excelTitle = new String[]{
            ResManager.loadKDString("调整前", "AdjustRecordPlugin_5", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整值", "AdjustRecordPlugin_6", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整后", "AdjustRecordPlugin_7", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整说明", "AdjustRecordPlugin_8", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整人", "AdjustRecordPlugin_9", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整附件", "AdjustRecordPlugin_10", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("调整时间", "AdjustRecordPlugin_11", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("详细维度组合", "AdjustRecordPlugin_19", "epm-eb-formplugin", new Object[0]),
            ResManager.loadKDString("状态", "AdjustRecordPlugin_20", "epm-eb-formplugin", new Object[0])
    };

    /**
     * 缓存保存记录
     */
    public static final Map<String, List<AdjustSaveDto>> saveCache = new HashMap<>(16);

    @Override
    public void initialize() {
        super.initialize();
        // These keys are the title-bar buttons, the detail-close button and the export button
        // handled in click; a key left out here never reaches click.
        addClickListeners("btnmin", "btnmax", "btnclose", "btnfloat", "closedetail", "download");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the main grid go to entryRowClick, which highlights the cell in the parent
        // and loads the detail or the remark for that row.
        EntryGrid grid = this.getView().getControl("entryentity");
        if (grid != null) {
            grid.addRowClickListener(this);
        }

        // Hyperlink clicks in the detail grid go to hyperLinkClick, which pushes attachment
        // downloads to the client.
        EntryGrid grid2 = this.getView().getControl("adjdetaiilentry");
        if (grid2 != null) {
            grid2.addHyperClickListener(this);
        }
        // The attachment field is expected to exist on the form; its before-upload hook sets the
        // isUploading page-cache flag, and dealMsg refuses parent messages while that flag is set.
        AttachmentEdit attach = (AttachmentEdit) this.getControl("attachmentfield");
        attach.addBeforeUploadListener(this);
    }

    /**
     * Sort order for the dimension label in adjDimensionStr; a dimension not in this list is given
     * rank 2, so it ties with BudgetPeriod, and Collections.sort is stable, so tied dimensions
     * keep their incoming order.
     */
    private List<String> sortDimension = Arrays.asList(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), "UserDefined"
            , SysDimensionEnum.Version.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.Metric.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.InternalCompany.getNumber());

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // When the panel is reopened after a float toggle, the parent passes a copy of the old
        // page cache, and the panel restores from it; on a first open only the compressed
        // adjustRecordParam is passed.
        if (formShowParameter.getCustomParam("adjustRecordCacheMap") != null) {

            Map<String, String> cacheMap = (Map<String, String>) formShowParameter.getCustomParam("adjustRecordCacheMap");
            for (Map.Entry<String, String> entry : cacheMap.entrySet()) {
                // Only the four named keys and keys containing "ADJUST" are copied; for example
                // "showAllfalseCACHE_ADJUST_RECORDS_42" passes through, while "showFullScreen" is
                // dropped, so the title buttons start from the default state.
                if (!Arrays.asList("adjustRecordParam", "pageDimMember", "metricStyle", "basePageJson").contains(entry.getKey())
                        && !entry.getKey().contains("ADJUST")) {
                    continue;
                }
                this.getPageCache().put(entry.getKey(), entry.getValue());
            }
        } else {
            String compressAdjustRecordParam = (String) formShowParameter.getCustomParam("adjustRecordParam");
            if (compressAdjustRecordParam != null) {
                this.getPageCache().put("adjustRecordParam", compressAdjustRecordParam);
            }
        }
        // The order matters: initPageView fills model, dataset and process fields that pageRefresh
        // and dimensionEntryRefresh read back.
        this.initPageView();
        this.pageRefresh();
    }

    /**
     * 调整面板配置
     */
    private void initPageView() {
        String basePageJson = (String) this.getView().getFormShowParameter().getCustomParam("basePageJson");
        // The cached copy wins over the show parameter, because afterDoOperation writes newer
        // basePageJson values into the cache.
        if (this.getPageCache().get("basePageJson") != null) {
            basePageJson = this.getPageCache().get("basePageJson");
        }
        if (basePageJson == null) {
            throw new KDBizException(ResManager.loadKDString("获取页面配置参数失败，请退出面板重试。", "AdjustRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(basePageJson, HashMap.class);

        Long modelId = IDUtils.toLong(pageJson.get("modelId"));
        Long businessmodel = IDUtils.toLong(pageJson.get("businessModelId"));
        Long dataset = IDUtils.toLong(pageJson.get("dataset"));
        Long processId = IDUtils.toLong(pageJson.get("processId"));
        String pageModel = pageJson.get("pageModel");
        // IDUtils.toLong yields 0 for a missing id, so a missing model, business model or process
        // id, or a missing pageModel, aborts with the retry message; dataset is not part of this
        // check.
        if (modelId == 0 || businessmodel == 0 || processId == 0 || pageModel == null) {
            throw new KDBizException(ResManager.loadKDString("获取页面配置参数失败，请退出面板重试。", "AdjustRecordPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("businessmodel", businessmodel);
        this.getModel().setValue("dataset", dataset);
        this.getModel().setValue("reportprocessid", processId);
        this.getModel().setValue("pagemodel", pageModel);
        // The unit is copied only when present, so an earlier unit on the model is kept otherwise;
        // getUnitData and fmtData read it as a power-of-ten exponent.
        if (pageJson.containsKey("unit")) {
            this.getModel().setValue("unit", pageJson.get("unit"));
        }
        if (pageJson.get("isShowAll") != null) {
            // The value is set between beginInit and endInit so that propertyChanged does not fire
            // for showallrecord, which would message the parent and refresh again; updateView then
            // pushes the value to the client.
            this.getModel().beginInit();
            this.getModel().setValue("showallrecord", "true".equals(pageJson.get("isShowAll")));
            this.getModel().endInit();
            this.getView().updateView("showallrecord");
        } else {
            this.getModel().setValue("showallrecord", false);
        }
    }

    private void pageRefresh() {
        //设置是否显示
        this.resetVisible();

        //刷新调整记录维度成员
        this.dimensionEntryRefresh();
    }

    private void resetVisible() {
        // Every optional area is hidden first, and showPanel then makes only the areas of the
        // current mode visible, so switching mode never leaves the other mode's panels showing.
        this.getView().setVisible(false, "adjdetailhead", "adjdetaiilentry"
                , "adjustremarkpanel", "showallrecord", "attachmentpanel");
        this.setTitleButton();
        this.showPanel();
    }

    private void dimensionEntryRefresh() {
        //模型信息
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //需要调整记录维度
        List<String> adjDimensions = (List<String>) this.getView().getFormShowParameter().getCustomParam("adjDimensions");
        Map<String, String> rowColMaps = new HashMap<>();
        if (this.getView().getFormShowParameter().getCustomParam("rowColMaps") != null) {
            rowColMaps = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("rowColMaps");
        }
        //当前页面成员
        Map<String, String> pagemembers =
                (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("pageDimMember");
        // The page-cache copy is preferred because afterDoOperation and afterCreateNewData keep it
        // current, while the show parameter holds the value from when the panel opened.
        if (this.getPageCache().get("pageDimMember") != null) {
            pagemembers = (Map<String, String>) JSONUtils.parse(this.getPageCache().get("pageDimMember"), HashMap.class);
        }
        //页面维度视图
        Map<String, Long> dimensionViews = (Map<String, Long>) this.getView().getFormShowParameter().getCustomParam("dimensionViews");
        //业务模型
        Long businessModelId = ((DynamicObject) this.getModel().getValue("businessmodel")).getLong("id");
        //数据集
        Long dataset = ((DynamicObject) this.getModel().getValue("dataset")).getLong("id");

        //从缓存中拿出调整记录点击事件集合
        String adjRecordParamStr = CommonShowDetail.unCompressDetail(this.getPageCache().get("adjustRecordParam"));
        // adjustRecordParam describes the cells currently selected in the parent: their member
        // json, positions and values.
        AdjustRecordParam adjustRecordParam = (AdjustRecordParam) JSON.parseObject(adjRecordParamStr, AdjustRecordParam.class);

        //小数点格式
        Map<String, String> metricStyle = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("metricStyle");
        if (this.getPageCache().get("metricStyle") != null) {
            metricStyle = (Map<String, String>) JSONUtils.parse(this.getPageCache().get("metricStyle"), HashMap.class);
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        // If no selected cell has a non-empty member json, as when a template cell is clicked, the
        // remark and attachment inputs are disabled because there is no dimension combination to
        // attach them to.
        if (adjustRecordParam.getDimMembers().stream().noneMatch(k -> StringUtils.isNotEmpty(k))) {
            this.getView().setEnable(false, "adjremarkfield", "attachmentfield");
        } else {
            this.getView().setEnable(true, "adjremarkfield", "attachmentfield");
        }
        Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
        // The filter combines page members, dimension views, the show-all flag and the current
        // process, and records are read newest first by sub-entry modify time.
        QFilter queryFilter = AdjustServiceHelper.getAdjustQfilter(modelCache,
                businessModelId, dataset, Collections.singletonList(pagemembers), dimensionViews, null, isShowAll, this.getProcessId());
        //调整记录
        DynamicObject[] adjustRecordEntitys = BusinessDataServiceHelper.load("eb_decomposeadjust",
                "id,dimensionjson,eb_decomposeadjustsub.pendingtrial,eb_decomposeadjustsub.adjusttrial,eb_decomposeadjustsub.fixtrial,eb_decomposeadjustsub.status,eb_decomposeadjustsub.modifytime,eb_decomposeadjustsub.reportprocess"
                , queryFilter.toArray(), "eb_decomposeadjustsub.modifytime desc");

        // A record is kept when its dimension json is one of the clicked cells' members, or when
        // any of its sub-entries belongs to the current report process; for example, an untouched
        // record for another clicked cell passes on the first test.
        for (DynamicObject dy : adjustRecordEntitys) {
            if (adjustRecordParam.getDimMembers().contains(dy.getString("dimensionjson")) || (
                    dy.get("eb_decomposeadjustsub") != null
                            && !dy.getDynamicObjectCollection("eb_decomposeadjustsub").isEmpty()
                            && dy.getDynamicObjectCollection("eb_decomposeadjustsub").stream().anyMatch(k -> this.getProcessId().equals(k.getLong("reportprocess"))))) {
                dynamicObjectList.add(dy);
            }
        }

        //反显到前台集合
        List<AdjustSaveDto> adjustSaveDtos;
        // In remark mode the rows come from the clicked cells; in record mode they come from saved
        // records or from the cached record list.
        if (PageModel.ADJREMARK.getCode().equals(this.getModel().getValue("pagemodel"))) {
            adjustSaveDtos = this.loadReportDimensionEntry(dynamicObjectList, modelCache);
            // 这里弹出调整说明后调整说明数据要清理
            this.getModel().beginInit();
            DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) this.getModel().getValue("attachmentfield");
            // The uids are collected before the collection is cleared, because removeAttachment
            // needs them to delete the matching bd_attachment rows.
            List<String> uids = dynamicObjects.stream().map(k -> k.getString("fbasedataid.uid"))
                    .collect(Collectors.toList());
            // Clearing runs inside beginInit so that propertyChanged does not re-cache an empty
            // attachment list or an empty remark over the values held for other cells.
            dynamicObjects.clear();
            this.getModel().setValue("attachmentfield", dynamicObjects);
            this.getModel().setValue("adjremarkfield", null);
            this.removeAttachment(uids);
            this.getModel().endInit();
            this.getView().updateView("attachmentfield");
            this.getView().updateView("adjremarkfield");

        } else {
            adjustSaveDtos = this.loadDimensionEntry(dynamicObjectList, modelCache);
        }
        //设置分录数据
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        IDataModel iDataModel = entryGrid.getModel();
        // The grid is rebuilt from scratch in init mode: all rows are deleted and exactly one row
        // is created per dto, so row i always matches dto i.
        iDataModel.beginInit();
        iDataModel.deleteEntryData("entryentity");
        if (!adjustSaveDtos.isEmpty()) {
            iDataModel.batchCreateNewEntryRow("entryentity", adjustSaveDtos.size());
            for (int i = 0; i < adjustSaveDtos.size(); i++) {
                AdjustSaveDto adjustSaveDto = adjustSaveDtos.get(i);
                // The metric member picks the formatting rule in fmtData; rows whose json has no
                // Metric key are formatted with a null member and fall back to the raw text.
                Member metricMember = this.getMetricMember(adjustSaveDto.getAdjdimension(), modelCache);
                iDataModel.setValue("id", adjustSaveDto.getId(), i);
                iDataModel.setValue("celllog", adjustSaveDto.getPosStr(), i);
                List<String> dimensions = adjDimensions;
                // A row uses its own entry in rowColMaps when one exists, and otherwise the first
                // value of the map; for example, with map {A: "[Entity,Account]"} and a row with
                // json B, the row label uses Entity and Account.
                if (!rowColMaps.isEmpty()) {
                    if (rowColMaps.containsKey(adjustSaveDto.getAdjdimension()) && rowColMaps.get(adjustSaveDto.getAdjdimension()) != null) {
                        dimensions = (List<String>) JSONUtils.parse(rowColMaps.get(adjustSaveDto.getAdjdimension()), List.class);
                    } else {
                        String next = rowColMaps.values().iterator().next();
                        dimensions = (List<String>) JSONUtils.parse(next, List.class);
                    }
                }
                // With isHead true the label lists member names only, joined by ";", such as
                // "Org1;Revenue".
                iDataModel.setValue("adjdimension", this.adjDimensionStr(dimensions, adjustSaveDto.getAdjdimension(), modelCache, businessModelId, dimensionViews, true), i);
                iDataModel.setValue("adjdimensionjson", adjustSaveDto.getAdjdimension(), i);
                iDataModel.setValue("status", adjustSaveDto.getStatus(), i);
                // "r" mode divides stored values by 10^unit for display; for example, with unit
                // "4" the stored value 123450000 is shown as 12345.00 unless the metric has its
                // own pattern.
                iDataModel.setValue("data", this.fmtData(adjustSaveDto.getData(), metricMember, metricStyle, "r"), i);
                if (adjustSaveDto.getCreateDate() != null) {
                    iDataModel.setValue("createtime", adjustSaveDto.getCreateDate(), i);
                }
                if (adjustSaveDto.getUpdateDate() != null) {
                    iDataModel.setValue("modifytime", adjustSaveDto.getUpdateDate(), i);
                }
                iDataModel.setValue("adjamount", this.fmtData(adjustSaveDto.getAdjAmount(), metricMember, metricStyle, "r"), i);
                iDataModel.setValue("lateramount", this.fmtData(adjustSaveDto.getLateramount(), metricMember, metricStyle, "r"), i);
            }
        }
        iDataModel.endInit();
        this.getView().updateView("entryentity");

        // Remark mode loads the remark and attachments of row 0 and selects and focuses that row,
        // so that later edits go to a known row; record mode empties the detail grid because no
        // row is expanded yet.
        if (!this.isAdjRecordPage()) {
            this.flushRemarkAndAttachment(0);
            //选中第一行并聚焦单元格
            if (entryGrid.getEntryData().getDataEntitys().length > 0) {
                entryGrid.selectRows(new int[]{0}, 0);
                entryGrid.focusCell(0, "celllog");
            }
        } else {
            this.getModel().deleteEntryData("adjdetaiilentry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //调整值（输入调整值，发送消息，更新后前端后的数值）
        if ("adjamount".equals(e.getProperty().getName())) {
            // Only the first change set entry is handled, which assumes one cell is edited at a
            // time.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject dataEntity = changeData.getDataEntity();
            String celllog = dataEntity.getString("celllog");
            // A row without a cell position cannot be mapped back to the parent sheet, so no
            // message is sent.
            if (celllog == null) {
                return;
            }
            Object newValue = changeData.getNewValue();
            String adjlater = "";
            // The after-value is the before-value plus the entered adjustment; for example, data
            // "1000" plus 234.5 gives "1,234.50" through df. If either value does not parse, the
            // exception is swallowed, lateramount is left unchanged and an empty string is sent.
            try {
                BigDecimal data = (new BigDecimal(dataEntity.getString("data"))).add(new BigDecimal(String.valueOf(newValue)));
                adjlater = df.format(data);
                getModel().setValue("lateramount", adjlater, changeData.getRowIndex());
            } catch (Exception e1) {
            }
            Point point = ExcelUtils.pos2Point(celllog);
            // point.y is sent before point.x, followed by the new after-value, so that the parent
            // writes it back into that cell.
            CommandParam cmd = new CommandParam("eb_adjustrecord", this.getView().getParentView().getFormShowParameter().getFormId(),
                    "adjustRecordChanged", new Object[]{point.y, point.x, adjlater});
            this.sendMsg(this.getView(), cmd);
        }
        //调整说明
        else if ("adjremarkfield".equals(e.getProperty().getName())) {
            //将调整说明暂时缓存起来
            this.cacheSaveRecords((String) this.getModel().getValue("adjremarkfield"));
            CommandParam cmd = new CommandParam("eb_adjustrecord", this.getView().getParentView().getFormShowParameter().getFormId(),
                    "adjustRecordHasChanged", new Object[]{});
            this.sendMsg(this.getView(), cmd);
        }
        //附件
        else if ("attachmentfield".equals(e.getProperty().getName())) {
            // The change event marks the end of an upload, so the flag that blocks parent messages
            // is cleared here.
            getPageCache().remove("isUploading");
            //附件可能删除了，所以要调整出暂存记录缓存。
            DynamicObjectCollection attachments = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // Ids listed under deleteAttachment are removed from the new value before caching, so
            // that those attachments are not copied again by createAttachments.
            if (this.getPageCache().get("deleteAttachment") != null) {
                List<Long> attachs = SerializationUtils.fromJsonString(this.getPageCache().get("deleteAttachment"), List.class);
                if (!attachs.isEmpty()) {
                    attachments.removeIf(k -> attachs.contains(k.getLong("fbasedataid.id")));
                }
            }

            //将附件暂时缓存起来
            this.cacheSaveRecords(attachments);
            this.setInvisible();
            CommandParam cmd = new CommandParam("eb_adjustrecord", this.getView().getParentView().getFormShowParameter().getFormId(),
                    "adjustRecordHasChanged", new Object[]{});
            this.sendMsg(this.getView(), cmd);
        }
        //展示全部记录
        else if ("showallrecord".equals(e.getProperty().getName())) {
            // The toggle only takes effect when AdjustServiceHelper returns a record for this
            // process; otherwise the method returns without informing the parent or refreshing.
            DynamicObject recentRejectRecord = AdjustServiceHelper.recentRejectRecord(this.getProcessId());
            if (recentRejectRecord == null) {
                return;
            }
            Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            // The flag is written into the parent's basePageJson_<processId> entry, so a panel
            // reopened for this process starts with the same show-all state through initPageView.
            String baseJsonKey = "basePageJson_" + this.getProcessId();
            if (pageCache.get(baseJsonKey) != null) {
                Map<String, String> pageJson = (Map<String, String>) JSONUtils.parse(pageCache.get(baseJsonKey), HashMap.class);
                pageJson.put("isShowAll", String.valueOf(isShowAll));
                pageCache.put(baseJsonKey, JSONUtils.toString(pageJson));
            }
            //通知父页面切换全部记录的展示
            CommandParam cmd = new CommandParam("eb_adjustrecord", this.getView().getParentView().getFormShowParameter().getFormId(),
                    "showAdjustRecord", new Object[]{isShowAll});
            this.sendMsg(this.getView(), cmd);
            this.dimensionEntryRefresh();
        }
    }

    /**
     * 从缓存中获取saveDtos
     */
    private List<AdjustSaveDto> getCacheDtos(String cacheKey) {
        // A missing key yields a new empty list; callers edit the returned list and write it back
        // compressed under the same key.
        String cache = this.getPageCache().get(cacheKey);
        List<AdjustSaveDto> adjustSaveDtoList = null;
        if (cache == null) {
            adjustSaveDtoList = new ArrayList<>();
        } else {
            adjustSaveDtoList = JSON.parseObject(CommonShowDetail.unCompressDetail(cache)
                    , new TypeReference<List<AdjustSaveDto>>() {
                    }, new Feature[0]);
        }
        return adjustSaveDtoList;
    }

    /**
     * 将选中行存到ListView的缓存数据中。
     */
    private void cacheSaveRecords(DynamicObjectCollection attachments) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        // With no focused row, row 0 is used when the grid has rows; an empty grid leaves -1, and
        // the user gets a tip instead of an exception.
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0 && entryGrid.getEntryData().getDataEntitys().length > 0) {
            focusRow = 0;
        }
        if (focusRow == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择有效维度成员数据", "AdjustRecordPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, focusRow);
        // The cell position in celllog is the key that matches a grid row to its entry in the save
        // cache.
        String posStr = entryRowEntity.getString("celllog");
        //查找是否有已经修改过的行
        AdjustSaveDto dto = null;
        Boolean isNew = Boolean.FALSE;
        // The list comes from AdjustRecordCacheHelper under parentPageId#processId, so it is
        // shared with the parent view for the same process.
        List<AdjustSaveDto> adjustSaveDtoList = this.getSaveDtoFromCache();
        for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
            if (posStr.equals(adjustSaveDto.getPosStr())) {
                dto = adjustSaveDto;
                break;
            }
        }
        //查找指标类型
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dataType = this.getDataTypeByDimension(entryRowEntity.getString("adjdimensionjson"), modelCache);
        //没有被修改过的新数据
        if (dto == null) {
            isNew = Boolean.TRUE;
            dto = new AdjustSaveDto();
            dto.setUsage(1);
            dto.setPosStr(posStr);
            dto.setAdjdimension(entryRowEntity.getString("adjdimension"));
            dto.setAdjdimensionjson(entryRowEntity.getString("adjdimensionjson"));
            dto.setData(this.getUnitData(entryRowEntity.getString("data"), dataType, "w"));
            dto.setAdjAmount(this.getUnitData(entryRowEntity.getString("adjamount"), dataType, "w"));
            dto.setLateramount(this.getUnitData(entryRowEntity.getString("lateramount"), dataType, "w"));
        }
        // New bd_attachment records are made from the current attachments, so the cached copies do
        // not depend on rows bound to this page's field.
        DynamicObjectCollection attachAttachments = this.createAttachments(attachments);
        dto.setAttachments(attachAttachments);
        if (isNew) {
            adjustSaveDtoList.add(dto);
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(this.getCacheKey(), adjustSaveDtoList);

        // Other cached entries with the same dimension json at other positions get the same
        // attachment collection, so every cell of one combination carries the same files.
        for (AdjustSaveDto sameDto : adjustSaveDtoList) {
            //同一维度组合的其他位置同步附件
            if (dto.getAdjdimensionjson().equals(sameDto.getAdjdimensionjson())
                    && !posStr.equals(sameDto.getPosStr())) {
                sameDto.setAttachments(attachAttachments);
            }
        }
    }

    /**
     * 将选中行存到ListView的缓存数据中。
     */
    private void cacheSaveRecords(String adjRemark) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY);
        // Unlike the attachment overload, this one requires a focused row and throws instead of
        // falling back to row 0.
        int[] focusRow = entryGrid.getEntryState().getFocusRows();
        if (focusRow == null || focusRow.length < 1) {
            throw new KDBizException(ResManager.loadKDString("请选择有效维度成员数据", "AdjustRecordPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, focusRow[0]);
        //防止用户清除表格数据
        if (entryRowEntity == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效维度成员数据", "AdjustRecordPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        String posStr = entryRowEntity.getString("celllog");
        //查找是否有已经修改过的行
        AdjustSaveDto dto = null;
        Boolean isNew = Boolean.FALSE;
        List<AdjustSaveDto> adjustSaveDtoList = this.getSaveDtoFromCache();
        for (AdjustSaveDto adjustSaveDto : adjustSaveDtoList) {
            if (posStr.equals(adjustSaveDto.getPosStr())) {
                dto = adjustSaveDto;
                break;
            }
        }
        //查找指标类型
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String dataType = this.getDataTypeByDimension(entryRowEntity.getString("adjdimensionjson"), modelCache);
        //没有被修改过的新数据
        if (dto == null) {
            isNew = Boolean.TRUE;
            dto = new AdjustSaveDto();
            dto.setUsage(1);
            dto.setPosStr(posStr);
            dto.setAdjdimension(entryRowEntity.getString("adjdimension"));
            dto.setAdjdimensionjson(entryRowEntity.getString("adjdimensionjson"));
            dto.setData(this.getUnitData(entryRowEntity.getString("data"), dataType, "w"));
            dto.setAdjAmount(this.getUnitData(entryRowEntity.getString("adjamount"), dataType, "w"));
            dto.setLateramount(this.getUnitData(entryRowEntity.getString("lateramount"), dataType, "w"));
        }
        dto.setAdjRemark(adjRemark);
        if (isNew) {
            adjustSaveDtoList.add(dto);
        }
        // The remark is copied to other positions that share the dimension json before the list is
        // saved, so those copies are stored as well.
        for (AdjustSaveDto sameDto : adjustSaveDtoList) {
            //同一维度组合的其他位置同步调整说明
            if (dto.getAdjdimensionjson().equals(sameDto.getAdjdimensionjson())
                    && !posStr.equals(sameDto.getPosStr())) {
                sameDto.setAdjRemark(adjRemark);
            }
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(this.getCacheKey(), adjustSaveDtoList);
    }

    private DynamicObjectCollection createAttachments(DynamicObjectCollection dynamicObjects) {
        DynamicObjectCollection attachments = new DynamicObjectCollection();
        List<Map<String, Object>> attas = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String prex = "";
            // Raw bd_attachment objects are read directly, while rows of an attachment field reach
            // the same properties through fbasedataid.
            if (!"bd_attachment".equals(dynamicObject.getDataEntityType().getName())) {
                prex = "fbasedataid.";
            }
            Map<String, Object> atta = new HashMap<>();
            atta.put("size", dynamicObject.getLong(prex + "size"));
            // The uid is "rc-upload-", the current epoch milliseconds, "-" and a random number
            // from 0 to 99, so two copies made in the same millisecond can receive the same uid.
            StringBuilder uid = new StringBuilder("rc-upload-");
            SecureRandom random = new SecureRandom();
            uid.append(new Date().getTime()).append("-").append(random.nextInt(100));
            atta.put("uid", uid.toString());
            atta.put("name", dynamicObject.getString(prex + "name"));
            atta.put("description", dynamicObject.getString(prex + "description"));
            atta.put("filesource", dynamicObject.getInt(prex + "filesource"));
            atta.put("url", dynamicObject.getString(prex + "url"));
            // entityNum and attKey tie the new records to eb_decomposeadjust's attachmentfield,
            // and status "success" marks them as finished uploads.
            atta.put("entityNum", "eb_decomposeadjust");
            atta.put("attKey", "attachmentfield");
            atta.put("status", "success");
            attas.add(atta);
        }
        // Records are saved with an empty first argument and this page's id, and the returned
        // objects are the collection's only content, so each call creates new attachment records.
        List<DynamicObject> objs = AttachmentFieldServiceHelper.saveAttachments("", this.getView().getPageId(), attas);
        objs.forEach(k -> attachments.add(k));
        return attachments;
    }

    private void removeAttachment(List<String> uids) {
        QFBuilder qfBuilder = new QFBuilder(new QFilter("uid", "in", uids));
        // Deletes bd_attachment rows whose uid is in the list; this is used to drop the temporary
        // copies shown in remark mode.
        DeleteServiceHelper.delete("bd_attachment", qfBuilder.toArray());
    }

    /**
     * 加载调整明细
     */
    private List<AdjustSaveDto> loadReportDimensionEntry(List<DynamicObject> adjustRecordEntitys,
                                                         IModelCacheHelper modelCacheHelper) {
        // One dto is built per selected cell position, whether or not a saved record exists for
        // it.
        String adjRecordParamStr = CommonShowDetail.unCompressDetail(this.getPageCache().get("adjustRecordParam"));
        AdjustRecordParam adjustRecordParam = (AdjustRecordParam) JSON.parseObject(adjRecordParamStr, AdjustRecordParam.class);
        List<AdjustSaveDto> adjustSaveDtos = new ArrayList<>(16);
        if (adjustRecordParam == null || adjustRecordParam.getMemberPos().isEmpty()) {
            return adjustSaveDtos;
        }
        List<String> posList = adjustRecordParam.getMemberPos();
        // Records are indexed by dimension json; if two share a json, the merge keeps the one that
        // comes later in the list.
        Map<String, DynamicObject> dynamicObjectMap = adjustRecordEntitys.stream()
                .collect(Collectors.toMap(k -> k.getString("dimensionjson"), v -> v, (o1, o2) -> o2));
        for (int i = 0; i < posList.size(); i++) {
            AdjustSaveDto adjustSaveDto = new AdjustSaveDto();
            // From its use here, p1 is the cell's member json, p2 its position and p3 its current
            // value.
            Tuple<String, String, Object> dataByPos = adjustRecordParam.getDataByIdx(i);
            if (dataByPos.p2 != null) {
                adjustSaveDto.setPosStr(dataByPos.p2);
            }
            //将缓存中数据获取
            List<AdjustSaveDto> saveRecords = this.getSaveDtoFromCache();
            Optional<AdjustSaveDto> saveDtoOptional = saveRecords.stream().filter(k -> k.getPosStr().equals(adjustSaveDto.getPosStr())).findAny();
            // With a saved record, the history fields come from setsubCol, and an unsaved cached
            // after-value overrides the after-value; the adjustment is cached after-value minus
            // stored before-value, for example 1500 - 1200 giving "300.00".
            if (dataByPos.p1 != null && dynamicObjectMap.containsKey(dataByPos.p1)) {
                DynamicObject dynamicObject = dynamicObjectMap.get(dataByPos.p1);

                adjustSaveDto.setAdjdimension(dataByPos.p1);
                adjustSaveDto.setAdjdimensionjson(dataByPos.p1);
                this.setsubCol(adjustSaveDto, dynamicObject, modelCacheHelper);
                adjustSaveDto.setId(dynamicObject.getLong("id"));
                if (saveRecords != null && saveDtoOptional.isPresent()) {
                    AdjustSaveDto saveDto = saveDtoOptional.get();
                    String adjAmount = null;
                    try {
                        adjAmount = df.format(new BigDecimal(String.valueOf(saveDto.getLateramount())).subtract(new BigDecimal(String.valueOf(adjustSaveDto.getData()))));
                    } catch (Exception e) {
                    }
                    adjustSaveDto.setAdjAmount(adjAmount);
                    adjustSaveDto.setLateramount(saveDto.getLateramount());
                }

            } else {
                // With no saved record, the cell's own value becomes the before-value, and a
                // cached entry for the same position replaces both the before- and after-values.
                if (dataByPos.p1 != null) {
                    adjustSaveDto.setAdjdimension(dataByPos.p1);
                    adjustSaveDto.setAdjdimensionjson(dataByPos.p1);
                }
                if (dataByPos.p3 != null) {
                    adjustSaveDto.setData(dataByPos.p3);
                }

                if (saveRecords != null && saveDtoOptional.isPresent()) {
                    AdjustSaveDto saveDto = saveDtoOptional.get();
                    Object lateramount = saveDto.getLateramount();
                    adjustSaveDto.setLateramount(lateramount);
                    String adjAmount = null;
                    try {
                        adjAmount = df.format(new BigDecimal(String.valueOf(lateramount)).subtract(new BigDecimal(String.valueOf(saveDto.getData()))));
                    } catch (Exception e) {
                    }
                    adjustSaveDto.setAdjAmount(adjAmount);
                    adjustSaveDto.setData(saveDto.getData());
                }
            }
            adjustSaveDtos.add(adjustSaveDto);
        }
        // Positions that share a dimension json are collapsed into one row by mergeDto.
        return this.mergeDto(adjustSaveDtos);
    }

    /**
     * 加载调整明细
     */
    private List<AdjustSaveDto> loadDimensionEntry(List<DynamicObject> adjustRecordEntitys,
                                                   IModelCacheHelper modelCacheHelper) {
        Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
        // A non-empty cached list for this flag and process is returned as is, so the database is
        // read again only after the key is removed by switchprocess, afterSave or
        // closeadjustpanel.
        List<AdjustSaveDto> cacheRecords = this.getCacheDtos("showAll" + isShowAll
                + CACHE_ADJUST_RECORDS + "_" + this.getProcessId());
        if (cacheRecords != null && !cacheRecords.isEmpty()) {
            return cacheRecords;
        }
        List<AdjustSaveDto> adjustRecordDtos = new ArrayList<>(adjustRecordEntitys.size());
        if (adjustRecordEntitys.size() > 0) {
            this.getView().getFormShowParameter();
            AdjustRecordParam adjustRecordParam = this.getAdjustRecordParam();
            for (DynamicObject dynamicObject : adjustRecordEntitys) {
                AdjustSaveDto adjustSaveDto = new AdjustSaveDto();
                adjustSaveDto.setUsage(1);
                this.setsubCol(adjustSaveDto, dynamicObject, modelCacheHelper);
                adjustSaveDto.setId(dynamicObject.getLong("id"));
                adjustSaveDto.setAdjdimension(dynamicObject.getString("dimensionjson"));
                adjustSaveDto.setAdjdimensionjson(dynamicObject.getString("dimensionjson"));
                if (adjustRecordParam != null) {
                    // A record whose member is among the selected cells takes that cell's
                    // position, which lets clicks and the parent highlight find the cell.
                    Tuple<String, String, Object> posInfo = adjustRecordParam.getDataByMember(dynamicObject.getString("dimensionjson"));
                    if (posInfo.p2 != null) {
                        adjustSaveDto.setPosStr(posInfo.p2);
                    }
                }
                adjustRecordDtos.add(adjustSaveDto);
            }
            // The list is cached only when records were found, so an empty result is queried again
            // on the next refresh.
            this.getPageCache().put("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId(), CommonShowDetail.compressDetail(adjustRecordDtos));
        }
        return adjustRecordDtos;
    }

    /**
     * 调整明细-调整维度
     *
     * @param adjDimensions 维度顺序集合
     * @param memberMapStr  维度成员
     */
    private String adjDimensionStr(List<String> adjDimensions, String memberMapStr, IModelCacheHelper modelCache,
                                   Long businessModelId, Map<String, Long> dimensionViews, Boolean isHead) {
        // An empty member json gives an empty label rather than a list of none members.
        if (StringUtils.isEmpty(memberMapStr)) {
            return "";
        }

        Map<String, String> memberMap = JSON.parseObject(memberMapStr, HashMap.class);
        List<String> showAdjDimensions = new LinkedList<>();
        // The caller's list is sorted in place by sortDimension rank, so the caller sees the new
        // order afterwards.
        Collections.sort(adjDimensions, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int index1 = sortDimension.indexOf(o1);
                int index2 = sortDimension.indexOf(o2);
                if (index1 == -1) {
                    index1 = 2;
                }
                if (index2 == -1) {
                    index2 = 2;
                }
                return Integer.compare(index1, index2);
            }
        });
        for (String str : adjDimensions) {
            Dimension dimension = modelCache.getDimension(str);

            String memberNumber = null;
            // A dimension missing from the json shows its none member, and a dimension unknown to
            // the model is skipped; for example {"Entity":"E01"} over [Entity, Account] shows E01
            // and the Account none member.
            if (memberMap != null && memberMap.containsKey(str)) {
                memberNumber = memberMap.get(str);
            } else if (dimension == null) {
                continue;
            } else {
                memberNumber = dimension.getNoneNumber();
            }
            Member member = null;
            // A dimension with a configured view is looked up in that view; any other dimension is
            // looked up in any view of the business model.
            if (dimensionViews != null && dimensionViews.containsKey(str)) {
                member = modelCache.getMember(str, dimensionViews.get(str), memberNumber);
            } else {
                member = modelCache.getMemberByAnyView(businessModelId, str, memberNumber);
            }
            if (member != null) {
                // Head labels show only member names, while detail labels prefix each name with
                // its dimension name, such as "Entity-Org1;Account-Revenue".
                if (isHead) {
                    showAdjDimensions.add(member.getName());
                } else {
                    showAdjDimensions.add(dimension.getName() + "-" + member.getName());
                }
            }
        }
        return String.join(";", showAdjDimensions);
    }

    /**
     * 将调整记录中的子分录属性装进AdjustSaveDto
     */
    private void setsubCol(AdjustSaveDto adjustSaveDto, DynamicObject dynamicObject, IModelCacheHelper modelCacheHelper) {
        DynamicObjectCollection entitys = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
        // With no sub-entries no field is set, and the dto keeps empty dates, values and status.
        if (entitys.isEmpty()) {
            return;
        }
        Date createTime = null;
        Date lasterModifyTime = null;
        String dataType = this.getDataTypeByDimension(dynamicObject.getString("dimensionjson"), modelCacheHelper);
        // Only currency and non-monetary metrics are summed; for other types the amount is not
        // set.
        Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
        BigDecimal adjAll = BigDecimal.ZERO;
        Object firstOne = null;
        Object lastOne = null;
        //对脏数据做容错
        for (DynamicObject object : entitys) {
            // Amounts that do not parse are skipped silently, so a bad sub-entry does not stop the
            // whole record from loading.
            try {
                if (isNumberic && object.get("adjusttrial") != null) {
                    adjAll = adjAll.add(new BigDecimal(object.getString("adjusttrial")));
                }
            } catch (Exception ignored) {
            }
            //找出最早的调整记录，获取时间、调整前的值
            Date entryTime = object.getDate("modifytime");
            // The earliest sub-entry supplies the create time and the before-value, and the latest
            // supplies the modify time and the after-value; for example, entries at 9:00 (pending
            // 100) and 10:00 (fix 130) give 100 as before-value and 130 as after-value.
            // Sub-entries without a time are ignored here.
            if (entryTime != null) {
                if (createTime == null || entryTime.before(createTime)) {
                    createTime = entryTime;
                    firstOne = object.getString("pendingtrial");
                }

                if (lasterModifyTime == null || entryTime.after(lasterModifyTime)) {
                    lasterModifyTime = entryTime;
                    lastOne = object.getString("fixtrial");
                }
            }
        }

        if (createTime != null) {
            adjustSaveDto.setCreateDate(dateformat.format(createTime));
        }
        if (lasterModifyTime != null) {
            adjustSaveDto.setUpdateDate(dateformat.format(lasterModifyTime));
        }
        // Status comes from the last sub-entry in collection order, not from the latest modify
        // time.
        DynamicObject lasterRecord = entitys.get(entitys.size() - 1);//取最后一条记录的状态
        adjustSaveDto.setData(firstOne);
        adjustSaveDto.setLateramount(lastOne);
        if (isNumberic) {
            adjustSaveDto.setAdjAmount(adjAll);
        }
        String status = lasterRecord.getString("status");
        // A numeric record with status "0" and a zero total of adjustments is shown with status
        // "2".
        if ("0".equals(status) && isNumberic && BigDecimal.ZERO.compareTo(adjAll) == 0) {
            status = "2";
        }
        adjustSaveDto.setStatus(status);
    }

    private void showPanel() {
        // Record mode shows the show-all toggle and the record title; remark mode shows the remark
        // and attachment panels and the remark title.
        if (this.isAdjRecordPage()) {
            this.getView().setVisible(true, "showallrecord");
            ((Label) this.getView().getControl("pagemodelap")).setText(PageModel.getAdjRecord().loadKDString());
        } else {
            this.getView().setVisible(true, "adjustremarkpanel", "attachmentpanel");
            ((Label) this.getView().getControl("pagemodelap")).setText(PageModel.getAdjRemark().loadKDString());
        }
    }

    private String getCacheKey() {
        // The key is "parentPageId#processId", for example "p123#42", so every panel opened for
        // the same parent page and process shares one save cache.
        return this.getView().getParentView().getPageId() + "#" +
                ((DynamicObject) this.getModel().getValue("reportprocessid")).getLong("id");
    }

    /**
     * Returns the shared unsaved edits; flushRemarkAndAttachment also checks the result for null.
     */
    public List<AdjustSaveDto> getSaveDtoFromCache() {
        String key = this.getCacheKey();
        return AdjustRecordCacheHelper.getAdjustRecordCache(key);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnclose":
                this.doCloseEvent();
                break;
            case "btnmax":
                // btnmax and btnmin both pass the stored flag to doFullScreenEvent, which applies
                // it and stores the opposite, so one handler both expands and restores the panel.
                boolean showFullScreen = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
                this.doFullScreenEvent(showFullScreen);
                break;
            case "btnmin":
                showFullScreen = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
                this.doFullScreenEvent(showFullScreen);
                break;
            case "btnfloat":
                // The parent gets the event, the show parameters, the wanted float state and a
                // copy of the page cache, so the newly opened panel can restore its state in
                // afterCreateNewData.
                String formId = this.getView().getParentView().getFormShowParameter().getFormId();
                //通知父页面切换调整记录面板的浮动状态
                CommandParam cmd = new CommandParam("eb_adjustrecord", formId,
                        "switchFloatingAdjustRecord", new Object[]{evt, this.getView().getFormShowParameter().getCustomParams(),
                        !this.isFloat(), this.getPageCacheMap()});
                this.sendMsg(this.getView(), cmd);
                break;
            case "closedetail":
                this.getView().setVisible(false, "adjdetailhead", "adjdetaiilentry");
                break;
            case "download":
                //下载调整明细及调整附件
                this.downloadCheckedFiles();
                break;
            default:
                break;
        }

    }

    /**
     * 行点选
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Any exception during a row click is swallowed, so a failed lookup leaves the panel as it
        // was without an error shown.
        try {
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            final int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int row = selectRows[0];
            // rowClick returns false only in record mode for a row with no saved id, which happens
            // for cells adjusted but not yet saved.
            if (!rowClick(row)) {
                this.getView().showTipNotification(ResManager.loadKDString("需要保存之后才能查到调整明细", "AdjustRecordPlugin_3", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, row);
            //高亮参照表格
            String celllog = entryRowEntity.getString("celllog");

            if (StringUtils.isNotEmpty(celllog)) {
                // For a merged row such as "B3;B5" only the first position is highlighted in the
                // parent.
                String[] posStrs = celllog.split(";");
                //多单元格时取第一个位置
                String posStr = posStrs[0];
                Point point = ExcelUtils.pos2Point(posStr);
                CommandParam cmd = new CommandParam("eb_adjustrecord", this.getView().getParentView().getFormShowParameter().getFormId(),
                        "adjustRecordClick", new Object[]{point.y, point.x});
                this.sendMsg(this.getView(), cmd);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 行点选切换
     */
    private Boolean rowClick(int row) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, row);
        // Record mode loads the full record and fills the detail grid; remark mode refreshes the
        // remark and attachments instead.
        if (this.isAdjRecordPage()) {
            Long id = entryRowEntity.getLong("id");
            if (IDUtils.isEmptyLong(id)) {
                return false;
            }
            //调整明细展开
            this.getView().setVisible(true, "adjdetailhead", "adjdetaiilentry");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "eb_decomposeadjust");
            //调整过程
            DynamicObjectCollection ebDecomposeadjustsub = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
            //操作明细
            EntryGrid detailentryGrid = (EntryGrid) this.getControl("adjdetaiilentry");
            IDataModel iDataModel = detailentryGrid.getModel();
            // The detail grid is cleared before the size check, so a record with no sub-entries
            // shows an empty grid.
            iDataModel.deleteEntryData("adjdetaiilentry");
            if (ebDecomposeadjustsub.size() > 0) {
                iDataModel.beginInit();
                iDataModel.batchCreateNewEntryRow("adjdetaiilentry", ebDecomposeadjustsub.size());
                // Attachment names of each sub-entry are joined with commas and keyed by sub-entry
                // id.
                Map<Long, String> collectAttachName = ebDecomposeadjustsub.stream()
                        .collect(Collectors.toMap(k -> k.getLong("id"),
                                v -> v.getDynamicObjectCollection("attachmentfield").stream()
                                        .map(l -> l.getString("fbasedataid.name")).collect(Collectors.joining(",")))
                        );
                Map<String, Long> dimensionViews = (Map<String, Long>) this.getView().getFormShowParameter().getCustomParam("dimensionViews");
                Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Long businessModelId = ((DynamicObject) this.getModel().getValue("businessmodel")).getLong("id");
                Long dataSetId = ((DynamicObject) this.getModel().getValue("dataset")).getLong("id");
                // Detail labels use every dimension of the dataset, not only the adjusted ones, so
                // each line shows the full combination.
                List<String> adjDimensions = modelCache.getDimensionList(dataSetId).stream().map(k -> k.getNumber()).collect(Collectors.toList());

                //查找指标类型
                Member metricMember = this.getMetricMember(dynamicObject.getString("dimensionjson"), modelCache);

                //小数点格式
                Map<String, String> metricStyle = (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("metricStyle");
                if (this.getPageCache().get("metricStyle") != null) {
                    metricStyle = (Map<String, String>) JSONUtils.parse(this.getPageCache().get("metricStyle"), HashMap.class);
                }

                //数据排序
                ebDecomposeadjustsub.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return o1.getDate("modifytime").before(o2.getDate("modifytime")) ? -1 : 1;
                    }
                });
                for (int i = 0; i < ebDecomposeadjustsub.size(); i++) {
                    DynamicObject dyn = ebDecomposeadjustsub.get(i);
                    iDataModel.setValue("adjago", this.fmtData(dyn.getString("pendingtrial"), metricMember, metricStyle, "r"), i);
                    iDataModel.setValue("adjvalue", this.fmtData(dyn.getString("adjusttrial"), metricMember, metricStyle, "r"), i);
                    iDataModel.setValue("adjlater", this.fmtData(dyn.getString("fixtrial"), metricMember, metricStyle, "r"), i);
                    iDataModel.setValue("adjremark", dyn.getString("adjustexplain"), i);
                    iDataModel.setValue("entryid", dyn.getLong("id"), i);
                    iDataModel.setValue("detailmember", this.adjDimensionStr(adjDimensions,
                            entryRowEntity.getString("adjdimensionjson"), modelCache,
                            businessModelId, dimensionViews, false), i);
                    if (collectAttachName.containsKey(dyn.getLong("id")) && collectAttachName.get(dyn.getLong("id")) != null) {
                        iDataModel.setValue("adjattachment", collectAttachName.get(dyn.getLong("id")), i);
                    }
                    iDataModel.setValue("operator", dyn.getLong("modifyoperator.id"), i);
                    iDataModel.setValue("adjdate", dyn.get("modifytime"), i);
                    // Every detail line takes the status of the main row, since the status is
                    // stored per record.
                    iDataModel.setValue("decomposestatus", entryRowEntity.getString("status"), i);
                }
                iDataModel.endInit();
                this.getView().updateView("adjdetaiilentry");
            }
        } else {
            this.flushRemarkAndAttachment(row);
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        // The clicked line's entryid selects its record, and attachments are read from the first
        // sub-entry of the loaded record.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("adjdetaiilentry", rowIndex);
        DynamicObject[] adjustDetail = BusinessDataServiceHelper.load("eb_decomposeadjust",
                "eb_decomposeadjustsub.attachmentfield",
                new QFilter[]{new QFilter("eb_decomposeadjustsub.id", "=", entryRowEntity.getLong("entryid"))});
        if (adjustDetail != null && adjustDetail.length > 0) {
            DynamicObject dynamicObject = adjustDetail[0].getDynamicObjectCollection("eb_decomposeadjustsub").get(0);
            DynamicObjectCollection attachments = dynamicObject.getDynamicObjectCollection("attachmentfield");
            for (DynamicObject d : attachments) {
                try {
                    String path = d.getString("fbasedataid.url");
                    if (path != null) {
                        String name = d.getString("fbasedataid.name");
                        // Temporary-file URLs can already be downloaded, so they go to the client
                        // as they are.
                        if (path.contains("/tempfile/download.do?configKey")) {
                            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", path);
                            continue;
                        }
                        //从下载地址中截取文件路径
                        if (path.indexOf("path=") != -1) {
                            String[] urlsplit = path.split("path=");
                            path = urlsplit[1];
                        }
                        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                        FileService fs = FileServiceFactory.getAttachmentFileService();
                        InputStream inputStream = fs.getInputStream(path);
                        // Stored files are copied into the temp file cache with a 120 second
                        // lifetime, and that URL is pushed; an attachment with no URL ends the
                        // loop.
                        String downUrl = cache.saveAsUrl(name, inputStream, 120); //2分钟过期
                        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", downUrl);
                        continue;
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (afterDoOperationEventArgs == null) {
            return;
        }
        //刷新调整面板使用新参数
        if (afterDoOperationEventArgs.getSource() instanceof AbstractOperate) {
            AbstractOperate operation = (AbstractOperate) afterDoOperationEventArgs.getSource();
            // Operations can carry new custom parameters under showparameter.setcustomparam; they
            // are copied into the page cache and the show parameters before any refresh reads
            // them.
            String sp = operation.getOption().getVariableValue("showparameter.setcustomparam", null);
            if (StringUtils.isNotEmpty(sp)) {
                Map<String, Object> paramter = (Map<String, Object>) JSONUtils.parse(sp, HashMap.class);
                if (paramter.get("adjustRecordParam") != null) {
                    String adjustRecordParamStr = (String) paramter.get("adjustRecordParam");
                    this.getPageCache().put("adjustRecordParam", adjustRecordParamStr);
                }
                if (paramter.get("metricStyle") != null) {
                    Map<String, String> metricStyle = (Map<String, String>) paramter.get("metricStyle");
                    this.getView().getFormShowParameter().setCustomParam("metricStyle", metricStyle);
                    this.getPageCache().put("metricStyle", JSONUtils.toString(metricStyle));
                }
                if (paramter.get("basePageJson") != null) {
                    String basePageJsonStr = (String) paramter.get("basePageJson");
                    this.getView().getFormShowParameter().setCustomParam("basePageJson", basePageJsonStr);
                    this.getPageCache().put("basePageJson", basePageJsonStr);
                }
                if (paramter.get("pageDimMember") != null) {
                    Map<String, String> pageDimMemberMap = (Map<String, String>) paramter.get("pageDimMember");
                    this.getPageCache().put("pageDimMember", JSONUtils.toString(pageDimMemberMap));
                }
            }
        }
        // refreshadjusterecord repeats the full open sequence, while switchprocess reloads the
        // configuration for the new process and drops that process's cached list for the current
        // flag, so records are loaded again from the database.
        if ("refreshadjusterecord".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.initPageView();
            this.pageRefresh();
        } else if ("switchprocess".equals(afterDoOperationEventArgs.getOperateKey())) {
            this.initPageView();
            Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
            this.getPageCache().remove("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId());
            this.dimensionEntryRefresh();
        }
    }

    /**
     * 调整明细导出
     */
    private void downloadCheckedFiles() {
        EntryGrid grid = (EntryGrid) this.getControl("adjdetaiilentry");
        final int[] selectRows = grid.getSelectRows();
        // Only selected detail lines are exported, and their sub-entry ids are collected for the
        // attachment archive.
        if (selectRows == null || selectRows.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择下载的数据。", "AdjustRecordPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<String[]> datas = new ArrayList<>(selectRows.length);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("adjdetaiilentry");
        List<Long> checkedEntryId = new ArrayList<>(entryEntity.size());
        for (int row : selectRows) {
            String[] data = new String[this.excelTitle.length];
            int index = 0;
            DynamicObject dynamicObject = entryEntity.get(row);
            data[index++] = dynamicObject.getString("adjago");
            data[index++] = dynamicObject.getString("adjvalue");
            data[index++] = dynamicObject.getString("adjlater");
            data[index++] = dynamicObject.getString("adjremark");
            data[index++] = dynamicObject.getString("operator.name");
            data[index++] = dynamicObject.getString("adjattachment");
            data[index++] = dateformat.format(dynamicObject.getDate("adjdate"));
            data[index++] = dynamicObject.getString("detailmember");
            String decomposestatus = dynamicObject.getString("decomposestatus");
            // The status is stored as text holding an integer and turned into its display text; a
            // non-numeric value would throw here.
            data[index++] = DecomposeStatus.getTextByValue(Integer.parseInt(decomposestatus));
            datas.add(data);
            checkedEntryId.add(dynamicObject.getLong("entryid"));
        }
        // The workbook has one sheet that uses the export title as its name, with excelTitle as
        // the header row.
        String url = ImportAndExportUtil.export(ResManager.loadKDString("调整明细过程", "AdjustRecordPlugin_15", "epm-eb-formplugin", new Object[0]), new ThreeTuple[]{new ThreeTuple<>(ResManager.loadKDString("调整明细过程", "AdjustRecordPlugin_15", "epm-eb-formplugin", new Object[0]), this.excelTitle, datas)});
        if (StringUtils.isNotEmpty(url)) {
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", url);
        }

        //下载附件
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // Every attachment of the selected sub-entries is read in one query, with URL and name
        // aliased for the archive.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_decomposeadjust",
                "eb_decomposeadjustsub.attachmentfield,eb_decomposeadjustsub.attachmentfield.fbasedataid.url as atturl,eb_decomposeadjustsub.attachmentfield.fbasedataid.name as attname",
                new QFilter[]{new QFilter("eb_decomposeadjustsub.id", "in", checkedEntryId)});
        if (query.isEmpty()) {
            return;
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zipOutputStream = new ZipOutputStream(outStream);
        // The archive is offered only when at least one attachment had a URL, so an archive with
        // no files is never sent.
        Boolean isEmptyFile = true;
        try {
            for (DynamicObject attObj : query) {
                String atturl = attObj.getString("atturl");
                if (StringUtils.isEmpty(atturl)) {
                    continue;
                }
                String name = attObj.getString("attname");
                ImportAndExportUtil.zipFileByUrl(zipOutputStream, atturl, name, fs);
                isEmptyFile = false;
            }
        } catch (Exception e) {
            throw new KDBizException("system is error, please call manager." + e.getMessage());
        } finally {
            try {
                // ZipOutputStream.close writes the central directory into the byte buffer, so it
                // must finish before toByteArray; closing a ByteArrayOutputStream has no effect,
                // so the order of the two closes does not matter.
                outStream.close();
                zipOutputStream.close();
            } catch (IOException e) {
            }
        }
        if (!isEmptyFile) {
            //存入临时文件缓存
            InputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The archive is kept in the temp file cache with a lifetime of 10000, and its URL is
            // pushed to the client as a second download.
            String downloadUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(ResManager.loadKDString("调整附件.zip", "AdjustRecordPlugin_13", "epm-eb-formplugin", new Object[0]), inStream, 10000);
            //推送下载
            ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).addAction("download", downloadUrl);
        }

    }

    private void flushRemarkAndAttachment(int index) {
        //选择行后刷新调整说明和附件
        DynamicObject checkedDynamic = this.getModel().getEntryRowEntity(ENTRY, index);
        //防止用户清除表格数据
        if (checkedDynamic == null) {
            return;
        }
        String posStr = checkedDynamic.getString("celllog");
        List<AdjustSaveDto> saveDtoFromCache = this.getSaveDtoFromCache();
        AdjustSaveDto adjustSaveDto = null;
        if (saveDtoFromCache != null && !saveDtoFromCache.isEmpty()) {
            // A cached entry matches on the same position or the same dimension json, and the
            // first match is used, so any cell of one combination shows the same remark and files.
            Optional<AdjustSaveDto> optional = saveDtoFromCache.stream().filter(k -> posStr.equals(k.getPosStr()) || checkedDynamic.getString("adjdimensionjson").equals(k.getAdjdimensionjson())).findFirst();
            if (optional.isPresent()) {
                adjustSaveDto = optional.get();
            }
        }
        Boolean cachedAdjremarkfield = Boolean.FALSE;
        Boolean cachedAttachmentfield = Boolean.FALSE;
        //优先使用缓存数据，缓存中没有的再去加载
        if (adjustSaveDto != null) {
            this.getModel().beginInit();
            if (adjustSaveDto.getAdjRemark() != null) {
                this.getModel().setValue("adjremarkfield", adjustSaveDto.getAdjRemark());
                cachedAdjremarkfield = Boolean.TRUE;
            }
            if (adjustSaveDto.getAttachments() != null) {
                // The cached attachments are copied again with createAttachments, and the field is
                // bound to the new ids.
                DynamicObjectCollection showAttachments = this.createAttachments(adjustSaveDto.getAttachments());
                this.getModel().setValue("attachmentfield", showAttachments.stream().map(k -> k.getLong("id")).collect(Collectors.toList()).toArray());
                cachedAttachmentfield = Boolean.TRUE;
            }
            this.getModel().endInit();
            this.getView().updateView("adjremarkfield");
            this.getView().updateView("attachmentfield");
            this.setInvisible();
        }
        // If the cache lacked a remark or attachments, the saved record fills only the missing
        // part, so unsaved edits are never overwritten by stored values.
        if (!(cachedAdjremarkfield && cachedAttachmentfield)) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY, index);
            // Rows not yet saved have no id and have nothing to load.
            if (entryRowEntity.get("id") == null || entryRowEntity.getLong("id") == 0) {  //防止刚复制数据，选中时id是一个空对象
                return;
            }
            Long reportProcessId = ((DynamicObject) this.getModel().getValue("reportprocessid")).getLong("id");  //本次流程ID
            Long approveBillId = getApproveBillIdByReportProcessId(reportProcessId);  //本次审批单ID
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entryRowEntity.getLong("id"),
                    "eb_decomposeadjust");
            if (dynamicObject == null) {
                return;
            }
            DynamicObjectCollection ebDecomposeadjustsub = dynamicObject.getDynamicObjectCollection("eb_decomposeadjustsub");
            // Only sub-entries written by the current user under the same approval bill and the
            // same report process count, so other users' remarks are not shown for editing.
            for (DynamicObject entryDyn : ebDecomposeadjustsub) {
                if (entryDyn.getLong("modifyoperator.id") == UserUtils.getUserId() &&
                        entryDyn.getLong("approvebill") == (approveBillId) &&
                        entryDyn.getLong("reportprocess") == (reportProcessId)) {
                    this.getModel().beginInit();
                    if (!cachedAdjremarkfield && entryDyn.get("adjustexplain") != null) {
                        this.getModel().setValue("adjremarkfield", entryDyn.getString("adjustexplain"));
                    }
                    if (!cachedAttachmentfield && entryDyn.get("attachmentfield") != null &&
                            !entryDyn.getDynamicObjectCollection("attachmentfield").isEmpty()) {
                        DynamicObjectCollection attachmentfield = this.createAttachments(entryDyn.getDynamicObjectCollection("attachmentfield"));
                        this.getModel().setValue("attachmentfield", attachmentfield.stream().map(k -> k.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]));
                    }
                    this.getModel().endInit();
                    this.getView().updateView("adjremarkfield");
                    this.getView().updateView("attachmentfield");
                    this.setInvisible();
                }
            }
        }
    }

    private Map<String, String> getPageCacheMap() {
        // A plain copy of the page cache, sent to the parent on a float toggle and restored by
        // afterCreateNewData in the new panel.
        Map<String, String> cacheMap = new HashMap<>(10);
        for (Map.Entry<String, String> entry : getPageCache().getAll().entrySet()) {
            cacheMap.put(entry.getKey(), entry.getValue());
        }
        return cacheMap;
    }

    private void doCloseEvent() {
        //关闭调整记录后清理缓存信息
        Set<String> rpts = AdjustRecordHelper.getAdjustRecordProcessIds(this.getView().getParentView());
        AdjustRecordHelper.clearAdjustRecord(this, rpts);
        this.getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (!isFloat()) {
            // A docked panel first restores the parent layout, then hides its container, drops the
            // parent's adjPageModel_<processId> key and pushes these changes to the parent.
            this.doFullScreenEvent(true);
            IFormView parentView = getView().getParentView();
            parentView.setVisible(false, new String[]{"adjustrecordpanel"});
            Long reportProcessId = ((DynamicObject) this.getModel().getValue("reportprocessid")).getLong("id");
            parentView.getPageCache().remove("adjPageModel_" + String.valueOf(reportProcessId));
            this.getView().sendFormAction(parentView);
        } else {
            //浮动状态下，若是点击关闭则返回父页面，否则切换浮动状态
            if (Boolean.parseBoolean(this.getPageCache().get("isClose"))) {
                this.getView().returnDataToParent(false);
            } else {
                this.click(new EventObject(this.getControl("btnfloat")));
            }
        }
    }

    private void doFullScreenEvent(boolean showFullScreen) {
        IFormView parentView = this.getView().getParentView();
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // The area that gives way to the panel depends on the parent form: splitcontainerap for
        // the canvas designer and flexpanelap8 for the four report forms; other parents only get
        // the width change.
        if ("eb_analysiscanvas_design".equals(formId)) {
            parentView.setVisible(showFullScreen, "splitcontainerap");
        } else if ("bgm_rptpreparation".equals(formId) || "eb_executetask".equals(formId)
                || "eb_reportquery_new".equals(formId) || "eb_rptpreparation_nbg".equals(formId)) {
            parentView.setVisible(showFullScreen, "flexpanelap8");
        }


        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey("adjustrecordpanel");
        flex.setGrow(0);
        flex.setShrink(0);
        flex.setDirection("column");
        flex.setWrap(false);
        //如果是全屏，设置宽度为700px,否则为100%
        flex.setWidth(showFullScreen ? new LocaleString("700px") : new LocaleString("100%"));
        parentView.updateControlMetadata("adjustrecordpanel", flex.createControl());
        this.getPageCache().put("showFullScreen", String.valueOf(!showFullScreen));
        // Control changes made on the parent only reach the client after sendFormAction.
        this.getView().sendFormAction(parentView);
        this.setTitleButton();
    }

    private void setTitleButton() {
        boolean isFloat = isFloat();
        boolean isMax = Boolean.parseBoolean(this.getPageCache().get("showFullScreen"));
        // A docked panel at normal size shows btnfloat and btnmax, a maximised one shows btnmin,
        // and a floating one shows none of the three and no btnclose; the mode title is hidden
        // only when the panel floats in record mode.
        this.getView().setVisible(!isFloat && !isMax, "btnfloat");
        this.getView().setVisible(!isFloat && !isMax, "btnmax");
        this.getView().setVisible(!isFloat && isMax, "btnmin");
        //如果是调整记录面板 标题只能是调整记录
        this.getView().setVisible(!isFloat || !isAdjRecordPage(), "pagemodelap");
        this.getView().setVisible(!isFloat, "btnclose");
    }

    private boolean isFloat() {
        return ShowType.Floating == this.getView().getFormShowParameter().getOpenStyle().getShowType();
    }

    private Boolean isAdjRecordPage() {
        return PageModel.ADJRECORD.getCode().equals(this.getModel().getValue("pageModel"));
    }

    public void dealMsg(CommandParam com) {
        //附件在上传中，直接提示不能进行操作
        if (getPageCache().get("isUploading") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("附件上传中，请等待。", "AdjustRecordPlugin_18", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //点击表格--刷新界面
        if ("cellClick".equals(com.getOperation())) {
            //选择多个单元格时，会传回多个表格中的位置信息
            AdjustRecordParam adjustRecordParam = (AdjustRecordParam) com.getParam().get(1);
            // Cached entries that are moved to the top are gathered here; the list stays empty in
            // remark mode.
            List<AdjustSaveDto> moveBefores = new ArrayList<>(adjustRecordParam.size());
            if (!this.isAdjRecordPage()) {
                // In remark mode only the selection is stored, and the refresh below rebuilds rows
                // from it.
                String adjustRecordParamStr = CommonShowDetail.compressDetail(adjustRecordParam);
                this.getView().getFormShowParameter().setCustomParam("adjustRecordParam", adjustRecordParamStr);
                this.getPageCache().put("adjustRecordParam", adjustRecordParamStr);
            } else {
                // Clicks on template cells with no members leave record mode unchanged.
                if (adjustRecordParam.size() < 1 || adjustRecordParam.getDimMembers().stream().noneMatch(k -> StringUtils.isNotEmpty(k))) {  //点表样
                    return;
                }
                //前置已修改的数据
                Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
                List<AdjustSaveDto> cacheDtos = this.getCacheDtos("showAll" + isShowAll
                        + CACHE_ADJUST_RECORDS + "_" + this.getProcessId());
                Iterator<AdjustSaveDto> iterator = cacheDtos.iterator();
                while (iterator.hasNext()) {
                    AdjustSaveDto next = iterator.next();
                    // An entry moves when any of its ";"-separated positions is one of the clicked
                    // positions.
                    if (next.getPosStr() != null && adjustRecordParam.getMemberPos().stream().anyMatch(k ->
                            Arrays.stream(next.getPosStr().split(";")).anyMatch(l -> l != null && l.equals(k)))) {
                        moveBefores.add(next);
                        iterator.remove();
                    }
                }

                Collections.sort(moveBefores, new Comparator<AdjustSaveDto>() {
                    @Override
                    public int compare(AdjustSaveDto o1, AdjustSaveDto o2) {
                        if (o1.getPosStr() != null && o2.getPosStr() != null) {
                            // Positions sort by their letters first and then by the number of
                            // their first position; for example "A10" comes before "B2", and "B2"
                            // before "B10".
                            String row1 = o1.getPosStr().replaceAll("\\d", "");
                            String row2 = o2.getPosStr().replaceAll("\\d", "");

                            // 先按字母部分排序
                            if (!row1.equals(row2)) {
                                return row1.compareTo(row2);
                            } else {
                                // 字母部分相同时比较首个位置的数字部分
                                String s1 = o1.getPosStr();
                                String s2 = o2.getPosStr();
                                s1 = s1.contains(";") ? s1.split(";")[0] : s1;
                                s2 = s2.contains(";") ? s2.split(";")[0] : s2;

                                return Integer.parseInt(s1.replaceAll("[a-zA-Z]",""))
                                        - Integer.parseInt(s2.replaceAll("[a-zA-Z]",""));
                            }
                        }
                        return -1;
                    }
                });

                //将已修改的记录提到最上方
                if (!moveBefores.isEmpty()) {
                    // Matched entries are put in front of the rest, so the rows for the clicked
                    // cells appear first after the refresh.
                    cacheDtos.addAll(0, moveBefores);
                }

                //再覆盖缓存
                this.getPageCache().put("showAll" + isShowAll
                        + CACHE_ADJUST_RECORDS + "_" + this.getProcessId(), CommonShowDetail.compressDetail(cacheDtos));

            }
            this.dimensionEntryRefresh();

            //背景颜色
            if (!moveBefores.isEmpty()) {
                //设置背景颜色
                int[] indexs = new int[moveBefores.size()];
                int i = 0;
                for (AdjustSaveDto moveBefore : moveBefores) {
                    int ii = i++;
                    indexs[ii] = ii;
                }
                this.setBackGroud(ENTRY, indexs);
            }
            // Row 0 is opened so the detail of the first clicked cell is shown without a separate
            // click.
            if (this.getModel().getEntryRowCount(ENTRY) > 0 && !moveBefores.isEmpty()) {
                //没选中行是不能查看最新数据
                this.rowClick(0);
            }
        }
        //覆盖调整记录
        else if ("updateValue".equals(com.getOperation())) {
            //调整后修改时，反显
            //只更新数值
            String posStr = (String) com.getParam().get(0);
            Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getCacheKey());
            List<AdjustSaveDto> cacheDtos = this.getCacheDtos("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId());
            //查找指标类型
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (AdjustSaveDto cacheDto : adjustRecordCache) {
                if (posStr.equals(cacheDto.getPosStr())) {
                    //查找缓存中已有的同位置调整记录
                    AdjustSaveDto dto = null;
                    for (AdjustSaveDto d1 : cacheDtos) {
                        if (cacheDto.getPosStr() != null && cacheDto.getPosStr().equals(d1.getPosStr())) {
                            dto = d1;
                            break;
                        }
                    }
                    // An existing row gets the new after-value, and a numeric one gets after minus
                    // before; for example 1500 - 1200 gives "300.00".
                    if (dto != null) {
                        dto.setLateramount(cacheDto.getLateramount());
                        String dataType = this.getDataTypeByDimension(cacheDto.getAdjdimensionjson(), modelCacheHelper);
                        Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
                        if (isNumberic) {
                            Object adjAmount = "";
                            try {
                                adjAmount = df.format(new BigDecimal(String.valueOf(dto.getLateramount())).subtract(new BigDecimal(String.valueOf(dto.getData()))));

                            } catch (Exception e) {
                            }
                            dto.setAdjAmount(adjAmount);
                        }
                    } else {
                        AdjustSaveDto newDto = new AdjustSaveDto();
                        newDto.setPosStr(cacheDto.getPosStr());
                        newDto.setAdjdimension(cacheDto.getAdjdimensionjson());
                        newDto.setAdjdimensionjson(cacheDto.getAdjdimensionjson());
                        newDto.setData(cacheDto.getData());
                        newDto.setUsage(cacheDto.getUsage());
                        newDto.setLateramount(cacheDto.getLateramount());
                        String dataType = this.getDataTypeByDimension(newDto.getAdjdimensionjson(), modelCacheHelper);
                        Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
                        //向缓存中添加本次操作表样的调整记录
                        Object adjAmount = "";
                        if (isNumberic) {
                            try {
                                // For a new row an empty before-value counts as zero, so the whole
                                // after-value becomes the adjustment.
                                adjAmount = df.format(new BigDecimal(String.valueOf(newDto.getLateramount())).subtract(newDto.getData() != null && !"".equals(newDto.getData()) ? new BigDecimal(String.valueOf(newDto.getData())) : BigDecimal.ZERO));

                            } catch (Exception e) {
                            }
                            newDto.setAdjAmount(adjAmount);
                        }
                        // The new row is put first so the cell just edited shows at the top.
                        cacheDtos.add(0, newDto);
                    }
                }
            }
            this.getPageCache().put("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId(), CommonShowDetail.compressDetail(cacheDtos));
            this.dimensionEntryRefresh();
        }
        //修改调整维度
        else if ("changeMember".equals(com.getOperation())) {
            // Each map holds a posStr and a memberJson; an entry in the save cache is handled only
            // when both match one map.
            List<Map<String, Object>> updateMembers = (List<Map<String, Object>>) com.getParam().get(0);
            Boolean isShowAll = (Boolean) this.getModel().getValue("showallrecord");
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getCacheKey());
            List<AdjustSaveDto> cacheDtos = this.getCacheDtos("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId());
            //查找指标类型
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<AdjustSaveDto> adjustSaveDtos = new ArrayList<>();
            for (AdjustSaveDto cacheDto : adjustRecordCache) {
                if (updateMembers.stream().anyMatch(k -> cacheDto.getPosStr().equals(k.get("posStr")) &&
                        cacheDto.getAdjdimensionjson().equals(k.get("memberJson")))) {
                    //查找缓存中已有的同位置同维度调整记录，并清除其表样位置
                    AdjustSaveDto dto = null;
                    // The search stops at the first record-mode entry at the same position; its
                    // position is cleared only when the dimension json also matches, so the old
                    // cell no longer claims it.
                    for (AdjustSaveDto d1 : cacheDtos) {
                        if (cacheDto.getPosStr().equals(d1.getPosStr())) {
                            if (cacheDto.getAdjdimensionjson().equals(d1.getAdjdimensionjson())) {
                                dto = d1;
                                dto.setPosStr("");
                            }
                            break;
                        }
                    }
                    if (dto != null) {
                        dto.setLateramount(cacheDto.getLateramount());
                        String dataType = this.getDataTypeByDimension(cacheDto.getAdjdimensionjson(), modelCacheHelper);
                        Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
                        if (isNumberic) {
                            Object adjAmount = "";
                            try {
                                adjAmount = df.format(new BigDecimal(String.valueOf(dto.getLateramount())).subtract(new BigDecimal(String.valueOf(dto.getData()))));

                            } catch (Exception e) {
                            }
                            dto.setAdjAmount(adjAmount);
                        }
                    } else {
                        AdjustSaveDto newDto = new AdjustSaveDto();
                        newDto.setPosStr(cacheDto.getPosStr());
                        newDto.setAdjdimension(cacheDto.getAdjdimensionjson());
                        newDto.setAdjdimensionjson(cacheDto.getAdjdimensionjson());
                        newDto.setData(cacheDto.getData());
                        newDto.setUsage(cacheDto.getUsage());
                        newDto.setLateramount(cacheDto.getLateramount());
                        String dataType = this.getDataTypeByDimension(newDto.getAdjdimensionjson(), modelCacheHelper);
                        Boolean isNumberic = MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType);
                        //非表样调整数据，将表样位置清除
                        if (cacheDto.getUsage() == 3) {
                            newDto.setPosStr("");
                        }
                        //向缓存中添加本次操作表样的调整记录
                        Object adjAmount = "";
                        if (isNumberic) {
                            try {
                                adjAmount = df.format(new BigDecimal(String.valueOf(newDto.getLateramount())).subtract(newDto.getData() != null && !"".equals(newDto.getData()) ? new BigDecimal(String.valueOf(newDto.getData())) : BigDecimal.ZERO));
                            } catch (Exception e) {
                            }
                            newDto.setAdjAmount(adjAmount);
                        }
                        // Adding at index 0 leaves the new rows in reverse order of the save cache
                        // before they are placed ahead of the cached rows.
                        adjustSaveDtos.add(0, newDto);
                    }
                }
            }
            if (!adjustSaveDtos.isEmpty()) {
                cacheDtos.addAll(0, adjustSaveDtos);
            }
            this.getPageCache().put("showAll" + isShowAll
                    + CACHE_ADJUST_RECORDS + "_" + this.getProcessId(), CommonShowDetail.compressDetail(cacheDtos));
            this.dimensionEntryRefresh();
        }
        //清空所有调整记录
        else if ("afterSave".equals(com.getOperation())) {
            // 需要保存下临时附件，先取出来
            List<Long> attachmentIds = new ArrayList<>(16);
            List<AdjustSaveDto> adjustRecordCache = AdjustRecordCacheHelper.getAdjustRecordCache(this.getCacheKey());
            // Attachments still in temporary storage are collected before the cache is cleared,
            // because their ids are lost afterwards.
            for (AdjustSaveDto adjustSaveDto : adjustRecordCache) {
                if (adjustSaveDto.getAttachments() != null) {
                    for (DynamicObject attachment : adjustSaveDto.getAttachments()) {
                        attachmentIds.add(attachment.getLong("id"));
                    }
                }
            }
            if (!attachmentIds.isEmpty()) {
                this.saveTempAttachments(attachmentIds);
            }
            // After a save both the shared edits and the two record-mode lists for this process
            // are dropped, so the refresh reads saved data.
            AdjustRecordCacheHelper.clearCache(this.getCacheKey());
            this.getPageCache().put("showAlltrueCACHE_ADJUST_RECORDS_" + this.getProcessId(), null);
            this.getPageCache().put("showAllfalseCACHE_ADJUST_RECORDS_" + this.getProcessId(), null);
            //通过接口拿回传过来的参数，重新刷新点击事件，反显数据
            AdjustRecordParam adjustRecordParam = (AdjustRecordParam) com.getParam().get(0);
            // The parent sends the selection to apply after the save, so rows show the saved state
            // of the same cells.
            if (adjustRecordParam != null) {
                String adjustRecordParamStr = CommonShowDetail.compressDetail(adjustRecordParam);
                this.getView().getFormShowParameter().setCustomParam("adjustRecordParam", adjustRecordParamStr);
                this.getPageCache().put("adjustRecordParam", adjustRecordParamStr);
            }
            this.dimensionEntryRefresh();

        } else if ("changeUnit".equals(com.getOperation())) {
            //更改当前调整面板显示单位
            String unit = (String) com.getParam().get(0);
            // The unit is the power of ten used by getUnitData and fmtData, so a refresh reformats
            // every amount.
            if (StringUtils.isNotEmpty(unit)) {
                this.getModel().setValue("unit", unit);
                this.dimensionEntryRefresh();
            }
        } else if ("closeadjustpanel".equals(com.getOperation())) {
            //关闭调整记录面板
            if (this.getModel() == null) {
                return;
            }
            this.getPageCache().remove("showAlltrueCACHE_ADJUST_RECORDS_" + this.getProcessId());
            this.getPageCache().remove("showAllfalseCACHE_ADJUST_RECORDS_" + this.getProcessId());
            this.doCloseEvent();
        }
    }


    public Long getApproveBillIdByReportProcessId(Long reportProcessId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("eb_reportprocess", "approvebill",
                new QFilter[]{new QFilter("id", "=", reportProcessId)});
        // 0 is returned when the process or its approval bill is missing, and that value is then
        // compared with sub-entry approval bills.
        if (dy != null) {
            DynamicObject approvebill = dy.getDynamicObject("approvebill");
            if (approvebill != null) {
                return approvebill.getLong("id");
            }
        }
        return 0L;
    }


    /**
     * 将临时附件转存到文件服务
     */
    private void saveTempAttachments(List<Long> ids) {
        // Loads the attachment rows with the fields needed to move a file out of temporary
        // storage.
        QFBuilder qfBuilder = QFBuilder.newQFilter().add("id", "in", ids);
        String selectFields = "id,name,tempfile,url,pageid,size,type,description,createtime";
        DynamicObject[] att = BusinessDataServiceHelper.load("bd_attachment", selectFields, qfBuilder.toArray());
        long compressPicSize = AttachmentServiceHelper.getCompressPicSize();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (int i = 0; i < att.length; i++) {
            String tempUrl = (String) att[i].get("url");
            String name = String.valueOf(att[i].get("name"));
            Object AttPk = att[i].getPkValue();
            // Only temporary URLs are moved; the record then points to the stored path, is marked
            // with tempfile 1, and its page id is cleared so it is no longer tied to this page.
            if (tempUrl.contains("tempfile/download.do?configKey")) {
                String path = AttachmentFieldServiceHelper.saveTempToFileService(tempUrl, AttPk, name);
                att[i].set("url", path);
                att[i].set("tempfile", 1);
                att[i].set("pageid", "");
                // The extension is the text after the last dot, or the whole name when there is no
                // dot, and is matched against the picture list by substring search.
                String extName = name == null ? "" : name.substring(name.lastIndexOf('.') + 1);
                // A picture bigger than the compression threshold in KB has its size read again
                // from the stored file; for example, a threshold of 500 applies above 512000
                // bytes.
                if ("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,dcx,pic,tif,wmf".contains(extName.toLowerCase()) && compressPicSize != 0 && Long.parseLong(att[i].get("size").toString()) > compressPicSize * 1024) {
                    att[i].set("size", fileService.getFileSize(path));
                }
            }
        }

        // 保存附件信息
        SaveServiceHelper.save(att);

    }

    private void setInvisible() {
        AttachmentEdit attachmentfield = (AttachmentEdit) this.getControl("attachmentfield");
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        BindingContext bindingContext = new BindingContext(dataEntity);
        List<Map<String, Object>> attachmentDataList = (List<Map<String, Object>>) attachmentfield.getBindingValue(bindingContext);

        for (Map<String, Object> attachmentMap : attachmentDataList) {
            // Every attachment of the field is given the visibility value "1101", which is pushed
            // to the client as the field's "v" property.
            attachmentMap.put("visible", "1101");
        }
        clientViewProxy.setFieldProperty("attachmentfield", "v", attachmentDataList);
    }

    private Long getProcessId() {
        // An unset or empty process id stops the operation with a message to reopen the panel.
        if (this.getModel().getValue("reportprocessid") == null) {
            throw new KDBizException(ResManager.loadKDString("获取报表实例信息失败，请退出后面板后重新进入。",
                    "AdjustRecordPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        Long processId = ((DynamicObject) this.getModel().getValue("reportprocessid")).getLong("id");
        if (IDUtils.isEmptyLong(processId)) {
            throw new KDBizException(ResManager.loadKDString("获取报表实例信息失败，请退出后面板后重新进入。",
                    "AdjustRecordPlugin_14", "epm-eb-formplugin", new Object[0]));
        }
        return processId;
    }


    /**
     * 返回数据单位，
     *
     * @param data 金额
     * @param type r 数据库转换界面 w 界面转换数据库
     */
    private String getUnitData(Object data, String dataType, String type) {

        // An empty value becomes null, so the cached dto has no value instead of a zero.
        if (data == null || "".equals(data)) {
            return null;
        }
        try {
            if (MetricDataTypeEnum.RATE.getIndex().equals(dataType)) {
                BigDecimal bigDecimal;
                if (data instanceof BigDecimal) {
                    bigDecimal = (BigDecimal) data;
                } else {
                    String s = data.toString();
                    // A value already written as a percentage is returned unchanged, so converting
                    // twice does not multiply it by 100 again.
                    if (s.contains("%")) {
                        return s;
                    }
                    bigDecimal = new BigDecimal(data.toString());
                }
                // The rate is multiplied by 100 before it is rounded to 2 decimals. For example,
                // 0.1234 shows as "12.34%".
                bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);

                return bigDecimal + "%";
            } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)) {
                String showData = "";
                try {
                    String unit = (String) this.getModel().getValue("unit");
                    String ndata = "";
                    // Grouping commas are removed first, so "12,345" parses as 12345.
                    ndata = String.valueOf(data).replaceAll(",", "");
                    BigDecimal rt;
                    if ("r".equals(type)) {
                        // With unit "4", "r" divides 123450000 by 10000 to give "12345.00" and "w"
                        // multiplies 12345 to give "123450000.00"; a power of ten always divides
                        // exactly, so divide needs no rounding mode.
                        rt = new BigDecimal(ndata).divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
                    } else {
                        rt = new BigDecimal(ndata).multiply(BigDecimal.TEN.pow(Integer.parseInt(unit)));
                    }
                    return rt.setScale(2, RoundingMode.HALF_UP).toString();
                } catch (Exception e) {
                    // A value or unit that does not parse is returned as its string form.
                    showData = String.valueOf(data);
                }
                return showData;
            } else {
                return String.valueOf(data);
            }
        } catch (Exception e) {
            return String.valueOf(data);
        }
    }

    /**
     * 获取指标维度的数据类型
     */
    private String getDataTypeByDimension(String dimensionStr, IModelCacheHelper modelCacheHelper) {
        if (StringUtils.isEmpty(dimensionStr)) {
            return null;
        }
        // Only the Metric entry of the json matters; the member is looked up with view id 0.
        JSONObject json = JSONObject.parseObject(dimensionStr);
        String metricMember = json.getString("Metric");

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricMember);
        return member.getDatatype();
    }

    /**
     * 获取指标维度成员
     */
    private Member getMetricMember(String dimensionStr, IModelCacheHelper modelCacheHelper) {
        if (StringUtils.isEmpty(dimensionStr)) {
            return null;
        }
        JSONObject json = JSONObject.parseObject(dimensionStr);
        String metricMember = json.getString("Metric");

        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L, metricMember);
        return member;
    }

    /**
     * 返回数据单位，
     *
     * @param data 金额
     * @param type r 数据库转换界面 w 界面转换数据库
     */
    private String fmtData(Object data, Member metricMember, Map<String, String> metricStyle, String type) {

        // Unlike getUnitData, an empty value formats as "" for the grid.
        if (data == null || "".equals(data)) {
            return "";
        }
        try {
            if (MetricDataTypeEnum.RATE.getIndex().equals(metricMember.getDatatype())) {
                BigDecimal bigDecimal;
                if (data instanceof BigDecimal) {
                    bigDecimal = (BigDecimal) data;
                } else {
                    bigDecimal = new BigDecimal(data.toString());
                }
                // A metric pattern from metricStyle is applied to the raw rate without the ×100
                // step, so the pattern itself must include any percent handling.
                if (metricStyle != null && StringUtils.isNotEmpty(metricStyle.get(metricMember.getNumber()))) {
                    return new DecimalFormat(metricStyle.get(metricMember.getNumber())).format(bigDecimal);
                }
                bigDecimal = bigDecimal.multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP);
                return bigDecimal + "%";
            } else if (MetricDataTypeEnum.CURRENCY.getIndex().equals(metricMember.getDatatype()) || MetricDataTypeEnum.NONMONETARY.getIndex().equals(metricMember.getDatatype())) {
                String showData = "";
                try {
                    String unit = (String) this.getModel().getValue("unit");
                    String ndata = "";
                    ndata = String.valueOf(data).replaceAll(",", "");
                    BigDecimal rt;
                    if ("r".equals(type)) {
                        rt = new BigDecimal(ndata).divide(BigDecimal.TEN.pow(Integer.parseInt(unit)));
                    } else {
                        rt = new BigDecimal(ndata).multiply(BigDecimal.TEN.pow(Integer.parseInt(unit)));
                    }
                    // For amounts the pattern, when present, is applied after the unit scaling;
                    // without a pattern the value is rounded half up to 2 decimals.
                    if (metricStyle != null && StringUtils.isNotEmpty(metricStyle.get(metricMember.getNumber()))) {
                        return new DecimalFormat(metricStyle.get(metricMember.getNumber())).format(rt);
                    }
                    return rt.setScale(2, RoundingMode.HALF_UP).toString();
                } catch (Exception e) {
                    showData = String.valueOf(data);
                }
                return showData;
            } else if (MetricDataTypeEnum.DATE.getIndex().equals(metricMember.getDatatype())) {
                String strDate = (String) data;
                //含有OA日期
                if (strDate.contains("OADate")) {
                    Date date = DataSpreadContainer.oaDateToDate(strDate);

                    return defaultDateFormate.format(date);
                } else {
                    //普通日期
                    return strDate;
                }
            } else {
                return (String) data;
            }
        } catch (Exception e) {
            // Any failure returns the input cast to String, which assumes the value was text.
            return (String) data;
        }
    }

    /**
     * 更改多行的背景
     */
    private void setBackGroud(String entry, int[] rows) {
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        // The style is built and then applied to the named grid through the client proxy.
        ListRowStyleBuilder style = ClientActions.createRowStyleBuilder();
        style.setRows(rows);
        style.setBackColor("#E1D9D9");
        style.buildStyle();
        style.build();
        style.invokeControlMethod(proxy, entry);
    }

    private AdjustRecordParam getAdjustRecordParam() {
        // Returns null when no selection has been stored yet, which loadDimensionEntry handles by
        // leaving positions empty.
        if (this.getPageCache().get("adjustRecordParam") == null) {
            return null;
        }
        String adjRecordParamStr = CommonShowDetail.unCompressDetail(this.getPageCache().get("adjustRecordParam"));
        return (AdjustRecordParam) JSON.parseObject(adjRecordParamStr, AdjustRecordParam.class);
    }

    /**
     * 合并
     */
    private List<AdjustSaveDto> mergeDto(List<AdjustSaveDto> adjustSaveDtos) {
        // 同一维度组合对应多个单元格时，按维度组合合并排序后的位置
        Map<String, String> sortAdjustDtos = adjustSaveDtos.stream().collect(Collectors.groupingBy(AdjustSaveDto::getAdjdimensionjson
                , Collectors.mapping(AdjustSaveDto::getPosStr
                        , Collectors.collectingAndThen(Collectors.toList()
                                , list -> list.stream().sorted(new Comparator<String>() {
                                    @Override
                                    public int compare(String o1, String o2) {
                                        // 去掉数字，比较字母部分
                                        String row1 = o1.replaceAll("\\d", "");
                                        String row2 = o2.replaceAll("\\d", "");

                                        if (!row1.equals(row2)) {
                                            return row1.compareTo(row2);
                                        } else {
                                            // 字母部分相同时比较数字部分
                                            return Integer.parseInt(o1.replaceAll("[a-zA-Z]",""))
                                                    - Integer.parseInt(o2.replaceAll("[a-zA-Z]",""));
                                        }
                                    }
                                }).collect(Collectors.joining(";")))
                        )
                )
        );
        LinkedList<AdjustSaveDto> adjustSaveDtoLinkedList = new LinkedList<>(adjustSaveDtos);
        Iterator<AdjustSaveDto> iterator = adjustSaveDtoLinkedList.iterator();
        while (iterator.hasNext()) {
            AdjustSaveDto dto = iterator.next();
            // Dtos without a dimension json, and combinations with a single position, are kept
            // unchanged.
            if (StringUtils.isEmpty(dto.getAdjdimensionjson())) {
                continue;
            }
            String postStr = sortAdjustDtos.get(dto.getAdjdimensionjson());
            if (postStr != null && postStr.contains(";")) {
                if(postStr.equals(dto.getPosStr()) || postStr.startsWith(dto.getPosStr()+";"))
                {
                    dto.setPosStr(postStr);
                }else
                {
                    iterator.remove();
                }
            }
        }
        return adjustSaveDtoLinkedList;
    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent beforeAttachmentUploadEvent) {
        // This flag blocks dealMsg until the attachment change event clears it.
        getPageCache().put("isUploading", "true");
    }

    /**
     * The codes are compared with the pagemodel value: "01" selects remark mode and "02" selects
     * record mode.
     */
    public enum PageModel {


        ADJREMARK(PageModel.getAdjRemark(), "01"), ADJRECORD(PageModel.getAdjRecord(), "02");


        private MultiLangEnumBridge desc;

        private String code;

        private PageModel(MultiLangEnumBridge desc, String code) {
            this.desc = desc;
            this.code = code;
        }

        private static MultiLangEnumBridge getAdjRecord() {
            return new MultiLangEnumBridge("调整记录", "AdjustRecordPlugin_16", "epm-eb-formplugin");
        }

        private static MultiLangEnumBridge getAdjRemark() {
            return new MultiLangEnumBridge("调整说明", "AdjustRecordPlugin_17", "epm-eb-formplugin");
        }

        public String getCode() {
            return code;
        }

    }

}
