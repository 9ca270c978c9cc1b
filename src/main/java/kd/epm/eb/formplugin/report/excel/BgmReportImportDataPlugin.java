/*
 * Acts as the import-data dialog: it gathers uploaded Excel file URLs, limits how many may be
 * uploaded, and on confirm hands the URLs and import settings back to the parent view. The page
 * cache is the shared state: "fileUrl" holds a JSON list of URLs that beforeAttachmentUpload
 * reads, upload appends to and afterRemove shrinks. "isCancel" is set by beforeAttachmentUpload
 * when it rejects files, so the upload event that follows adds nothing. On btnok the business
 * models of the model are checked first, then the URL list, the limit fields and the custom params
 * (with the import data type code added) are returned, and the dialog closes.
 */
package kd.epm.eb.formplugin.report.excel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.spread.template.spread.IReportModelSupport;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导入数据插件
 */
public class BgmReportImportDataPlugin extends AbstractFormPlugin implements BeforeAttachmentUploadListener, UploadListener, IReportModelSupport {

    private static final Log log = LogFactory.getLog(BgmReportImportDataPlugin.class);
    /**
     * Zero means "not yet resolved"; getModelId replaces it with the first valid id it reads and
     * reuses that value afterwards.
     */
    private Long modelId = 0L;

    @Override
    public Long getModelId() {
        // A cached non-zero id is returned at once; otherwise the "modelId" custom param is read,
        // and null, empty or "0" leave the field at 0. For example, "123" is parsed and cached as
        // 123.
        if (this.modelId != 0L) {
            return this.modelId;
        } else {
            Object modelId = this.getView().getFormShowParameter().getCustomParam("modelId");
            if (modelId != null) {
                String modelIdStr = modelId.toString();
                if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
                    this.modelId = Long.valueOf(modelIdStr);
                }
            }
            // If no id was resolved, a business exception asks the user to choose a model.
            if (IDUtils.isEmptyLong(this.modelId)) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "BgmReportImportDataPlugin_01", "epm-eb-formplugin"));
            }
            return this.modelId;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"btnok"});
        // The panel gets both listeners so beforeAttachmentUpload can veto a batch before upload
        // records its URLs.
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);
        attach.addBeforeUploadListener(this);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) { // 开始导入
            // Each business model id under this model goes through checkBindRuleToTemplate before
            // the file check, so this runs even when no file is uploaded.
            QFilter filter = new QFilter("model", QCP.equals, getModelId());
            DynamicObjectCollection eb_businessmodel = QueryServiceHelper.query("eb_businessmodel", "id", filter.toArray());
            if(CollectionUtils.isNotEmpty(eb_businessmodel)){
                for (DynamicObject dynamicObject : eb_businessmodel) {
                    OlapReportService.getInstance().checkBindRuleToTemplate(dynamicObject.getLong("id"));
                }
            }
            // The value is the JSON list string written by upload, and it is passed to the parent
            // unchanged.
            String fileUrl = getPageCache().get("fileUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "BgmReportImportDataPlugin_53", "epm-eb-formplugin"));
            } else {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> map = new HashMap<>(2);
                // Each limit is put only when its field has a value, so the parent may receive any
                // subset of timeout, maxfile, maxsheet and maxcell.
                Object timeout = getModel().getValue("timeout");
                if (timeout != null) {
                    map.put("timeout", timeout);
                }
                Object maxfile = getModel().getValue("maxfile");
                if (maxfile != null) {
                    map.put("maxfile", maxfile);
                }
                Object maxsheet = getModel().getValue("maxsheet");
                if (maxsheet != null) {
                    map.put("maxsheet", maxsheet);
                }
                Object maxcell = getModel().getValue("maxcell");
                if (maxcell != null) {
                    map.put("maxcell", maxcell);
                }
                // The import type code is added to the show parameter's custom params, and that
                // map is sent under "customParams".
                ImportDataTypeEnum importDataTypeEnum = getImportDataTypeEnum();
                customParams.put("importDataType", importDataTypeEnum.getCode());
                map.put("customParams", customParams);
                map.put("fileUrl", fileUrl);
                this.getView().returnDataToParent(map);
                getView().close();
            }
        }
    }
    /**
     * Falls back to value_cover_import when the field is not a String or its code matches no enum
     * entry.
     */
    private ImportDataTypeEnum getImportDataTypeEnum(){
        Object importdatatype = getModel().getValue("importdatatype");
        if (importdatatype instanceof String){
            ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importdatatype.toString());
            if (enumByCode!=null){
                return enumByCode;
            }
            return ImportDataTypeEnum.value_cover_import;
        }else {
            return ImportDataTypeEnum.value_cover_import;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);


    }
    /**
     * Returns a modifiable list: a new empty list when nothing is cached, otherwise the
     * deserialized cache entry, which callers change and write back.
     */
    private List<String> getUploadUrlListFromCache(){
        String fileUrl= getPageCache().get("fileUrl");
        List<String> uploadUrlListFromCache;
        if(org.apache.commons.lang3.StringUtils.isEmpty(fileUrl)){
            uploadUrlListFromCache=new ArrayList<>(16);
        }else {
            uploadUrlListFromCache= (List<String>)SerializationUtils.fromJsonString(fileUrl,List.class);
        }
        return uploadUrlListFromCache;

    }
    @Override
    public void upload(UploadEvent evt) {
        String isCancel = this.getView().getPageCache().get("isCancel");
        // A pending "isCancel" means this upload was rejected beforehand, so the flag is consumed
        // and no URL is stored.
        if("true".equals(isCancel)) {
            getPageCache().remove("isCancel");
        }else {
            UploadListener.super.upload(evt);
            List<String> urls=getUploadUrlListFromCache();
            // Each entry of getUrls is a map whose "url" value is appended to the cached list.
            for (Object url : evt.getUrls()) {
                urls.add((String)((Map)url).get("url"));
            }
            if(urls.size()>0){
                getPageCache().put("fileUrl",SerializationUtils.toJsonString(urls));
            }
        }
    }


    @Override
    public void afterRemove(UploadEvent evt) {
        // List.remove drops only the first match, so a URL uploaded twice needs two removals to
        // disappear.
        List<String> urls=getUploadUrlListFromCache();
        Object[] objects=evt.getUrls();
        for (Object o : objects) {
            String url=(String)((Map)o).get("url");
            urls.remove(url);
        }
        // When the list becomes empty the cache entry is removed.
        if (urls.isEmpty()) {
            getPageCache().remove("fileUrl");
        } else {
            getPageCache().put("fileUrl",SerializationUtils.toJsonString(urls));
        }
    }

    /**
     * This dialog keeps no spread manager: the getter returns null and the setter and cache
     * methods do nothing.
     */
    @Override
    public IEbSpreadManager getSpreadManager() {
        return null;
    }

    @Override
    public void setEbSpreadManager(IEbSpreadManager ebSpreadManager) {

    }

    @Override
    public void cacheSpreadManager() {

    }

    @Override
    public void beforeAttachmentUpload(BeforeAttachmentUploadEvent beforeAttachmentUploadEvent) {
        List<Map<String, Object>> sourceAttachments = beforeAttachmentUploadEvent.getSourceAttachments();
        List<String> uploadUrlListFromCache = getUploadUrlListFromCache();
        // The limit is the "maxfile" custom param, else the maxfile field, else 1, and it is
        // capped at 100. A non-numeric value makes parseInt throw.
        int maxFileCount = 1;
        // An empty batch skips the check and leaves "isCancel" untouched.
        if (CollectionUtils.isNotEmpty(sourceAttachments)) {
            Object maxfile = this.getView().getFormShowParameter().getCustomParam("maxfile");
            if (maxfile == null) {
                maxfile = getModel().getValue("maxfile");
            }
            if (maxfile != null) {
                maxFileCount = Math.min(Integer.parseInt(maxfile.toString()), 100);
            }
            //不超过最大量
            if (sourceAttachments.size() > maxFileCount || (CollectionUtils.isNotEmpty(uploadUrlListFromCache) && uploadUrlListFromCache.size() + sourceAttachments.size() > maxFileCount)) {
                // 超过最大文件数 不让上传
                beforeAttachmentUploadEvent.getCancelAttachments().addAll(sourceAttachments);
                // The batch is cancelled when it alone exceeds the limit or when cached plus new
                // files do. For example, with a limit of 5, 3 cached and 3 new files give 6 > 5,
                // so the batch is rejected and "isCancel" is set for upload.
                beforeAttachmentUploadEvent.setCancel(true);
                this.getView().getPageCache().put("isCancel", "true");
                beforeAttachmentUploadEvent.setMsg(ResManager.loadResFormat("数据导入仅允许上传%1个文件。", "BgmReportImportDataTask_006", "epm-eb-formplugin", maxFileCount));
            } else {
                // An accepted batch clears any stale flag, so its upload event stores the URLs.
                this.getView().getPageCache().remove("isCancel");
            }
        }
    }

}
