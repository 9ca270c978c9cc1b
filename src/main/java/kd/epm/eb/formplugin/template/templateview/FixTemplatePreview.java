/*
 * Shows a read-only preview of a fixed-data template and can batch-refresh the stored spread JSON
 * of templates in the model. queryNeedUpdateTemplate puts the ids of stale templates into the page
 * cache, and setBtnVisible reads that cache to decide whether the update button is shown. During a
 * batch, each template passes through a client round trip. handleOneTemplateUpdate loads it,
 * afterCreateNewData leads to invokeSpreadJson, and the spread JSON then comes back through
 * replaceSpreadJson and saveSpreadJson. saveSpreadJson then calls handleOneTemplateUpdate again
 * for the next entry. Progress is held only in page-cache keys, and the sentinel "end" marks that
 * the last template has been started.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;

/**
 * @description: 固定数据模板的预览
 */
public class FixTemplatePreview extends FixReportProcess {
    /**
     * Custom-parameter key under which the serialized spread of the template to preview is passed
     * in.
     */
    private static final String SPREADSEIAL = "spreadserial";

    /**
     * Page-cache key holding a JSON list of maps with id and modifytime, or the sentinel "end"
     * once the last queued template has been taken.
     */
    private static final String NOT_REVIEW_TEMPLATE = "notreviewtemplate";

    private static final Log logger = LogFactory.getLog(FixTemplatePreview.class);

    /**
     * 过大或升级出错的模板
     */
    private static final String LARGE_TEMPLAGE = "largeTemplate";

    /**
     * Page-cache key set to "1" while a batch update runs; it is removed when the last queued
     * template is taken, so saveSpreadJson can tell a mid-batch save from the final one.
     */
    private static final String FROM_BY_UPDATE = "fromByUpdate";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        queryNeedUpdateTemplate();
        setBtnVisible();
    }

    @Override
    protected Object getSpreadDataModelService() {
        // The cell-update handler is empty, so cell edits in the preview are not passed on as
        // value changes.
        return new SpreadJsAction(this, getSpreadKey()){
            @Override
            public void updateCellValue(SpreadEvent event) {

            }
        };
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The preview flag is set before the parent runs so the parent's setup sees it;
        // handleOneTemplateUpdate also calls this with a null event to load each queued template.
        super.setIsPreview(true);
        super.afterCreateNewData(e);
    }

    /**
     * 隐藏不需要的按钮
     */
    private void setBtnVisible() {
        // Loads the runtime metadata of the form being shown, so all of its toolbar items can be
        // walked by key.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(this.getView().getFormShowParameter().getFormId(), MetaCategory.Form), MetaCategory.Form);
        List<String> btns = new LinkedList<>();
        formMeta.getItems().forEach(item -> {
            // btn_close is never collected, so it keeps its visibility.
            if (item instanceof BarItemAp && !"btn_close".equals(item.getKey())) {
                if("updatetemplate".equals(item.getKey())){
                        // 是否有需要升级的模板
                        String s = this.getPageCache().get(NOT_REVIEW_TEMPLATE);
                        // The update button is hidden when the queue cache is empty and shown when
                        // it holds any value.
                        if(StringUtils.isEmpty(s)){
                            btns.add(item.getKey());
                            logger.info("没有需要升级的模板");
                        }else{
                            getView().setVisible(true, "updatetemplate");
                        }
                }else{
                    btns.add(item.getKey());
                }
            }
        });
        // These three grouping and save buttons are taken off the hide list, so they keep their
        // default visibility in preview.
        btns.remove("btn_setgroup");
        btns.remove("btn_cancelgroup");
        btns.remove("btn_savepreview");
        if (!btns.isEmpty()) {
            getView().setVisible(false, btns.toArray(new String[0]));
        }
    }

    /**
     * 预览时不执行
     */
    protected void invokeWorkOperations() {
    }

    /**
     * Left empty, so the preview does no first data refresh of its own.
     */
    @Override
    protected void firstRefreshData() {
    }

    @Override
    protected void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
    }

    @Override
    public void virtualModelCallBack(Object dataInfo) {
    }

    @Override
    public void cellClick(SpreadSelector selector) {
        // The preview flag is set again before delegating, so the parent's click handling runs in
        // preview mode.
        setIsPreview(true);
        super.cellClick(selector);
    }

    @Override
    public void spreadF7Click(int row, int col) {
        setIsPreview(true);
        super.spreadF7Click(row, col);
    }

    /**
     * 重建页面维度面板
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
        //绘制页面维度面板
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(),
                templateModel, getSpreadManager());
        // The panel is drawn without page locking and without hidden dimensions, and its members
        // come from this form's defaults, extra filter and drill key.
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());
        pageViewPanelDraw.build();
        // After the panel is built, the F7 and filter controls are disabled, so page members
        // cannot be changed in preview.
        getView().setEnable(false, BgTaskConstant.getInstance().getF7Keys());
        getView().setEnable(false, BgTaskConstant.getInstance().getFilterKeys());
    }

    @Override
    protected void invokeSpreadJson() {
        // The spread is rebuilt from the JSON passed in by the caller, or set by
        // handleOneTemplateUpdate during a batch.
        String spreadserial = (String) getView().getFormShowParameter().getCustomParam(SPREADSEIAL);
        getspreadContainer().rebuildSpread(spreadserial);

        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
        FixReportRowColDeleteHelper.hiddenTemplateHyperLink(areaRanges,getspreadContainer());
        // After hyperlinks in the template areas are hidden, the toolbar is closed and rows and
        // columns are deleted, the client is asked for the resulting JSON, naming
        // replaceSpreadJson as the handler.
        getspreadContainer().closeToolbar();
        invokeDeleteRowCol(true);

        //取回spread的json串后替换大纲
        getspreadContainer().getSpreadJson("replaceSpreadJson");
    }

    /**
     * Receives the spread JSON as a map entry "data" and rebuilds the spread from it; unless the
     * caller passed saveSpreadJson "false", it then requests the JSON again for saveSpreadJson.
     */
    public void replaceSpreadJson(Object param){
        if(getTemplateModel()==null){
            return;
        }
        if(param instanceof Map){
            // A missing "data" entry becomes the text "null" through the string concatenation.
            String s = ((Map) param).get("data") + "";
            //如果是显示报表不处理(或者已设置调整大纲)
            if(!"false".equals(getView().getFormShowParameter().getCustomParam("saveSpreadJson")) && !"true".equals(getView().getFormShowParameter().getCustomParam("resetOutLineInfo"))){
               // Outline elements are replaced only when saving is not turned off and
               // resetOutLineInfo is not "true", so an outline that has already been adjusted is
               // kept.
               s = FixTemplateProcessHelper.replaceOutlineElements(getTemplateId(), s);
            }
            getspreadContainer().rebuildSpread(s);
            if (!"false".equals(getView().getFormShowParameter().getCustomParam("saveSpreadJson"))) {//保存spread串
                getspreadContainer().getSpreadJson("saveSpreadJson");
            }
        }
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /**
     * 保存SpreadJson串（要使用eb_exportinfo的方式存）
     *
     * @param param Spread的json串
     */
    public void saveSpreadJson(Object param) {
        // Only one eb_exportinfo row per template is kept: the old rows are deleted before the new
        // one, stamped with the current time, is saved. queryNeedUpdateTemplate compares that
        // stamp with the template's modify time. A null param skips the save and only moves the
        // batch on.
        if (getTemplateModel() != null && param instanceof Map) {
            String spreadserial = ((Map) param).get("data") + "";
            Long templateId = getTemplateId();
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = ORM.create().newDynamicObject("eb_exportinfo");
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            dynamicObject.set("template", templateId);
            dynamicObject.set("spreadserial", spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
        // After any save, the batch moves to the next template only while a queue list, not "end",
        // is cached and the update flag is still set; an ordinary preview save leaves the flag
        // empty and stops here.
        String notReviewTemplateStr = (String) this.getPageCache().get(NOT_REVIEW_TEMPLATE);
        String fromByUpdate = (String) this.getPageCache().get(FROM_BY_UPDATE);
        if (StringUtils.isNotEmpty(notReviewTemplateStr)
                && !"end".equals(notReviewTemplateStr)
                && StringUtils.isNotEmpty(fromByUpdate)) {

            List<Map<String, Object>> updateTamplate = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            this.handleOneTemplateUpdate(updateTamplate);
        } else if ("end".equals(notReviewTemplateStr)) {
            // The final template has finished, so the queue and loading mask are cleared and the
            // result is shown: a success notice, or a confirm box listing the template numbers
            // that were skipped or failed.
            this.getPageCache().remove(NOT_REVIEW_TEMPLATE);
            this.getView().hideLoading();
            String largeTemplateCache = this.getPageCache().get(LARGE_TEMPLAGE);
            if(StringUtils.isEmpty(largeTemplateCache)){
                this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。", "FixTemplatePreview_1", "epm-eb-formplugin"));
            }else{
                ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
                if(CollectionUtils.isNotEmpty(arrayList)){
                    this.getView().showConfirm(ResManager.loadResFormat("部分模板无法自动升级，请手动预览升级，模板编码如下：%1。", "FixTemplatePreview_4", "epm-eb-formplugin",
                            String.join(",", arrayList)), MessageBoxOptions.OK);
                }else{
                    this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。", "FixTemplatePreview_1", "epm-eb-formplugin"));
                }
                this.getPageCache().remove(LARGE_TEMPLAGE);
            }
        }


    }


    /**
     * Takes one template off the head of the queue, stores what remains, points this form at that
     * template and reloads it through afterCreateNewData, which leads back to saveSpreadJson. The
     * list must not be empty, since get(0) is called without a check.
     */
    private void handleOneTemplateUpdate(List<Map<String, Object>> updateTamplate) {
        Map<String, Object> map = updateTamplate.get(0);
        updateTamplate.remove(map);
        String fromByUpdate = (String) this.getPageCache().get(FROM_BY_UPDATE);
        // When entries remain, the shortened list is cached; when this was the last one, "end" is
        // stored and the update flag is removed, so the next saveSpreadJson ends the batch.
        if (CollectionUtils.isNotEmpty(updateTamplate)) {
            this.getPageCache().put(NOT_REVIEW_TEMPLATE, SerializationUtils.toJsonString(updateTamplate));
        } else if (StringUtils.isNotEmpty(fromByUpdate)) {
            this.getPageCache().put(NOT_REVIEW_TEMPLATE, "end");
            this.getPageCache().remove(FROM_BY_UPDATE);

        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(map.get("id"), "eb_templateentity");
        // When the template no longer exists, saveSpreadJson(null) is called with nothing to save,
        // only to move on to the next entry or finish.
        if (dynamicObject == null) {
            this.saveSpreadJson(null);
            return;
        }

        //避免模板太过庞大、出错
        String spreadserial = dynamicObject.getString("spreadserial");
        logger.info("开始升级模板id:{} 名称：{},size:{}", dynamicObject.getLong("id"), dynamicObject.getString("name"), spreadserial == null ? 0 : spreadserial.length());
        // Spreads longer than 250000 characters are recorded for manual handling. The template is
        // skipped only when others remain: with a 300000-character spread and two entries left,
        // its number is recorded and the next entry starts. When it is the last entry, the code
        // goes on and loads it anyway.
        if(StringUtils.isNotEmpty(spreadserial) && spreadserial.length() > 250000){
            logger.info("模板超过允许大小、请手动预览升级");
            recordErrorAndLargeTemplate(dynamicObject.getString("number"));
            if(CollectionUtils.isNotEmpty(updateTamplate)){
                this.saveSpreadJson(null);
                return;
            }
        }

        // The id and serialized spread are written into the custom parameters, because
        // getTemplateId and invokeSpreadJson read them from there.
        getView().getFormShowParameter().setCustomParam("templateid", dynamicObject.getLong("id"));
        getView().getFormShowParameter().setCustomParam(SPREADSEIAL, dynamicObject.getString("spreadserial"));
        ITemplateModel templateModel = FixtemplateSerializerUtil.read(dynamicObject.getString("data"));
        BgTemplate bgTemplate = new BgTemplate();
        bgTemplate.setId(dynamicObject.getLong("id"));
        bgTemplate.setModelID(getModelId());
        bgTemplate.setDatasetID(dynamicObject.getLong("dataset.id"));
        bgTemplate.setNumber(dynamicObject.getString("number"));
        bgTemplate.setName(dynamicObject.getString("name"));
        bgTemplate.setTemplatetype(dynamicObject.getInt("templatetype"));
        bgTemplate.setVarBase(dynamicObject.getString("varbaseforeb"));
        bgTemplate.setDataunit(dynamicObject.getString("dataunit"));
        templateModel.setTemplateBaseInfo(bgTemplate);
        setTemplateModel(templateModel);
        // The built template info is also cached in serialized form under bgtemplate_info, next to
        // the template model set just above.
        this.getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(bgTemplate));
        // Only a KDBizException is caught. The template is then recorded as failed and
        // saveSpreadJson(null) moves the batch on, so one bad template does not stop the rest.
        try {
            afterCreateNewData(null);
        } catch (KDBizException ex) {
            logger.error("升级模板出错", ex);

            recordErrorAndLargeTemplate(dynamicObject.getString("number"));
            this.saveSpreadJson(null);
        }

    }

    /**
     * Appends the template number to the JSON list in the page cache; the list is created on first
     * use and shown to the user when the batch ends.
     */
    private void recordErrorAndLargeTemplate(String templateNumber){
        String largeTemplateCache = this.getPageCache().get(LARGE_TEMPLAGE);
        if(StringUtils.isEmpty(largeTemplateCache)){
            ArrayList<String> arrayList = new ArrayList<String>(16);
            arrayList.add(templateNumber);
            this.getPageCache().put(LARGE_TEMPLAGE,SerializationUtils.toJsonString(arrayList));
        }else{
            ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
            arrayList.add(templateNumber);
            this.getPageCache().put(LARGE_TEMPLAGE,SerializationUtils.toJsonString(arrayList));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "updatetemplate":
                String s = this.getPageCache().get(FROM_BY_UPDATE);
                // A running batch is detected by the update flag, so a second click during a batch
                // only shows a notice instead of starting another run.
                if(StringUtils.isNotEmpty(s)){
                    // 升级中，请稍后
                    this.getView().showSuccessNotification(ResManager.loadKDString("模板升级中，请稍后再试。", "FixTemplatePreview_3", "epm-eb-formplugin"));
                    return;
                }
                this.getPageCache().put(FROM_BY_UPDATE, "1");
                this.handleTemplateUpdate();
                break;
            case "btn_setgroup":
                setGroup(false);
                break;
            case "btn_cancelgroup":
                setGroup(true);
                break;
            case "btn_savepreview":
                // The current spread JSON is requested with savePreviewData as the handler, so the
                // store happens in that method.
                getspreadContainer().getSpreadJson("savePreviewData");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Handles the result of the row-or-column choice dialog opened by setGroup. Its JSON gives
        // isRow and isHide, and any value other than a true string parses as false.
        if ("eb_roworcolgroup".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), Map.class);
            boolean isRow = Boolean.parseBoolean(returnData.get("isRow") + "");
            boolean isHide = Boolean.parseBoolean(returnData.get("isHide") + "");
            setColOrRowGroup(getSpreadSelector(), isRow, isHide);
        }
    }

    /**
     * 保存预览的数据
     *
     * @param param Spread的json串
     */
    public void savePreviewData(Object param) {
        // Stores the current spread JSON as the template's single eb_exportinfo row, in the same
        // delete-then-insert way as saveSpreadJson, and confirms with a notification; nothing
        // happens without a loaded template model.
        if(getTemplateModel()==null){
            return;
        }

        if (param instanceof Map) {
            String spreadserial = ((Map) param).get("data") + "";
            Long templateId = getTemplateId();
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = ORM.create().newDynamicObject("eb_exportinfo");
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            dynamicObject.set("template", templateId);
            dynamicObject.set("spreadserial", spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "DynamicReportProcess_7", "epm-eb-formplugin"));
        }
    }

    /**
     * Uses the id from the template's base info, and falls back to the templateid custom parameter
     * when that id counts as null.
     */
    private Long getTemplateId() {
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        if (IDUtils.isNull(templateId)) {
            templateId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("templateid"));
        }
        return templateId;
    }

    private void setGroup(boolean isHide) {
        SpreadSelector selector = getSpreadSelector();
        // Grouping is refused when the caller marked the spread as not to be saved, since the
        // outline could not be stored.
        if("false".equals(getView().getFormShowParameter().getCustomParam("saveSpreadJson"))){
            this.getView().showTipNotification( ResManager.loadKDString("模板未保存，请退出预览后保存或发布模板后再操作。",
                    "FixTemplatePreview_7", "epm-eb-formplugin"));
            return;
        }
        if (selector != null) {
            // A selection starting at column 0 and spanning further columns counts as whole rows,
            // for example columns 0..5. A selection starting at row 0 and spanning further rows
            // counts as whole columns.
            boolean rowHeaderSelected = selector.getStartCol() == 0 && selector.getEndCol() > 0;
            boolean colHeaderSelected = selector.getStartRow() == 0 && selector.getEndRow() > 0;

            // When both or neither hold, the direction cannot be told from the selection, so a
            // modal dialog asks; its answer comes back through closedCallBack.
            if ((!rowHeaderSelected && !colHeaderSelected) || (rowHeaderSelected && colHeaderSelected)) {
                // 无法从选区判断是行还是列，由用户选择
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_roworcolgroup");
                showParameter.setCustomParam("isHide", isHide);
                if (isHide) {
                    showParameter.setCaption(ResManager.loadKDString("取消组合",
                            "FixTemplatePreview_6", "epm-eb-formplugin"));
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "eb_roworcolgroup");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                this.setColOrRowGroup(selector, rowHeaderSelected, isHide);
            }
        }
    }


    /**
     * 设置列或者行的组合
     */
    private void setColOrRowGroup(SpreadSelector selector, boolean isRow, boolean isHide) {
        if (selector != null) {
            // Row grouping uses the row range and column grouping the column range; the inclusive
            // end gives count+1. For example, rows 3..5 give index 3 and three rows grouped.
            int index = isRow ? selector.getStartRow() : selector.getStartCol();
            int count = isRow ? selector.getEndRow() - selector.getStartRow() : selector.getEndCol() - selector.getStartCol();
            getspreadContainer().setRowColumnOutlines(count + 1, index, 0, isRow, isHide);
            IFormView parentView = this.getView().getParentView();
            // The parent view's resetOutLineInfo cache entry is removed after grouping changes the
            // outline.
            if (parentView != null) {
                parentView.getPageCache().remove("resetOutLineInfo");
            }
        }
    }

    /**
     * 查询需要升级的模板：没有导出信息或导出信息早于模板修改时间的
     */
    private void queryNeedUpdateTemplate(){

        // Only templates of this model with templatetype 4 and templatestatus B are candidates; id
        // and modifytime are read for each.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("templatetype", "=", "4");
        qFilter.and("templatestatus", "=", "B");
        String selectFields = "id,modifytime";
        DynamicObjectCollection updateTamplate = QueryServiceHelper.query("updateTamplate",
                "eb_templateentity", selectFields, new QFilter[]{qFilter}, null);
        List<Map<String, Object>> templateList = new ArrayList<>(updateTamplate.size());
        if(CollectionUtils.isNotEmpty(updateTamplate)){
            for (DynamicObject next : updateTamplate) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", next.getLong("id"));
                temp.put("modifytime", next.getDate("modifytime"));
                templateList.add(temp);
            }
            // The export rows of all candidates are fetched in one query and then grouped by
            // template id.
            Set<Long> templateIdSet = updateTamplate.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("template", "in", templateIdSet);
            DynamicObjectCollection exportinfo = QueryServiceHelper.query("exportinfo", "eb_exportinfo",
                    "template,createtime", new QFilter[]{ qFilter1}, null);
            if (CollectionUtils.isNotEmpty(exportinfo)) {
                Map<Long, List<DynamicObject>> exportMap = exportinfo.stream().collect(Collectors.groupingBy(x -> x.getLong("template")));
                Iterator<Map<String, Object>> iterator = templateList.iterator();
                while (iterator.hasNext()) {
                    Map<String, Object> next = iterator.next();
                    List<DynamicObject> dynamicObjects = exportMap.get(IDUtils.toLong(next.get("id")));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Only the first export row of a template is compared. A template stays
                        // queued when its export was created before its last modification, for
                        // example export at t=5 and modify at t=7. It is dropped when createtime
                        // is null or not earlier than modifytime.
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        Date createtime = dynamicObject.getDate("createtime");
                        Date modifytime = (Date) next.get("modifytime");
                        if (createtime == null || createtime.compareTo(modifytime) >= 0) {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // The queue is written only when stale templates remain; an empty result leaves any
        // earlier cache value in place.
        if(CollectionUtils.isNotEmpty(templateList)){
            this.getPageCache().put("notreviewtemplate", SerializationUtils.toJsonString(templateList));
        }
    }


    /**
     * Starts a batch from the cached queue, or queries again when the cache holds no list or holds
     * "end", and then hands the first entry to handleOneTemplateUpdate with a loading mask shown.
     */
    private void handleTemplateUpdate() {
        String notReviewTemplateStr = (String) this.getPageCache().get(NOT_REVIEW_TEMPLATE);
        List<Map<String, Object>> templateList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(notReviewTemplateStr)
                && !"end".equals(notReviewTemplateStr)) {
            templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
        }
        // A second query covers a queue that was used up or never built, for example when a
        // previous batch finished in this page.
        if (CollectionUtils.isEmpty(templateList)) {
            queryNeedUpdateTemplate();
            notReviewTemplateStr = (String) this.getPageCache().get(NOT_REVIEW_TEMPLATE);
            if (StringUtils.isNotEmpty(notReviewTemplateStr)
                    && !"end".equals(notReviewTemplateStr)) {
                templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            }
        }
        // When nothing is stale, a completion notice is shown at once, but the update flag set by
        // itemClick is not cleared here.
        if (CollectionUtils.isEmpty(templateList)) {
            // 没有需要处理的模板
            this.getView().showSuccessNotification(ResManager.loadKDString("模板升级完成。",
                    "FixTemplatePreview_1", "epm-eb-formplugin"));
        } else {
            logger.info("升级开始，总共{}个模板待升级", templateList.size());
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("模板升级中，请稍候。",
                    "FixTemplatePreview_2", "epm-eb-formplugin")));
            handleOneTemplateUpdate(templateList);
        }
    }

    @Override
    public Long getModelId() {
        // The model id comes from the KEY_MODEL_ID custom parameter, and 0L is returned when it is
        // absent, so queryNeedUpdateTemplate then filters on model 0.
        Object customParam = getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (customParam == null) {
            return 0L;
        }
        return IDUtils.toLong(customParam);
    }

}
