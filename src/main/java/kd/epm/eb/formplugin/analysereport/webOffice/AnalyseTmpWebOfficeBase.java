/*
 * Runs an embedded WebOffice Word editor as a form plugin for analysis report templates and
 * generated reports, leaving subclasses to fill the empty or null-returning hooks.
 * registerListener wires the toolbar and the WebOffice control to this plugin, and
 * openWebOfficeFile loads either a blank document or a stored attachment. save pushes the document
 * to the control under the file id, and afterUpload replaces that id's attachment rows. When the
 * control reports all bookmarks, the entity serialized in the page cache under "rptWebOfficeCache"
 * drives one transaction that saves subclass rows and member quote records, then an operation log
 * and a notice. The page cache key CACHE_OPRATIONTYPE decides whether the save is logged as report
 * generation or template save.
 */
package kd.epm.eb.formplugin.analysereport.webOffice;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.analyzeReport.service.AnalyzeRptWebOfficeCommon;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptCommonService;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * Subclasses must override getSaveData to return a non-null list, because saveData calls size() on
 * its result and on the quote lookup input.
 */
public class AnalyseTmpWebOfficeBase extends AbstractFormPlugin implements WebOfficeDataListener , UploadListener , RowClickEventListener {

    /**
     * Page cache key. Any non-empty value stored under it makes onGetAllBookmarks treat the save
     * as report generation.
     */
    protected static final String CACHE_OPRATIONTYPE = "oprationtype";
    private static final Log log = LogFactory.getLog(AnalyseTmpWebOfficeBase.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        // Registering as upload and data listener is what routes afterUpload and the onGet
        // callbacks of the control "webofficeap" to this plugin.
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this);
    }

    /**
     * By default this only saves the Word file and its attachment. Row data is persisted later, in
     * onGetAllBookmarks.
     */
    protected void save(AnalyseRptEntity rptTemp) {
        this.saveRptFile(rptTemp);
    }

    /**
     * Runs inside the save transaction just before new rows are saved, so an override can remove
     * the report's earlier rows and the same data is not stored twice.
     */
    protected void DeleteData(AnalyseRptEntity rptTemp) {
    }

    /**
     * Each collection is saved with one SaveServiceHelper.save call. If the first collection is
     * empty, nothing is deleted or saved.
     */
    protected List<Collection<DynamicObject>> getSaveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {
        return null;
    }


    protected void setEntryData() {
    }

    protected String getFileName(AnalyseRptEntity rptTemp) {
        return null;
    }

    /**
     * A null id makes openWebOfficeFile open a new blank Word document instead of a stored file.
     */
    protected Long getOpenFileId() {
        return null;
    }

    protected String getCaption() {
        return null;
    }


    protected void getBookMark() {
    }

    protected void doOther(AnalyseRptEntity rptTemp) {
    }

    /**
     * The Word file is saved first, then SaveRptAttachFile receives the same file id.
     */
    private void saveRptFile(AnalyseRptEntity rptTemp) {

        doLog(" begin saveRptFile");
        saveWordFile(rptTemp);
        doLog(" SaveRptAttachFile");
        SaveRptAttachFile(rptTemp.getFileId());
    }


    protected void saveWordFile(AnalyseRptEntity rptTemp) {
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        String userName = RequestContext.get().getUserName();
        // Sets tracking to NO_TRACE under the current user's name, so the saved document does not
        // record this save as tracked revisions.
        webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);

        // getFileId must be non-null here, since its string form is the identifier the control
        // saves under.
        webOffice.save(getFileName(rptTemp), rptTemp.getFileId().toString());
    }

    protected void SaveRptAttachFile(Long reportId) {
    }

    private void saveData(WebOfficeBookmarkEvent webOfficeEvent, AnalyseRptEntity rptTemp) {

        doLog(" begin getSaveData");
        List<Collection<DynamicObject>> saveDys = getSaveData(webOfficeEvent, rptTemp);

        //记录引用信息
        Long sourceId = StringUtils.isNotEmpty(rptTemp.getRptNumber()) ? rptTemp.getFileId() : rptTemp.getRptTemp().getId();
        // Quote records are built before the transaction opens, so a failure while building them
        // happens outside the rollback scope.
        List<MemberQuoteDao> quoteDaoList = this.selectQuoteInfo(saveDys, sourceId, rptTemp.getRptTemp().getModelid(), rptTemp.getRptTemp().getBizModelid());

        try (TXHandle tx = TX.required()) {
            try {
                // Only the first collection is checked. When it is empty, DeleteData, the row
                // saves and QuoteSave are all skipped.
                if (saveDys.size() > 0 && !saveDys.get(0).isEmpty()) {
                    doLog(" begin DeleteData");
                    DeleteData(rptTemp);
                    doLog(" begin SaveServiceHelper.save");
                    for (Collection<DynamicObject> saveDy : saveDys) {
                        SaveServiceHelper.save(saveDy.toArray(new DynamicObject[0]));
                    }
                    QuoteSave.get().save(quoteDaoList);
                }
            } catch (Exception e1) {
                // Marks the transaction for rollback so the delete and any partial saves are
                // undone, then rethrows with only the original message.
                tx.markRollback();
                log.error(e1);
                throw new KDBizException(e1.getMessage());
            }
        }
    }

    /**
     * Hands each non-empty collection to the overload, naming it by the entity type of its first
     * object. Empty collections contribute nothing.
     */
    private List<MemberQuoteDao> selectQuoteInfo(List<Collection<DynamicObject>> saveDys, Long sourceId, Long modelId, Long bizModelId) {
        List<MemberQuoteDao> quoteDaoList = new ArrayList<>(16);
        for (Collection<DynamicObject> objects : saveDys) {
            if (objects.isEmpty()) {
                continue;
            }
            DynamicObject firstObj = objects.iterator().next();
            //被引用单据类型
            String objType = firstObj.getDataEntityType().getName();
            selectQuoteInfo(quoteDaoList, modelId, sourceId, objects, objType);
        }
        //增加引用业务模型
        if (quoteDaoList.isEmpty()) {
            // The default getBaseDataFormKey returns "eb_analysereport", which selects
            // ANALYREPORT. A subclass must override it to get RPTTEMPLATE.
            MemberQuoteResourceEnum quoteResourceEnum = "eb_analysereport".equals(this.getBaseDataFormKey())
                    ? MemberQuoteResourceEnum.ANALYREPORT : MemberQuoteResourceEnum.RPTTEMPLATE;
            quoteDaoList.add(new MemberQuoteDao(modelId, 0L,
                    0L, bizModelId,
                    MemberTypeEnum.BUSINESS_MODEL, quoteResourceEnum, sourceId));
        }
        return quoteDaoList;
    }


    protected String getBaseDataFormKey() {
        return "eb_analysereport";
    }

    /**
     * Override point that appends quote records for one collection of saved objects of type
     * objType.
     */
    protected void selectQuoteInfo(List<MemberQuoteDao> quoteDaoList,
                                   Long modelId, Long sourceId, Collection<DynamicObject> objects, String objType) {
    }

    protected void doLog(String info) {
        AnalyzeRptWebOfficeCommon.doLog(info, log);
    }

    protected void openWebOfficeFile() {
        doLog(" begin openWebOfficeFile");
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        doLog(" setEntryData");
        // setEntryData runs before getOpenFileId, so a subclass can fill the model that the id may
        // be read from.
        setEntryData();
        doLog(" getOpenFileId");
        Long openFileId = getOpenFileId();
        if (StringUtils.isBlank(openFileId)) {
            doLog(" webOffice.openNew");
            webOffice.openNew(WebOfficeFileType.word);
        }
        else {
            doLog(" webOffice.edit");
            String fielurl = getFileUrl(openFileId);
            // An empty url means no attachment record or no "ffileid" value was found. The method
            // returns early and leaves the title bar, caption and menu bar untouched.
            if (StringUtils.isEmpty(fielurl)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未找到模板文件，可能未保存成功。", "AnalyseTmpWebOfficeBase_5", "epm-eb-formplugin"));
                return;
            }
            doLog(" open fielurl" + fielurl);

            try {
                // The stored path is URL-encoded in UTF-8 before the full attachment URL is built
                // from it.
                String docUrl = UrlService.getAttachmentFullUrl(URLEncoder.encode(fielurl,"utf-8"));
                doLog(" open docUrl" + docUrl);
                webOffice.open(docUrl);
            } catch (Exception ex) {
                doLog(ex.getMessage() + ex.getStackTrace());
                throw new KDBizException(ResManager.loadResFormat("打开文件失败：%1。", "AnalyseTmpWebOfficeBase_0", "epm-eb-formplugin", ex.getMessage() + Arrays.toString(ex.getStackTrace())));
            }
        }

        // These display settings apply both to new documents and to opened ones.
        webOffice.setTitlebar(false);
        webOffice.setCaption(this.getCaption());
        webOffice.setMenubar(false);
    }

    /**
     * Returns the "ffileid" of the first attachment record for the id, or "" when there is none.
     */
    private String getFileUrl(Long fileid) {
        DynamicObject[] bd_attachments = AnalyseRptCommonService.getFileObj(Collections.singletonList(fileid.toString()));
        if (bd_attachments != null && bd_attachments.length > 0 && bd_attachments[0] != null) {
            return bd_attachments[0].getString("ffileid");
        }
        return "";
    }

    @Override
    public void afterUpload(UploadEvent evt) {

        doLog(" begin afterUpload");
        Object[] urls = evt.getUrls();

        // A missing or empty url list triggers an error notice, and nothing is stored.
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "AnalyseTmpWebOfficeBase_1", "epm-eb-formplugin"));
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> urlData = (Map<String, Object>) urls[0];
        // Only uploads whose callback key is "webofficeap" are processed, and only the first
        // uploaded entry is used.
        if (!Objects.equals("webofficeap", evt.getCallbackKey())) {
            return;
        }

        // The uploaded entry's "id" serves both as the interid filter for deletion and as the
        // owner id of the new attachment row.
        String fileId = urlData.get("id").toString();

        try {
            // Existing attachment rows for this id with bill type "eb_analysereporttemplate" are
            // deleted first, so re-saving replaces the attachment instead of adding another one.
            QFilter fInterID = new QFilter("fInterID", "=", fileId);
            fInterID.and("fBillType", "=", "eb_analysereporttemplate");
            doLog(" AttachmentHelper.deleteAttachmentData.");
            AttachmentHelper.deleteAttachmentData(fInterID);

            //保存元数据
            doLog(" AttachmentHelper.saveAttachmentData.");
            AttachmentHelper.saveAttachmentData(Collections.singletonList(urlData),
                    Long.valueOf(fileId), "eb_analysereporttemplate");
            doLog(" afterUpload_begin getBookMark");
            // getBookMark is called only after the attachment metadata is stored.
            getBookMark();
        } catch (Exception ex) {
            doLog(ex.getMessage() + ex.getStackTrace());
            throw new KDBizException(ResManager.loadResFormat("保存文件失败，%1。", "AnalyseTmpWebOfficeBase_3", "epm-eb-formplugin",
                    ex.getMessage() + Arrays.toString(ex.getStackTrace())));
        }
    }


    /**
     * True when the operation type cache entry holds any non-empty value.
     */
    private boolean isGenRptOpration() {
        String opration = this.getPageCache().get(CACHE_OPRATIONTYPE);
        if (StringUtils.isEmpty(opration)) {
            return false;
        }
        return true;
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeEvent) {
        doLog(" AnalyseTmpWebOfficeBase_onGetAllBookmarks");
        // The page cache must already hold a Base64-serialized AnalyseRptEntity under
        // "rptWebOfficeCache".
        AnalyseRptEntity rptTemp = (AnalyseRptEntity) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("rptWebOfficeCache"));
        // If saveData throws, doOther, the operation log and the success notice are all skipped.
        saveData(webOfficeEvent, rptTemp);
        doOther(rptTemp);

        String opName;
        String baseFormKey;
        String objNumber;
        MultiLangEnumBridge opNameBridge;

        // Report generation is logged against "eb_analysereport" with the report number. A
        // template save is logged against "eb_analysereporttemplate" with the template number.
        if (this.isGenRptOpration()) {
            opName = ResManager.loadKDString("报告生成", "AnalyseTmpWebOfficeBase_4", "epm-eb-formplugin");
            baseFormKey = "eb_analysereport";
            objNumber = rptTemp.getRptNumber();
            opNameBridge = new MultiLangEnumBridge("报告生成", "AnalyseTmpWebOfficeBase_4", "epm-eb-formplugin");
        }
        else {
            opName = ResManager.loadKDString("保存", "AnalyseTmpWebOfficeBase_6", "epm-eb-formplugin");
            baseFormKey = "eb_analysereporttemplate";
            objNumber = rptTemp.getRptTemp().getNumber();
            opNameBridge = new MultiLangEnumBridge("保存", "AnalyseTmpWebOfficeBase_6", "epm-eb-formplugin");
        }
        this.addObjOpLog(baseFormKey, opName, opNameBridge, objNumber);
        // The %s placeholder receives opName, so the notice names the chosen operation followed by
        // the success text.
        this.getView().showSuccessNotification(
                ResManager.loadKDString("%s成功", "AnalyseTmpWebOfficeBase_2",
                        "epm-eb-formplugin", opName));

    }

    /**
     * These data callbacks are no-ops here. Subclasses override the ones they need.
     */
    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent checkboxEvent) {
    }

    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent checkEvent) {
    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent docChangeEvent) {
    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent valueEvent) {
    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent reviseEvent) {
    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent openStatusEvent) {
    }

    protected WebOffice getWebOffice() {
        WebOffice webOffice = (WebOffice) this.getControl("webofficeap");
        return webOffice;
    }

    /**
     * 定位书签（与文档中的一致）
     */
    public void locationField() {
        // Does nothing when no row of "varselentity" is current (index -1). Otherwise it moves the
        // document to the bookmark named in that row's "varselkey".
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("varselentity");
        if (rowIndex == -1) {
            return;
        }
        String bookMarkKey = (String) model.getValue("varselkey", rowIndex);
        getWebOffice().locateMark(bookMarkKey);
    }

    @Override
    public String getBizAppId() {
        // When the inherited app id is empty, the form id decides: "eb_analyserptgen" maps to BGM,
        // and any other form maps to BGMD.
        String appId = super.getBizAppId();
        if (isEmpty(appId)) {
            String formKey = this.getView().getFormShowParameter().getFormId();
            if ("eb_analyserptgen".equals(formKey)) {
                return ApplicationTypeEnum.BGM.getAppnum();
            } else {
                return ApplicationTypeEnum.BGMD.getAppnum();
            }
        } else {
            return super.getBizAppId();
        }
    }
}
