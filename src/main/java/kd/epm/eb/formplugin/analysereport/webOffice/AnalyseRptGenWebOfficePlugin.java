/*
 * Drives an embedded Word editor that turns an analysis report template into a report: it loads
 * and caches the report entity, shows the template's variable dimensions so the user can set
 * members, and handles generate, save, publish, attachment, note and base-info buttons. Generation
 * asks the editor for its bookmarks and matches them with variable definitions. If a
 * report-section variable is present, the document is saved and uploaded first and the replacement
 * resumes in afterUpload. Otherwise values are filled straight away and the report is saved. Pages
 * share state through page-cache keys such as rptWebOfficeCache, json, Save4RptSection,
 * newBookmarkKeys and varSelInfos.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseDimShowForDimBaseCtrl;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptGenUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.analysereport.AnalyseWebOfficeVarEntity;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.f7.DimMemberF7SelInfo;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.spread.utils.AttachmentHelper;

import org.jetbrains.annotations.NotNull;

public class AnalyseRptGenWebOfficePlugin extends AnalyseTmpWebOfficeBase implements BeforeF7SelectListener {
    /**
     * Page-cache key for Base64-serialized attachment rows; SaveRptAttachFile rewrites the
     * report's attachments only when this key holds a value.
     */
    private static final String CACHE_ATTACH_POPUP = "attachPopupCache";
    private static final Log log = LogFactory.getLog(AnalyseRptGenWebOfficePlugin.class);
    /**
     * 模板数据实体
     */
    private AnalyseRptEntity templateEntity;

    /**
     * Memo of variable definitions read from the varSelInfos page-cache key. replaceVar removes
     * entries from this same collection, so later reads in the same instance see the filtered set.
     */
    private Collection<AnalyseWebOfficeVarEntity> varSelInfo;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes F7 opening for every dimension control to beforeF7Select; the shareusers field is
        // attached separately in publish.
        addF7SelectListener(this, AnalyseDimShowForDimBaseCtrl.ALL_DIM_KEYS.toArray(new String[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a tip is shown here. The generate, save and publish buttons are disabled later, in
        // setTempUnenable after binding.
        super.afterCreateNewData(e);
        // 报告模板禁用
        if (!getTemplateData().getRptTemp().isEnable()) {
            // 模板禁用，不允许修改
            getView().showTipNotification(ResManager.loadKDString("报告模板已禁用，不允许修改。",
                    "AnalyseRptGenWebOfficePlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Dimension controls are shown or hidden before values are loaded into them. The
        // template's share users are then put into the shareusers field.
        setDimCtrlVisible();
        this.loadDimValues();
        loadShareUsers();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The file is opened first, then read-only hiding and the disabled-template lock are
        // applied to the toolbar.
        openWebOfficeFile();
        setReadOnly();
        setTempUnenable();
    }

    @Override
    protected Long getOpenFileId() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return null;
        }
        // 新建时打开报告模板文件，否则打开报告文件
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Casts and unboxes the isnew parameter, so a missing key ends in a NullPointerException.
        if ((Boolean) customParams.get("isnew")) {
            // 新建
            return rptTemp.getRptTemp().getId();
        }
        return rptTemp.getFileId();
    }

    @Override
    protected String getCaption() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return null;
        }
        // rptName is a JSON map from language code to name. For example, {"zh_CN":"A","GLang":"B"}
        // under language en_US yields "B", and null is returned when neither key exists.
        Map<String, String> rptName = JSONUtils.parse(rptTemp.getRptName(), HashMap.class);
        String name = rptName.get(Lang.get().toString());
        if (name == null) {
            name = rptName.get("GLang");
        }
        return name;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_gen":
                // Records the generation flow in the page cache; a plain save removes the mark
                // instead.
                getPageCache().put("oprationtype", "genrpt");
                replaceVar();
                break;
            case "btn_save":
                getPageCache().remove("oprationtype");
                prepareSave();
                break;
            case "btn_note":
                showMsgForm();
                break;
            case "btn_refresh":
                loadDimValues();
                break;
            case "btn_push":
                publish();
                break;
            case "btn_attache":
                attachePopup(key);
                break;
            case "btn_baseinfo":
                setBaseInfo(key);
                break;
            default:
                break;
        }
    }

    private void showMsgForm() {
        // Notes can only be sent for a report row that exists and has status true; otherwise the
        // user is asked to publish first.
        DynamicObject rpt = QueryServiceHelper.queryOne("eb_analysereport", "status", new QFilter[]{new QFilter("id", "=", getTemplateData().getFileId())});
        if (rpt == null || !rpt.getBoolean("status")) {
            getView().showTipNotification(ResManager.loadKDString("请发布报告。",
                    "AnalyseRptGenWebOfficePlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Object shareusers = getModel().getValue("shareusers");
        String executorid = "";
        if (shareusers != null) {
            // Share-user ids are gathered into a set, so duplicates collapse. They are passed
            // Base64-serialized only when at least one exists; otherwise an empty string is
            // passed.
            Set<String> collect = ((DynamicObjectCollection) shareusers).stream().map(m -> m.getString("fbasedataid.id")).collect(Collectors.toSet());
            if (collect.size() > 0) {
                executorid = SerializationUtils.serializeToBase64(collect);
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("executorid", executorid);
        formShowParameter.setCustomParam("showaddnew", "1");
        formShowParameter.setShowTitle(true);
        formShowParameter.setFormId("eb_taskmessageremin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Checks that every dimension has a value, then requests all bookmarks under request id
     * replaceVar. The answer arrives later through onGetAllBookmarks, not as a return value.
     */
    private void replaceVar() {
        // 校验所有的维度是否都设置了默认值
        if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(getModel(), this)) {
            getView().showTipNotification(ResManager.loadKDString("存在未设置值的维度，不允许生成报告。",
                    "AnalyseRptGenWebOfficePlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        WebOffice webOffice = getControl("webofficeap");
        webOffice.getAllBookmarks("replaceVar");
    }

    private void loadDimValues() {
        String dimJson = getJson();
        if (StringUtils.isEmpty(dimJson)) {
            return;
        }
        // The JSON maps dimension number to member value, and it is handed to the dimension
        // controller to fill the controls.
        Map<String, String> dimValues = SerializationUtils.fromJsonString(dimJson, Map.class);
        new AnalyseDimShowForDimBaseCtrl().loadDimValues(this, getModel(), dimValues);
    }

    private String getJson() {
        // A value stored by getSaveData takes precedence, so after a save, refresh reloads the
        // saved values instead of the ones passed in by the query page.
        String dimJson = getPageCache().get("json");
        if (dimJson == null) { //从查询页面传过来维度值参数
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            if (customParams.get("json") == null) {
                return null;
            }
            dimJson = customParams.get("json").toString();
        }
        return dimJson;
    }

    private void prepareSave() {
        // Same all-dimensions-set check as generation, so a report cannot be saved with an empty
        // dimension.
        if (!new AnalyseDimShowForDimBaseCtrl().checkDimHasValue(getModel(), this)) {
            getView().showTipNotification(ResManager.loadKDString("存在没有设置值的维度，不能保存。",
                    "AnalyseRptGenWebOfficePlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        AnalyseRptEntity rptTemp = getTemplateData();
        save(rptTemp);
    }

    @Override
    protected void doOther(AnalyseRptEntity rptTemp) {
        super.doOther(rptTemp);
        // 存在保存机制：保存之后回填了，之后再保存的时候也要回填
        if (!rptTemp.isSaved()) {
            // 第一次保存
            rptTemp.setSaved(true);
            this.templateEntity = rptTemp;
            // 设置回缓存
            getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(rptTemp));
        }
    }

    @Override
    protected String getFileName(AnalyseRptEntity rptTemp) {
        Map<String, String> rptName = JSONUtils.parse(rptTemp.getRptName(), HashMap.class);
        String name = rptName.get(Lang.get().toString());
        // 设置报告名称为上传文件名称
        if (name == null) {
            name = rptName.get("GLang");
        }
        // Builds number(name)_RPT.docx. For example, number R001 and name Sales give
        // R001(Sales)_RPT.docx.
        return StringUtils.join(new String[]{rptTemp.getRptNumber(), "(", name, ")", "_RPT", ".docx"});
    }

    @Override
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        // Only the saveRpt bookmark request produces save data; any other request id yields null.
        if (!Objects.equals("saveRpt", webOfficeEvent.getId())) {
            return null;
        }
        List<Collection<DynamicObject>> needSaveRpts = new ArrayList<>(16);
        String dimJson = getDimJson();
        // 缓存过程中，保存的时候也保存一次维度值
        getPageCache().put("json", dimJson);
        // 获取数据源生成的相关数据
        needSaveRpts.add(AnalyseRptGenUtil.getInstance().getSaveDataTmpBase(rptTemp, dimJson));
        return needSaveRpts;
    }

    private String getDimJson() {
        return new AnalyseDimShowForDimBaseCtrl().getDimJson(this, getModel());
    }

    /**
     * 获取维度和维值信息
     *
     * @return key-维度，values-维值
     */
    private Map<String, String> getDimJsonInfo() {
        String varValues = getDimJson();
        // Null means there is no dimension JSON at all; replaceRptVar then works with an empty
        // map.
        if (varValues == null) {
            return null;
        }
        return SerializationUtils.fromJsonString(varValues, Map.class);
    }

    private void setDimCtrlVisible() {
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp == null) {
            return;
        }
        Set<String> showDims = AnalyseRptGenUtil.getInstance().getVarDims(rptTemp, this);
        SplitContainer splitContainer = this.getControl("splitcontainerap");
        // The left dimension panel is hidden when the template has no variable dimensions.
        splitContainer.hidePanel(SplitDirection.left, showDims.isEmpty());

        // Stores the model id and the JSON list of shown dimensions in the page cache before
        // handing over to the dimension controller.
        getPageCache().put("modelid", rptTemp.getRptTemp().getModelid().toString());
        getPageCache().put("showdim", SerializationUtils.toJsonString(showDims));
        new AnalyseDimShowForDimBaseCtrl().setDimCtrlVisible(this);
    }

    private Set<String> getShowDimsFromJson(String dimJson) {
        // Returns null for empty input; otherwise returns the dimension numbers, which are the map
        // keys.
        if (StringUtils.isEmpty(dimJson)) {
            return null;
        }
        Map<String, String> dimValues = SerializationUtils.fromJsonString(dimJson, Map.class);
        return dimValues.keySet();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Share-user selection gets close callback btn_push, so the chosen rows come back to
        // closedCallBack and are published there.
        if ("shareusers".equals(evt.getProperty().getName())) {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // 添加关闭回调
            parameter.setCloseCallBack(new CloseCallBack(this, "btn_push"));
        } else {
            // Every other field is a dimension control. It maps to a dimension number, and when
            // the mapping fails a tip naming the control is shown and no member F7 is configured.
            String dimNumber = getCurrentDimNumber(evt.getProperty().getName());
            if (dimNumber == null) {
                getView().showTipNotification(String.format("map dimension failed:%s", evt.getProperty().getName()));
                return;
            }
            AnalyseRptEntity rptTemp = getTemplateData();
            Long modelId = rptTemp.getModelId();
            // A single-select member picker for the template's model, also bound to the template's
            // business model.
            MemberF7Parameter memberF7Parameter = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            memberF7Parameter.setBusModelId(rptTemp.getRptTemp().getBizModelid());

            // Views are enabled for dimensions that support them. A view id is applied only when
            // one was cached earlier by dealSingleMemberF7Back.
            if (DimensionViewServiceHelper.hasView(dimNumber)) {
                memberF7Parameter.setEnableView(true);
                Long viewId = getDimViewId(dimNumber);
                if (notEmpty(viewId)) {
                    memberF7Parameter.setViewId(viewId);
                }
            }
            // These dimensions allow only leaf members. Entity forbids selecting the root, and
            // BudgetPeriod forbids its budget-period root.
            if ("Metric".equals(dimNumber)
                    || "Currency".equals(dimNumber)
                    || "Version".equals(dimNumber)
                    || "DataType".equals(dimNumber)
                    || "ChangeType".equals(dimNumber)) {
                memberF7Parameter.setOnlySelLeaf(true);
            } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                memberF7Parameter.setCanSelectRoot(false);
            } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                memberF7Parameter.setCanSelectBudgetPeriodRoot(false);
            }
            NewF7Utils.openF7(evt, memberF7Parameter);
        }
    }

    /**
     * 获取当前维度的组织视图
     *
     * @param dimKey 维度key
     * @return viewId
     */
    private Long getDimViewId(String dimKey) {
        return new AnalyseDimShowForDimBaseCtrl().getDimViewId(this, dimKey);
    }

    /**
     * 缓存当前维度选中的组织视图
     *
     * @param dimKey 维度key
     * @param viewId viewId
     */
    private void cacheDimViewId(String dimKey, Long viewId) {
        // Written from dealSingleMemberF7Back and read back by beforeF7Select and replaceRptVar,
        // so the chosen view follows each dimension's member.
        new AnalyseDimShowForDimBaseCtrl().cacheDimViewId(this, dimKey, viewId);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return new AnalyseDimShowForDimBaseCtrl().getCurrentDimNumber(this, controlKey);
    }

    private void publish() {
        // The file id of a new report is generated before any eb_analysereport row exists, so
        // publishing requires a prior save.
        if (!QueryServiceHelper.exists("eb_analysereport", getTemplateData().getFileId())) {
            getView().showTipNotification(ResManager.loadKDString("请保存报告。",
                    "AnalyseRptGenWebOfficePlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        MulBasedataEdit shareusers = getControl("shareusers");
        // Attaches this plugin so the shareusers F7 passes through beforeF7Select; the simulated
        // click then opens the user list.
        shareusers.addBeforeF7SelectListener(this);
        shareusers.click();
    }

    private void attachePopup(String key) {
        AnalyseRptEntity templateData = getTemplateData();
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_attachpopup");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam("fileid", String.valueOf(templateData.getFileId()));
        // The callback key is btn_attache. In read-only mode only the caption changes, to the
        // view-only title.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (isReadOnly()) {
            formShowParameter.setCaption(ResManager.loadKDString("附件查看",
                    "AnalyseRptGenWebOfficePlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        getView().showForm(formShowParameter);
    }

    private void loadShareUsers() {
        if (getTemplateData() == null) {
            return;
        }
        // Share users are read from the template's id, not from the report, and replace the
        // field's current value.
        Set<Long> userids = AnalyseRptTemplateService.queryShareUserIdsFromTemp(getTemplateData().getRptTemp().getId());
        getModel().setValue("shareusers", userids.toArray());
    }

    @Override
    protected void SaveRptAttachFile(Long reportId) {
        // Runs in its own new transaction. When cached rows exist, old attachment rows of this
        // report are deleted, then the cached rows are saved. Any failure rolls back, is logged
        // with the report id and is rethrown as KDBizException.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                String cache = getPageCache().get(CACHE_ATTACH_POPUP);
                if (cache != null) {
                    QFilter fInterID = new QFilter("fInterID", "=", reportId.toString());
                    fInterID.and("fBillType", "=", "eb_analysereport");
                    AttachmentHelper.deleteAttachmentData(fInterID);
                    // This uses the dataentity SerializationUtils, a different class from the
                    // imported login one used elsewhere in this class.
                    List<Map<String, Object>> datas = (List<Map<String, Object>>) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(cache);
                    AttachmentHelper.saveAttachmentData(datas, reportId, "eb_analysereport");
                }
            } catch (Exception e) {
                tx.markRollback();
                log.error("SaveRptAttachFileError:" + reportId, e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // Null return data, as from a closed dialog without a choice, is ignored for every action.
        if (returnData == null) {
            return;
        }
        if ("btn_push".equals(actionId)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            publishRpt(rows);
        } else if ("btn_baseinfo".equals(actionId)) {
            Map<String, Object> data = (Map<String, Object>) returnData;
            AnalyseRptEntity templateData = getTemplateData();
            templateData.setRptName(data.get("rptname").toString());
            templateData.setRptNumber((String) data.get("rptnumber"));
            // Base-info edits replace name, number and variable member info, and the cache is
            // rewritten so later getTemplateData calls see them.
            templateData.setMemberVarInfo(AnalyseReportUtil.getInstance().getVarValInfoFromParam(data));
            // 更新缓存
            getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(templateData));
        }
    }

    private Map<String, String> getUserDimNumKeyMapping() {
        return new AnalyseDimShowForDimBaseCtrl().getUserDimNumKeyMapping(this);
    }

    private void publishRpt(ListSelectedRowCollection rows) {
        // 设置分享用户
        Set<Long> collect = rows.stream().map(r -> (Long) r.getPrimaryKeyValue()).collect(Collectors.toSet());
        getModel().setValue("shareusers", collect.toArray());
        AnalyseRptEntity templateData = getTemplateData();
        // 设置报告状态为已发布，设置报告与用户的关系
        try (TXHandle tx = TX.required()) {
            try {
                // Relations and the published status change in one transaction. A missing report
                // or any other failure rolls back and is rethrown as KDBizException, so the
                // success tip is not shown.
                AnalyseRptCommonService.updateUserAndRptRelation(new HashSet<>(collect), templateData.getFileId(), templateData.getRptTemp().getModelid());
                // 设置报告状态为已发布
                DynamicObject ob = BusinessDataServiceHelper.loadSingle("eb_analysereport", "status", new QFilter[]{new QFilter("id", "=", templateData.getFileId())});
                if (ob == null) {
                    throw new KDBizException(ResManager.loadKDString("发布失败，未找到报告。", "AnalyseRptGenWebOfficePlugin_2", "epm-eb-formplugin", new Object[0]));
                }
                ob.set("status", '1');
                SaveServiceHelper.save(new DynamicObject[]{ob});
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                "AnalyseRptGenWebOfficePlugin_0", "epm-eb-formplugin", new Object[0]));
    }

    private AnalyseRptEntity getTemplateData() {
        // Lookup order is the instance field, then the rptWebOfficeCache page entry, then the
        // form's custom params. The last needs tempid, rptnumber, rptname and isnew, plus id when
        // isnew is false, and throws when the params are null or empty.
        if (this.templateEntity == null) {
            String cache = getPageCache().get("rptWebOfficeCache");
            if (cache == null) {
                Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
                if (customParams == null || customParams.size() == 0) {
                    throw new KDBizException("not find report information.");
                }
                AnalyseReportTemplate reportData = AnalyseRptTemplateService.getTempData(Long.parseLong(customParams.get("tempid").toString()));
                AnalyseRptEntity obj = new AnalyseRptEntity();
                obj.setRptTemp(reportData);
                obj.setRptNumber(customParams.get("rptnumber").toString());
                obj.setRptName(customParams.get("rptname").toString());
                obj.setModelId(reportData.getModelid());
                // 获取并删除缓存中的变量维值信息
                obj.setMemberVarInfo(AnalyseReportUtil.getInstance().getAndDelVarValInfoFromCache(customParams));

                if ((Boolean) customParams.get("isnew")) {
                    // A new report gets a freshly generated global id as its future file id. It is
                    // not yet stored, which is why publish and showMsgForm check existence.
                    obj.setFileId(GlobalIdUtil.genGlobalLongId());
                } else {
                    // 存在保存机制：保存之后回填了，之后再保存的时候也要回填
                    obj.setSaved(true);
                    obj.setFileId(Long.valueOf(customParams.get("id").toString()));
                }
                getPageCache().put("rptWebOfficeCache", SerializationUtils.serializeToBase64(obj));
                this.templateEntity = obj;
            } else {
                this.templateEntity = (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(cache);
            }
        }
        return templateEntity;
    }

    private void setReadOnly() {
        if (isReadOnly()) {
            // Read-only hides the editing, publishing and note buttons and the dimension panel;
            // attachments and base info stay available in view mode.
            getView().setVisible(false, new String[]{"btn_gen", "btn_save", "btn_push", "btn_note"});
            SplitContainer splitcontainerap = this.getControl("splitcontainerap");
            splitcontainerap.hidePanel(SplitDirection.left, true);
        }
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent e) {
        // Dispatches on the request id given to getAllBookmarks; ids other than replaceVar and
        // saveRpt are ignored.
        if (Objects.equals("replaceVar", e.getId())) {
            replaceVar(e);
        } else if (Objects.equals("saveRpt", e.getId())) {
            super.onGetAllBookmarks(e);
        }
    }

    private void replaceVar(WebOfficeBookmarkEvent e) {
        // 获取所有书签
        List<String> bookmarks = removeBookMark(e);
        Collection<AnalyseWebOfficeVarEntity> varInfos = getVarSelInfosFromCache();
        Set<String> bookmarkSet = new HashSet<>(bookmarks);
        boolean hasRptSection = false;
        // Drops definitions whose key has no bookmark in the document. For example, bookmarks
        // {A,B} against definitions A and C(RptSection) leave only A, so no section is found and
        // replacement goes straight on.
        Iterator<AnalyseWebOfficeVarEntity> iterator = varInfos.iterator();
        while (iterator.hasNext()) {
            AnalyseWebOfficeVarEntity varEntity = iterator.next();
            if (!bookmarkSet.contains(varEntity.getVarKey())) {
                // 提前删除不满足条件的
                iterator.remove();
                continue;
            }
            if (VariableTypeEnum.RptSection.getNumber().equals(varEntity.getVarType())) {
                hasRptSection = true;
            }
        }
        // With a report section present, replacement is postponed: the document is saved and
        // uploaded first, and afterUpload continues with the uploaded file id.
        if (hasRptSection) {
            // 提前处理报告区域
            prepareParam4RptSection(bookmarkSet);
            return;
        }
        replaceRptVar(null, bookmarkSet, varInfos);
    }


    /**
     * 存在报告区域时，需要特殊处理
     */
    private void prepareParam4RptSection(Set<String> bookmarks) {
        // Stores the bookmark set under newBookmarkKeys through the base helper; afterUpload reads
        // it back from there.
        getOrCacheObj(bookmarks, null, "newBookmarkKeys", true, Set.class, false);
        // 保存的时候，新增一个标识
        markSave4RptSection(false);
        // 先保存一次，弹出一个附件dialog
        saveWordFile(getTemplateData());
    }

    /**
     * 填充单据和报告区域使用
     *
     * @param wordFileId    上传的文件fileid
     * @param bookmarks     所有的书签
     * @param varInfos      书签对应的定义信息
     */
    private void replaceRptVar(String wordFileId, Set<String> bookmarks, Collection<AnalyseWebOfficeVarEntity> varInfos) {
        // Dimension values become MemberView entries paired with each dimension's cached view id.
        // Template member-variable info is checked against referenced dimensions per business
        // model before filling.
        List<String> errInfo = new ArrayList<>(16);
        AnalyseRptEntity templateData = getTemplateData();
        Map<String, String> paramDimValues = getDimJsonInfo();
        if (paramDimValues == null) {
            paramDimValues = new HashMap<>(16);
        }
        Map<String, MemberView> _paramDimValues = new HashMap<>(paramDimValues.size());
        Map<String, MemberView> dimMemberVarValInfo = AnalyseReportUtil.getInstance().parseVarInfo(templateData);

        paramDimValues.forEach((dimNum, memberNumber) -> {
            Long viewId = getDimViewId(dimNum);
            _paramDimValues.put(dimNum, new MemberView(memberNumber, viewId));
        });

        // key-bizModel,values-相关依赖的维度ID
        Map<Long, Set<Long>> refVarInfo = AnalyseReportUtil.getInstance().getTempRefVarInfos(templateData.getRptTemp().getId());

        // 校验
        AnalyseRptGenUtil rptGenUtil = AnalyseRptGenUtil.getInstance();
        // A non-null message stops generation before anything is written into the document.
        String errorInfo = rptGenUtil.checkMemberVarValInfo(templateData.getModelId(), dimMemberVarValInfo, refVarInfo);
        if (errorInfo != null) {
            getView().showTipNotification(errorInfo);
            return;
        }

        // wordFileId is null on the direct path and is the uploaded file id on the report-section
        // path.
        rptGenUtil.replaceVar(wordFileId, errInfo, bookmarks, templateData, varInfos, _paramDimValues, dimMemberVarValInfo, getWebOffice());
        // 生成失败的变量
        if (errInfo.size() > 0) {
            // Variables that received no value are listed in a dialog, but the report is still
            // saved afterwards.
            CommonServiceHelper.showErrorInfoFormWithTitle(getView(), errInfo,
                    ResManager.loadKDString("变量赋值情况", "AnalyseRptGenWebOfficePlugin_8", "epm-eb-formplugin"),
                    ResManager.loadKDString("赋值为空的变量：", "AnalyseRptGenWebOfficePlugin_9", "epm-eb-formplugin"));
        }
        // 保存
        prepareSave();
    }

    private boolean markSave4RptSection(boolean remove) {
        // With remove=false it sets the flag and returns false. With remove=true it clears the
        // flag and returns true only if the flag was set, so afterUpload can tell a section upload
        // from an ordinary one.
        boolean removeSuss = false;
        if (remove && !isEmpty(getPageCache().get("Save4RptSection"))) {
            getPageCache().remove("Save4RptSection");
            removeSuss = true;
        } else if (!remove) {
            getPageCache().put("Save4RptSection", "true");
        }
        return removeSuss;
    }

    @NotNull
    private List<String> removeBookMark(WebOfficeBookmarkEvent e) {
        Set<String> removes = new HashSet<>(16);
        List<String> bookmarks = e.getBookmarks();
        AnalyseRptEntity templateData = getTemplateData();
        Long templateid = templateData.getRptTemp().getId();
        // Collects every variable key defined for this template in eb_analysevarsel.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_analysevarsel", "vartype,rpttemp,varkey", new QFilter[]{new QFilter("rpttemp", "=", templateid)});
        query.forEach(obj -> removes.add(obj.getString("varkey")));
        List<String> result = new ArrayList<>(bookmarks.size());
        bookmarks.forEach(mark -> {
            // Removes every occurrence of "table" from the bookmark name before matching, so
            // "V1table" matches key V1. Order and duplicates of the input are kept.
            mark = mark.replace("table", "");
            if (removes.contains(mark))
                result.add(mark);
        });
        return result;
    }

    @Override
    public void getBookMark() {
        // Request id saveRpt sends the bookmark answer to the base save handling through
        // onGetAllBookmarks.
        WebOffice webOffice = getControl("webofficeap");
        webOffice.getAllBookmarks("saveRpt");
    }

    private void setBaseInfo(String key) {
        AnalyseRptEntity templateData = getTemplateData();
        // The callback key is btn_baseinfo, so the edited values return through closedCallBack.
        AnalyseReportUtil.getInstance().openBaseForm(templateData.getRptTemp().getId(), isReadOnly(), templateData, getView(), new CloseCallBack(this, key));
    }

    private void setTempUnenable() {
        // A disabled template locks generate, publish and save, but the fields stay editable.
        if (!getTemplateData().getRptTemp().isEnable()) {
            getView().setEnable(false, new String[]{"btn_gen", "btn_push", "btn_save"});
        }
    }

    private boolean isReadOnly() {
        // Only the string "1" counts as read-only; a missing parameter means editable.
        return "1".equals(getView().getFormShowParameter().getCustomParam("isReadOnly"));
    }

    @Override
    protected void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList, Long modelId, Long sourceId, Collection<DynamicObject> objects, String objType) {
        // Only eb_analysereport objects are scanned. Each dimsjson entry is "member!...!view". For
        // example, "M01!x!123" looks up member M01 in view 123; with any other part count the view
        // is null.
        if ("eb_analysereport".equals(objType)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (DynamicObject obj : objects) {
                String dimsjson = obj.getString("dimsjson");
                if (StringUtils.isNotEmpty(dimsjson)) {
                    Map<String, String> dimsMap = (Map<String, String>) SerializationUtils.fromJsonString(dimsjson, Map.class);
                    dimsMap.forEach((dimNum, membInfo) -> {
                        String[] strs = membInfo.split("!");
                        String membNum = strs[0];

                        Long viewId = (strs.length == 3) ? Long.valueOf(strs[2]) : null;
                        Member member = modelCacheHelper.getMember(dimNum, viewId, membNum);
                        // Members that are not found in the model cache are skipped silently; each
                        // member found adds one quote record for this source.
                        if (member != null) {
                            quoteDaoList.add(new MemberQuoteDao(modelId, 0L, member.getDimension().getId(), member.getId(),
                                    MemberQuoteResourceEnum.ANALYREPORT, sourceId));
                        }
                    });

                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 管理员模式
        AnalyseRptEntity rptTemp = getTemplateData();
        if (rptTemp != null) {
            // Admin-mode checks apply to all buttons except btn_close, and only once template data
            // is available.
            AdminModelUtil.checkAdminModeBeforeItemClick(evt, rptTemp.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
        }
    }

    private Collection<AnalyseWebOfficeVarEntity> getVarSelInfosFromCache() {
        // Deserialized once per instance; an absent cache entry gives an empty list, so replaceVar
        // then finds no variables.
        if (this.varSelInfo == null) {
            String varKeyStr = getPageCache().get("varSelInfos");
            if (varKeyStr != null) {
                varSelInfo = (Collection<AnalyseWebOfficeVarEntity>) SerializationUtils.deSerializeFromBase64(varKeyStr);
            } else {
                varSelInfo = new ArrayList<>(16);
            }
        }
        return varSelInfo;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Checking also clears the report-section flag, so only the first upload after
        // prepareParam4RptSection resumes replacement; other uploads go to the base handling.
        if (markSave4RptSection(true)) {
            Object[] urls = evt.getUrls();
            // 判断是否有成功上传的文件
            if (null == urls || urls.length == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请上传文档。",
                        "AnalyseTmpWebOfficeBase_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> urlData = (Map<String, Object>) urls[0];
            // 获取上传文件的fileid
            String fileId = urlData.get("url").toString();
            Set<String> bookmarkKeys = getOrCacheObjWithDef(null, null, "newBookmarkKeys", true, HashSet.class, false);
            replaceRptVar(fileId, bookmarkKeys, getVarSelInfosFromCache());
        } else {
            super.afterUpload(evt);
        }
    }

    @Override
    public Set<String> getMemberF7KeySet() {
        // The same key set registered in registerListener, so every dimension control is treated
        // as a member F7.
        return AnalyseDimShowForDimBaseCtrl.ALL_DIM_KEYS;
    }

    @Override
    public void dealSingleMemberF7Back(DimMemberF7SelInfo selMember) {
        // Only dimensions that support views have the selected member's view id cached.
        if (SysDimensionEnum.dimHasView(selMember.getDimNumber())) {
            this.cacheDimViewId(selMember.getDimNumber(), selMember.getViewId());
        }
    }
}
