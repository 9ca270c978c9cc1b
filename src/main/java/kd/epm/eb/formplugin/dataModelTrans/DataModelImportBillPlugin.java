/*
 * Runs the import of exported budget-model files from an upload form, for JSON files and ZIP
 * packages of main and sub models. afterUpload and afterRemove keep the uploaded file entries in
 * the page cache under "urls". The confirm button takes a per-tenant distributed lock, checks the
 * choices made on the form, and passes each valid file to doImportPrepare. That method checks the
 * file's contents and writes the source and target model ids, the existence flag, the file name
 * and the log display name into the page cache. It then opens either a confirm box or a
 * number-reset form. Their callbacks read those cached values back and start the import through
 * doImport.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelImportController;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class DataModelImportBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Log output is filed under the DataModelImportMain class name, so entries from this form
     * appear mixed with that service's logs.
     */
    private static Log log = LogFactory.getLog(DataModelImportMain.class);
    private static final String KEY_ATTACHMENTPANEL = "attachment";
    private static final String MODEL_KEY = "model";
    /**
     * Name of the checkbox field. getImportParam and getDataModelImportRequest store the negation
     * of its value as the break-import flag, so a checked box gives breakImport = false.
     */
    private static final String CONTR_ISBREAKIMPORT = "isbreakimport";
    /**
     * Radio field that chooses between importing into an existing model ("20") and any other mode.
     * propertyChanged switches which fields are visible, and click decides whether a target model
     * is required.
     */
    private static final String RADIOAP_IMPORT = "import";
    /**
     * When the radio holds this value, click requires a selected model and reads the import type
     * from the importtype field instead of defaulting to NEW_IMPORT.
     */
    private static final String HAS_MODEL_IMPORT = "20";
    private static final String NO_MODEL_IMPORT = "10";
    /**
     * Override and add imports both need a selected target model (getModelId() > 0). Only then
     * does doImportPrepare check dimension conflicts against that model instead of looking up a
     * model by number.
     */
    private static final String OVERRIDE_IMPORT = "1";
    private static final String ADD_IMPORT = "2";
    /**
     * Field holding "1", "2" or "3". It is only read when the radio is in existing-model mode.
     */
    private static final String IMPORT_TYPE = "importtype";
    /**
     * 新增体系
     */
    private static final String NEW_IMPORT = "3";
    /**
     * 导入方式的缓存key
     */
    private static final String IMPORT_TYPE_CACHE_KEY = "importCacheKey";

    /**
     * Working copy of the uploaded file entries; each entry is a map with at least "url" and
     * "name". The page cache keeps the lasting copy under "urls", and every method that needs the
     * list deserializes it from the cache before using this field.
     */
    private List<Object> urls;

    private static final String BTN_SURE="btnsure";

    /**
     * Attaches this plugin as listener for uploads and removals on the attachment panel, clicks on
     * the confirm button, and the F7 lookup on the model field. The callbacks below only fire for
     * controls wired up here.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);
        this.addClickListeners(BTN_SURE);
        BasedataEdit dataEdit = this.getControl(MODEL_KEY);
        dataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the model lookup list when the model field's F7 opens. Other fields' lookups are
     * left untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (MODEL_KEY.equals(key) && getControl(MODEL_KEY)!=null) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL_KEY)).getQFilters();
            // getQFilters gives null when the control has no preset filters, so an empty list is
            // created before adding the top-level filter (level = 0) and the permission filters.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            //过滤顶层
            qFilterList.add(new QFilter("level", "=", 0));
            //用户过滤
            qFilterList.addAll(getModelFilter(this.getView()));

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }

    }
    /**
     * Builds the permission filters for a model lookup. The first filter always comes from
     * ModelUtil for the current application. When the view has a parent, one id filter is added:
     * from ModelServiceHelper when the parent is the epm_user_assignperm form, otherwise from
     * MemberPermHelper. A view without a parent gets only the application filter.
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);
        if (view.getParentView() != null) {
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
                modelQFilters.add(new QFilter("id", "in", ids));
            } else{
                String source = view.getEntityId();
                if(view instanceof ListView && "bos_list".equals(source)){
                    source = ((ListView) view).getBillFormId();
                }else if(view instanceof ListView && "bos_templatetreelist".equals(source)){
                    source = ((ListView) view).getBillFormId();
                }else if(view instanceof ListView && "bos_treelist".equals(source)){
                    source = ((ListView) view).getBillFormId();
                }
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                modelQFilters.add(superid);
            }
        }
        return modelQFilters;
    }

    /**
     * The form opens with the model picker and its panel hidden. propertyChanged shows them again
     * when the radio switches to existing-model mode.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(false, MODEL_KEY, "flexpanelap3");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * Handles the confirm button: lock, validate, then run doImportPrepare for each uploaded file.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_SURE.equals(control.getKey())) {
            // The lock name contains only the tenant id, so one model transfer at a time can run
            // per tenant. tryLock does not wait: a second user gets the busy tip at once.
            try (DLock lock = DLock.create("epm-eb-dataModelImportTask-"+ RequestContext.get().getTenantId())) {
                //加锁
                boolean isLock = lock.tryLock();
                // unlock runs only when tryLock succeeded, so a failed attempt does not release a
                // lock held by another request. Try-with-resources then closes the lock object.
                try {
                    if (!isLock) {
                        // 如果当前租户模型正在进行导入导出，则不能进行模型导入操作
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("已有用户正在进行模型传输，请稍后再试。", "DataModelImportTask_002", "epm-eb-formplugin",
                                        new Object[0]));
                        return;
                    }

                    // Outside existing-model mode the import always creates a new model. This is
                    // also the only type that ZIP files accept in doImportPrepare.
                    String importType = NEW_IMPORT;
                    String value = (String) this.getModel().getValue(RADIOAP_IMPORT);
                    if (HAS_MODEL_IMPORT.equals(value)) {
                        Object model = this.getModel().getValue(MODEL_KEY);
                        if (model == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择预算体系。",
                                    "DataModelImportBillPlugin_10", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        importType = (String) this.getModel().getValue(IMPORT_TYPE);
                    }

                    // "urls" is written by afterUpload. A missing key means nothing was uploaded
                    // since the page opened; an empty list means every file was removed again
                    // through afterRemove.
                    if (this.getPageCache().get("urls") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请上传文件",
                                "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));
                    // 文件检查
                    if (urls == null || urls.isEmpty()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请上传文件",
                                "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    // confirmCallBack and the number-reset branch of closedCallBack run in later
                    // requests, so the chosen type must be cached here. Without it confirmCallBack
                    // shows "please choose import mode" and stops.
                    this.getPageCache().put(IMPORT_TYPE_CACHE_KEY, importType);

                    // Files are handled one after another, and "fileUrl" and "fileName" are
                    // overwritten for each. A confirm box or reset form opened for an earlier file
                    // therefore reads the values of the last file processed. Entries with a bad
                    // name are skipped after checkImportFile has shown its tip.
                    for (Object url : urls) {
                        if (!checkImportFile(url)) {
                            continue;
                        }
                        // 获取选中文件的url和文件名
                        String fileUrl = (String) (((Map<String, Object>) url).get("url"));
                        this.getPageCache().put("fileUrl", fileUrl);
                        Map<String, Object> data = (Map<String, Object>) url;
                        String fileName = ((Map<String, Object>) url).get("name").toString();
                        this.getPageCache().put("fileName", fileName);
                        // 进行下一步检查，进行导入操作
                        try {
                            doImportPrepare(fileUrl, importType);
                        } catch (Exception e) {
                            // Business exceptions from the checks become tips and end the loop.
                            // Any other exception is logged and rethrown as a KDBizException: a
                            // message containing "syntax error" becomes "wrong file format", "file
                            // is too large" is passed on, and anything else becomes a generic
                            // "contact the administrator" message.
                            if (e instanceof KDBizException) {
                                this.getView().showTipNotification(e.getMessage());
                                return;
                            } else {
                                DataModelUtil.doLog("doImportPrepare is exception", log);
                                log.error(e);
                                //上传了非导出文件时给出对应提示
                                if (e.getMessage() != null) {
                                    if (e.getMessage().contains("syntax error")) {
                                        throw new KDBizException(ResManager.loadKDString("文件格式不对。",
                                                "DataModelImportBillPlugin_18", "epm-eb-formplugin", new Object[0]));
                                    }else if(e.getMessage().contains("file is too large")){
                                        throw new KDBizException("file is too large");
                                    }
                                }
                                throw new KDBizException(
                                        ResManager.loadKDString("体系导入发生异常，请联系管理员。", "",
                                                "epm-eb-formplugin", new Object[0]));
                            }
                        }
                    }
                } finally{
                    if(isLock){
                        lock.unlock();
                    }
                }
            }

        }
    }

    /**
     * 检查导入的文件
     *
     * @param url  文件对象
     * @return
     */
    private boolean checkImportFile(Object url) {
        Map<String, Object> data = (Map<String, Object>) url;
        String fileName = data.get("name").toString();
        if (StringUtils.isBlank(fileName)) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传文件",
                    "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        if (!fileName.endsWith(".json") && !fileName.endsWith(".zip")) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("文件仅支持Json、ZIP格式。",
                    "DataModelImportBillPlugin_1", "epm-eb-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 检查导入数据
     *
     * @param jsonObj
     * @param modelID
     * @return
     */
    private String checkImportData(JSONObject jsonObj, Long modelID) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> dimMap = new HashMap<>(16);
        //key number  value shortnumber
        JSONObject dimObj = (JSONObject) jsonObj.get("epm_dimension");
        if (dimObj != null) {
            JSONArray jsonArray = dimObj.getJSONArray("t_eb_dimension");
            for (Object js : jsonArray) {
                JSONObject jsonobj = (JSONObject) js;
                if (null != jsonobj && jsonobj.size() > 0) {
                    if (!jsonobj.containsKey("fathertable")) // 去掉副体系的数据
                    {
                        dimMap.put(jsonobj.getString("FNUMBER"), jsonobj.getString("FSHORTNUMBER"));
                    }
                }
            }
        }
        //获得modelID下的dimension
        Map<String, String> dimMapfromDB = getDimMapfromDB(modelID);
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbShortNumber = new StringBuilder();
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            //当前体系是否存在此维度
            String dbValue = dimMapfromDB.get(entry.getKey());
            // A number present on both sides with equal short numbers matches and is not reported.
            // A new number is only a problem if its short number is already used by some dimension
            // of the target model.
            if(dbValue!=null && !dbValue.equals(entry.getValue())) {
                sbNumber.append(entry.getKey()).append(',');
            }else if(dbValue==null){
                //编码不存在时，检查简码是否已被其他维度占用
                if(dimMapfromDB.containsValue(entry.getValue())){
                    sbShortNumber.append(entry.getValue()).append(',');
                }
            }
        }

        if (StringUtils.isNotEmpty(sbNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在编码%1的维度，但简码不同;", "DataModelImportBillPlugin_7",
                    "epm-eb-formplugin", new Object[] {sbNumber.substring(0, sbNumber.length() - 1)}));
        }
        if (StringUtils.isNotEmpty(sbShortNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在简码%1的维度，但编码不同;", "DataModelImportBillPlugin_8",
                    "epm-eb-formplugin", new Object[] {sbShortNumber.substring(0, sbShortNumber.length() - 1)}));
        }
        if (StringUtils.isNotEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("不允许导入。", "DataModelImportBillPlugin_9", "epm-eb-formplugin", new Object[0]));
        }
        return sb.toString();
    }

    /**
     * 获得modelID下的dimension
     * key:number value:shortnumber
     * @param modelID
     * @return
     */
    private Map<String, String> getDimMapfromDB(Long modelID) {
        Map<String, String> dimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber", qFilter.toArray());
        for (DynamicObject dim : list) {
            dimMap.put(dim.getString("number"), dim.getString("shortnumber"));
        }
        return dimMap;
    }

    /**
     * 下载新的加密后的文件
     * @param jsonObj
     */
    private void downLoadEncryFile(JSONObject jsonObj) {
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonObj, "test");

        DataModelFormCommon.getClientViewProxy(getView()).addAction("download", url);

    }


    /**
     * @param fileUrl    文件url
     * @param importType 导入类型
     */
    private void doImportPrepare(String fileUrl, String importType) {
        // 0 when no model is picked. The override/add branch below needs a value above 0.
        Long selectModelId = getModelId();
        // This parameter only serves to read a single JSON file. The import itself later gets its
        // parameters again from the page cache in getDataModelImportRequest.
        DataModelImportParam importParam = new DataModelImportParam(false, importType, ImportModelTypeEnum.DEFAULT);
        importParam.setFileUrl(fileUrl);

        String fileName = getPageCache().get("fileName");
        Locale locale = Lang.get().getLocale();

        // A ZIP is taken as a set of main and sub models that must be created as new models. For
        // that reason it also needs a datasource, which existing-model mode hides from the form.
        if (StringUtils.isNotEmpty(fileName) && fileName.endsWith(".zip")) {
            if (!NEW_IMPORT.equals(importType)) {
                this.getView().showTipNotification(ResManager.loadKDString("主子体系只支持新增体系导入。", "DataModelImportBillPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Object datasource = this.getModel().getValue("datasource");
            if (datasource == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long datasourceId = ((DynamicObject) datasource).getLong("id");

            //如果是压缩包，解析出文件进行存在性校验并存入缓存
            List<String> tempFileNames;
            // ZIP imports always create new models, so the existence flag is fixed to "0" for
            // getDataModelImportRequest.
            this.getPageCache().put("isExist", "0");
            // The first ZIP read on this page stores its time stamp in the cache. Later attempts
            // on the same page reuse it when naming the temp files extracted from the package.
            long timeStamp = TimeServiceHelper.getTimeStamp();
            String currentPageTimeStamp = this.getPageCache().get("currentPageTimeStamp");
            if (StringUtils.isNotBlank(currentPageTimeStamp)) {
                timeStamp = Long.parseLong(currentPageTimeStamp);
            } else {
                this.getPageCache().put("currentPageTimeStamp", timeStamp + "");
            }
            tempFileNames = DataModelReadJsonFile.getInstance().readJsonTempFileNamesFromZipFile(fileUrl, timeStamp);

            // An empty list means the package held no JSON entries in the expected layout. It is
            // rejected before any per-file checks.
            if (CollectionUtils.isEmpty(tempFileNames)) {
                this.getView().showTipNotification(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            } else {
                int jsonFileSize = tempFileNames.size();
                Long mainModelId = 0L;
                Set<String> allBgmdModelNumberSet = new HashSet<>(16);
                // Show numbers of existing models whose reporttype is "7". A file model whose
                // number is in this set needs a new number before import, which is what the reset
                // form collects.
                DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "shownumber", new QFilter[]{new QFilter("reporttype", "=", "7")});
                for (DynamicObject dynamicObject : query) {
                    allBgmdModelNumberSet.add(dynamicObject.getString("shownumber"));
                }
                //模型的number和name
                Map<String, Map<String, String>> tempFileNameShowNumberMap = new LinkedHashMap<>(16);
                //既有主预算体系又有子预算体系，用于日志显示，日志选择主，主数字小
                Map<Integer, String> modelNumberNameMap = new TreeMap<>(Integer::compareTo);

                List<String> appTypeIsErrorModels = new ArrayList<>(16);

                //保存文件中所有的模型number
                Set<String> modelNumbersFromFile = new HashSet<>(16);

                //校验压缩包中的json文件
                for (String tempFileName : tempFileNames) {
                    try {
                        // Each temp file is itself a zip stream. unCompressFile extracts it and
                        // returns the name of the extracted JSON file. That file is read by its
                        // base name from the working directory and deleted right after reading.
                        ZipInputStream inputStream = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempFileName));
                        String name = DataModelReadJsonFile.getInstance().unCompressFile(inputStream);
                        if (name == null) {
                            DataModelUtil.doLog("name is null.", log);
                            throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                        }
                        File file = new File(FilenameUtils.getName(name));
                        String jsonStr;

                        try (InputStream is = Files.newInputStream(Paths.get(FilenameUtils.getName(file.getPath())))) {
                            jsonStr = IOUtils.toString(is, StandardCharsets.UTF_8);
                            DataModelReadJsonFile.deleteFile(file);
                        }

                        if (StringUtils.isBlank(jsonStr)) {
                            log.info("json file is empty");
                            throw new KDBizException(ResManager.loadKDString("压缩包内存在空的json文件，无法导入。", "DataModelImportBillPlugin_05", "epm-eb-formplugin", new Object[0]));
                        }
                        // getEncryptJson can return a String or a ready JSONObject. Strings are
                        // parsed with OrderedField so that table and column order stay as in the
                        // file.
                        Object jsonObj = DataModelReadJsonFile.getInstance().getEncryptJson(jsonStr);
                        JSONObject jsonObject = jsonObj instanceof String ? JSONObject.parseObject((String) jsonObj, Feature.OrderedField) : (JSONObject) jsonObj;

                        if (jsonObject == null) {
                            DataModelUtil.doLog("jsonObject is null.", log);
                            throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                        }

                        Map<String, String> fromModelIDNumber = getModelIDFromJson(jsonObject);
                        if (fromModelIDNumber == null || fromModelIDNumber.size() == 0) {
                            throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                        }

                        //取出mask，获取主子体系信息
                        JSONObject mask = jsonObject.getJSONObject("mask");
                        if (mask == null) {
                            DataModelUtil.doLog("zip illegality1.", log);
                            throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                        } else {
                            int size = mask.getIntValue("size");
                            //模型的id
                            if (IDUtils.isEmptyLong(mainModelId)) {
                                mainModelId = mask.getLong("id");
                            }
                            if (!mainModelId.equals(mask.getLong("id"))) {
                                DataModelUtil.doLog("zip illegality2.", log);
                                throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                            }
                            if (size != jsonFileSize) {
                                DataModelUtil.doLog("zip illegality3.", log);
                                throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                            }
                        }

                        // Files without a model table, or with fewer than two model rows, skip the
                        // type, template and name checks. They still count toward the mask size
                        // check above.
                        JSONObject modelObj = jsonObject.getJSONObject(DataModelTransEnum.model.getFormID());
                        if (modelObj == null) {
                            continue;
                        }
                        JSONArray jsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName());
                        if (jsonArray == null || jsonArray.size() < 2) {
                            continue;
                        }
                        // Row index 1 is taken as the model row, the same row getModelIDFromJson
                        // picks when there is more than one row.
                        JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                        String fshownumber = jsonObject1.getString("FSHOWNUMBER");
                        modelNumbersFromFile.add(fshownumber);
                        //校验体系类型与当前应用是否匹配
                        boolean isNewEb = isNewEbForm();
                        String modelType = fromModelIDNumber.get("MODELTYPE");
                        if ((isNewEb && !ApplicationTypeEnum.BG.getIndex().equals(modelType)) || (!isNewEb && !ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
                            appTypeIsErrorModels.add(fshownumber);
                            continue;
                        }
                        //节点单据模板是否匹配，不匹配不允许导入
                        DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObject, this.getView());

                        // The display name comes from the "_l" row whose FLOCALEID equals the
                        // current locale's toString, for example "zh_CN". If the table has one row
                        // or less, or no row matches, the name stays "".
                        JSONArray modelLJsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName() + "_l");
                        String fname = "";
                        if (modelLJsonArray != null && modelLJsonArray.size() > 1) {
                            for (Object o : modelLJsonArray) {
                                JSONObject jsonObjectL = (JSONObject) o;
                                String flocaleid = jsonObjectL.getString("FLOCALEID");
                                if (StringUtils.equals(locale.toString(), flocaleid)) {
                                    fname = jsonObjectL.getString("FNAME");
                                    break;
                                }
                            }
                        }
                        // Only models whose number already exists are put into the reset map,
                        // keyed by temp file name. An empty map means no renaming is needed.
                        if (allBgmdModelNumberSet.contains(fshownumber)) {
                            Map<String, String> map = new HashMap<>(16);
                            map.put("number", fshownumber);
                            map.put("name", fname);
                            tempFileNameShowNumberMap.put(tempFileName, map);
                        }


                        // A later file with the same FLEVEL replaces the earlier entry. In the
                        // form "M01#Plan", doImport and the reset callback later split this value
                        // at "#".
                        Integer flevel = jsonObject1.getIntValue("FLEVEL");
                        modelNumberNameMap.put(flevel, fshownumber + "#" + fname);
                    } catch (IOException e) {
                        log.error(e);
                        throw new KDBizException(e.getMessage());
                    }
                }

                // Stops before any import when at least one model has the wrong application type.
                // The tip lists all such numbers joined with ";".
                if (CollectionUtils.isNotEmpty(appTypeIsErrorModels)) {
                    this.getView().showTipNotification(ResManager.loadResFormat("导入的体系“%1”类型与当前应用不匹配。",
                            "DataModelImportBillPlugin_02", "epm-eb-formplugin", new Object[]{String.join(";", appTypeIsErrorModels)}));
                    return;
                }

                Optional<Map.Entry<Integer, String>> first = modelNumberNameMap.entrySet().stream().findFirst();
                String logShowNumberAndName = null;
                if (first.isPresent()) {
                    logShowNumberAndName = first.get().getValue();
                }
                if (logShowNumberAndName != null) {
                    this.getPageCache().put("logShowNumberAndName", logShowNumberAndName);
                }

                //打开编码重置界面
                if (tempFileNameShowNumberMap.size() > 0) {
                    //将要导入的文件存入到缓存
                    this.getPageCache().put("tempFileNames", SerializationUtils.serializeToBase64(tempFileNames));
                    openModelNumberResetForm(tempFileNameShowNumberMap, modelNumbersFromFile);
                } else {
                    doImport(datasourceId, importType, tempFileNames, null, null, ImportModelTypeEnum.MAINSUB, logShowNumberAndName);
                }
            }
        } else {
            //对导入数据进行读取、转换和校验
            JSONObject jsonObj = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);
            if ((Boolean) getModel().getValue("test")) {
                downLoadEncryFile(jsonObj);
                return;
            }

            String fname = "";
            String fshownumber = "";
            JSONObject modelObj = jsonObj.getJSONObject(DataModelTransEnum.model.getFormID());
            if (modelObj != null) {
                JSONArray jsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName());
                if (jsonArray != null && jsonArray.size() >= 2) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                    fshownumber = jsonObject1.getString("FSHOWNUMBER");
                }
                JSONArray modelLJsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName() + "_l");
                if (modelLJsonArray != null && modelLJsonArray.size() > 1) {
                    for (Object o : modelLJsonArray) {
                        JSONObject jsonObjectL = (JSONObject) o;
                        String flocaleid = jsonObjectL.getString("FLOCALEID");
                        if (StringUtils.equals(locale.toString(), flocaleid)) {
                            fname = jsonObjectL.getString("FNAME");
                            break;
                        }
                    }
                }
            }

            // A "mask" marks the file as part of a main/sub-model export. Such files may only be
            // imported as the whole ZIP, so this single file is refused.
            Object mask = jsonObj.get("mask");
            if (mask != null) {
                this.getView().showTipNotification(ResManager.loadResFormat("体系“%1”存在主子体系关系，不允许单独导入单一体系json文件，需导入zip文件。", "DataModelImportBillPlugin_04", "epm-eb-formplugin", new Object[]{fshownumber}));
                return;
            }
            this.getPageCache().put("logShowNumberAndName", fshownumber + "#" + fname);


            Map<String, String> fromModelIDNumber = getModelIDFromJson(jsonObj);
            // getModelIDFromJson returns null after showing its own error, or an empty map for a
            // null object. Either way nothing more happens.
            if (fromModelIDNumber == null || fromModelIDNumber.size() == 0) return;

            boolean isNewEb = isNewEbForm();
            String modelType = fromModelIDNumber.get("MODELTYPE");
            if ((isNewEb && !ApplicationTypeEnum.BG.getIndex().equals(modelType)) || (!isNewEb && !ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
                this.getView().showTipNotification(ResManager.loadKDString("导入的体系类型与当前应用不匹配。", "DataModelImportBillPlugin_03", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String fromModelID = fromModelIDNumber.get("FID");
            String fromModelNumber = fromModelIDNumber.get("FNUMBER");

            this.getPageCache().put("frommodelid", fromModelID);

            this.getPageCache().put("frommodelid", fromModelID);
            //选择目标体系的导入
            if ((selectModelId > 0) && (OVERRIDE_IMPORT.equals(importType) || ADD_IMPORT.equals(importType))) {
                boolean isExist = true;
                this.getPageCache().put("isExist", "1");
                this.getPageCache().put("tomodelid", selectModelId.toString());
                String returnStr = checkImportData(jsonObj, selectModelId);
                //节点单据模板是否匹配，不匹配不允许导入
                DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObj, this.getView());
                jsonObj = null;
                if (StringUtils.isNotEmpty(returnStr)) {
                    this.getView().showTipNotification(returnStr);
                    return;
                }
                String msg = "";
                if (OVERRIDE_IMPORT.equals(importType)) {
                    msg = ResManager.loadKDString("是否覆盖导入到目标体系?", "DataModelImportBillPlugin_12", "epm-eb-formplugin", new Object[0]);
                } else {
                    msg = ResManager.loadKDString("是否增量导入到目标体系?", "DataModelImportBillPlugin_2", "epm-eb-formplugin", new Object[0]);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
            } else {
                // New import, or no model selected: the source model's number is looked up in the
                // system. A result of "0" means no such model exists, so the new model keeps the
                // source model's id as its target id.
                String toModelID = isExistAndModelID(fromModelNumber, null, fromModelIDNumber.get("MODELTYPE")).toString();
                boolean isExist = toModelID.equalsIgnoreCase("0") ? false : true;

                this.getPageCache().put("isExist", isExist ? "1" : "0");

                if (toModelID.equalsIgnoreCase("0")) {
                    toModelID = fromModelID;
                }

                this.getPageCache().put("tomodelid", toModelID);

                // A model with the same number already exists, so the new import is refused and no
                // confirm box opens. Otherwise the templates are checked, and confirming creation
                // leads to confirmCallBack through callback id "covermodel".
                if (isExist) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入失败，系统中已存在相同编码或名称的体系。",
                            "DataModelImportBillPlugin_3", "epm-eb-formplugin", new Object[0]));
                } else {
                    //节点单据模板是否匹配，不匹配不允许导入
                    DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObj, this.getView());
                    this.getView().showConfirm(ResManager.loadResFormat("导入的体系%1不存在，是否创建?",
                            "DataModelImportBillPlugin_5", "epm-eb-formplugin", new Object[]{fromModelNumber}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
                }
            }
        }


    }

    /**
     * Opens the modal reset form with the file's model numbers as JSON and the file → {number,
     * name} map as Base64. On close, closedCallBack gets "modelNumberResetAction" and expects
     * "fileNameAfterNumberMap" and "beforeAfterNumberMap" in the returned data.
     */
    private void openModelNumberResetForm(Map<String, Map<String, String>> tempFileNameShowNumberMap, Set<String> modelNumbersFromFile) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgmd_modeltransportreset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelNumbersFromFile", SerializationUtils.toJsonString(modelNumbersFromFile));
        formShowParameter.setCustomParam("tempFileNameShowNumberMap", SerializationUtils.serializeToBase64(tempFileNameShowNumberMap));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "modelNumberResetAction"));
        getView().showForm(formShowParameter);
    }

    /**
     * Returns the id of the selected model, or 0 when the field is empty. The long is boxed, so
     * callers compare against 0 instead of null.
     */
    @Override
    public Long getModelId() {
        long modelId = 0;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (model != null) {
            modelId = model.getLong("id");
        }

        return modelId;
    }

    /**
     * 获得导入参数
     *
     * @param datasourceId 数据源id
     * @param importType   导入类型
     * @return
     */
    private DataModelImportParam getImportParam(long datasourceId, String importType) {
        String fileUrl = getPageCache().get("fileUrl");
        Boolean isExist = getPageCache().get("isExist").equals("1");
        String fromModelID = getPageCache().get("frommodelid");
        String toModelID = getPageCache().get("tomodelid");
        DataModelImportParam importParam = new DataModelImportParam(isExist, importType, ImportModelTypeEnum.DEFAULT);
        importParam.setFromModelID(StringUtils.isEmpty(fromModelID) ? null : Long.valueOf(fromModelID));
        importParam.setToModelID(StringUtils.isEmpty(toModelID) ? null : Long.valueOf(toModelID));
        importParam.setDatasourceId(datasourceId);
        importParam.setFileUrl(fileUrl);
        importParam.setExist(isExist);

        importParam.setFileName(getPageCache().get("fileName") + (isExist ? "_0_" : "_1_") + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        importParam.setBreakImport(!(Boolean) this.getModel().getValue(CONTR_ISBREAKIMPORT));
        importParam.setSkipErrData((Boolean) this.getModel().getValue("isskiperrdata"));
        importParam.setSqlBatch(getSqlBatch());
        importParam.setUseSync((Boolean) getModel().getValue("usesync"));
        return importParam;
    }

    /**
     * Same fields as getImportParam. It also reloads the uploaded file list from the page cache,
     * so the request carries every file entry rather than only the current "fileUrl".
     */
    private DataModelImportRequest getDataModelImportRequest(long datasourceId, String importType) {
        String fileUrl = getPageCache().get("fileUrl");
        boolean isExist = getPageCache().get("isExist").equals("1");
        String fromModelID = getPageCache().get("frommodelid");
        String toModelID = getPageCache().get("tomodelid");
        DataModelImportRequest importRequest = new DataModelImportRequest();
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));
        importRequest.setUrls(urls);
        importRequest.setImportType(importType);
        importRequest.setFromModelId(StringUtils.isEmpty(fromModelID) ? null : Long.valueOf(fromModelID));
        importRequest.setToModelId(StringUtils.isEmpty(toModelID) ? null : Long.valueOf(toModelID));
        importRequest.setDatasourceId(datasourceId);
        importRequest.setFileUrl(fileUrl);
        importRequest.setExist(isExist);

        importRequest.setFileName(getPageCache().get("fileName") + (isExist ? "_0_" : "_1_") + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        importRequest.setBreakImport(!(Boolean) this.getModel().getValue(CONTR_ISBREAKIMPORT));
        importRequest.setSkipErrData((Boolean) this.getModel().getValue("isskiperrdata"));
        importRequest.setSqlBatch(getSqlBatch());
        importRequest.setUseSync((Boolean) getModel().getValue("usesync"));
        return importRequest;
    }

    /**
     * Rows per transaction commit: taken from the sqlbatch field when it holds only digits.
     * Example: "500" gives 500; null, "5,000" or "-1" give the default 8000.
     */
    private int getSqlBatch() {
        /* 每次事务提交的数据量 */
        String sqlBatch = this.getModel().getValue("sqlbatch") == null ? "8000" : this.getModel().getValue("sqlbatch").toString();
        if (StringUtils.isNumeric(sqlBatch)) {
            return Integer.parseInt(sqlBatch);
        }
        return 8000;
    }

    /**
     * Log file name: the part of the stored file name before ".json", plus "_has" or "_new", plus
     * the target model number. Example: "plan.json_0_<time>" for an existing model numbered M01
     * gives "plan_has_M01".
     */
    private String getLogFileName(DataModelImportParam importParam) {
        String fileName = importParam.getFileName().substring(0, importParam.getFileName().indexOf(".json")) + (importParam.isExist() ? "_has" : "_new");
        return fileName + "_" + importParam.getToModelNumber();
    }

    /**
     * Writes the SQL log first and the tip log second, and returns the download URL from the tip
     * log. A non-empty URL is what closedCallBack stores in the transport log when the import
     * breaks off.
     */
    private String doLogToFile(DataModelImportResult result, String logFileName) {
        //先将sql记录到文件
        DataModelFormCommon.logSqlToFile(result, logFileName, this.getView());
        //再记录提示信息
        return DataModelFormCommon.logTipInfoToFile(result, logFileName, getView());
    }

    /**
     * 执行导入
     * @param datasourceId
     * @param importType
     * @param tempFileNames
     * @param modelNumberResetMap
     * @param beforeAfterNumberMap
     * @param importModelTypeEnum
     * @param logShowNumberAndName
     */
    private void doImport(long datasourceId, String importType, List<String> tempFileNames, Map<String, String> modelNumberResetMap, Map<String, String> beforeAfterNumberMap, ImportModelTypeEnum importModelTypeEnum, String logShowNumberAndName) {
        log.info("begin doImport.");
        getPageCache().put("doImport", "true");
        DataModelImportRequest dataModelImportRequest = getDataModelImportRequest(datasourceId, importType);
        dataModelImportRequest.setTempFileNames(tempFileNames);
        dataModelImportRequest.setModelNumberResetMap(modelNumberResetMap);
        dataModelImportRequest.setBeforeAfterResetNumberMap(beforeAfterNumberMap);
        dataModelImportRequest.setImportModelTypeEnum(importModelTypeEnum);
        String modelNumber = "";
        String modelName = "";
        // The log name is split at "#": "M01#Plan" gives number M01 and name Plan. "M01" alone
        // gives name "". A null value leaves both empty.
        if (logShowNumberAndName != null) {
            String[] split = logShowNumberAndName.split("#");
            modelNumber = split[0];
            if (split.length > 1) {
                modelName =split[1];
            }
        }
        DataModelImportController.getInstance().importModel(dataModelImportRequest, getView(), this, modelNumber, modelName);
    }

    /**
     * 弹出导入后体系详情
     *
     * @param map
     */
    private void showDetailPage(Map<String, Map<String, Integer>> map) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_importdetail");
        DataModelUtil.doLog("after_saveJson_showDetailPage_map:" + SerializationUtils.toJsonString(map), log);
        formShowParameter.setCustomParam("detail", SerializationUtils.serializeToBase64(map));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (NewEbAppUtil.isNewEbApp(this.getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }

        formShowParameter.setCaption(ResManager.loadKDString("数据模型导入",
                "DataModelImportBillPlugin_13", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeDetail");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * Handles three callbacks: the detail form closing, the finished import task
     * ("dataModelImportTaskAction"), and the number-reset form ("modelNumberResetAction").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("closeDetail".equals(key)) {
            this.getView().returnDataToParent(ResManager.loadKDString("导入成功",
                    "DataModelImportBillPlugin_6", "epm-eb-formplugin", new Object[0]));
            this.getView().close();
        } else if ("dataModelImportTaskAction".equals(key)) {
            Object returnData = evt.getReturnData();
            try {
                if (returnData != null) {
                    Map<String, Object> backDataMap = (Map<String, Object>) returnData;
                    // The task's return data holds a "taskinfo" JSON string. Its "data" part is
                    // itself JSON with status, errorMessage, importModelType, Base64 importParam
                    // and importResult, a transportLogId, and for ZIP imports a download "url".
                    Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String)backDataMap.get("taskinfo"), HashMap.class);
                    Object taskData = taskInfo.get("data");
                    if (taskData != null) {
                        JSONObject parse = JSONObject.parseObject(taskData.toString());
                        String status = parse.getString("status");
                        String errorMessage = parse.getString("errorMessage");
                        String importModelType = parse.getString("importModelType");
                        String importParamStr = parse.getString("importParam");
                        String importResultStr = parse.getString("importResult");
                        String transportLogId = parse.getString("transportLogId");

                        Map<String, String> returnParentMap = new HashMap<>(16);
                        // Single-file imports come back with a detailed result. Logs are written
                        // first. If the import must break off, the transport log is updated with
                        // status "0", the message and the log URL, and the form stays open. With
                        // no added or updated rows, success is returned to the parent at once.
                        if (ImportModelTypeEnum.DEFAULT.getCode().equals(importModelType)) {
                            if (StringUtils.isNotEmpty(importResultStr)) {
                                DataModelImportResult result = SerializationUtils.deSerializeFromBase64(importResultStr);
                                DataModelUtil.doLog("after_saveJson:", log);
                                Map<String, Integer> addMap = result.getAddMap();
                                Map<String, Integer> updateMap = result.getUpdateMap();
                                if (StringUtils.isNotEmpty(importParamStr)) {
                                    DataModelImportParam importParam = SerializationUtils.deSerializeFromBase64(importParamStr);
                                    // 1.写入sql/tip
                                    String url = doLogToFile(result, getLogFileName(importParam));
                                    // 2.判断 是否需要中断导入
                                    if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
                                        DataModelUtil.doLog("after_saveJson_isBreakImport: ture", log);
                                        if (StringUtils.isNotEmpty(url)) {
                                            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId), "0", errorMessage, url, -1);
                                        }
                                        return;
                                    }
                                }

                                DataModelUtil.doLog("after_saveJson_BreakImport:", log);
                                if (addMap.size() == 0 && updateMap.size() == 0) {
                                    DataModelUtil.doLog("after_saveJson_saveOk:", log);
                                    String tip = ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin", new Object[0]);
                                    returnParentMap.put("status", "success");
                                    returnParentMap.put("message", tip);
                                    this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));

                                    this.getView().close();
                                } else {
                                    Map<String, Map<String, Integer>> map = new HashMap<>(16);
                                    map.put("add", addMap);
                                    map.put("update", updateMap);
                                    // The map already holds references to addMap and updateMap, so
                                    // removing the new-EB ignored tables here also removes them
                                    // from what the detail page shows.
                                    if (isNewEbForm()) {
                                        //经营分析过滤下模型表数据
                                        Set<String> newEbIgnoreTables = DataModelTransEnum.getNewEbIgnoreTable();
                                        newEbIgnoreTables.forEach(table -> {
                                            addMap.remove(table);
                                            updateMap.remove(table);
                                        });
                                    }
                                    DataModelUtil.doLog("after_saveJson_showDetailPage:", log);
                                    showDetailPage(map);
                                }
                            } else {
                                if (StringUtils.isNotEmpty(errorMessage)) {
                                    this.getView().showTipNotification(errorMessage);
                                }
                            }
                        } else {
                            // ZIP (main/sub) imports have no detail page. Success closes the form
                            // with a success message. Failure first starts a download of the
                            // task's file and then closes the form with the error.
                            if ("success".equals(status)) {
                                String tip = ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin", new Object[0]);
                                returnParentMap.put("status", "success");
                                returnParentMap.put("message", tip);
                                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));
                                this.getView().close();
                            } else {
                                //异步任务提供的下载地址
                                String url = parse.getString("url");
                                DataModelFormCommon.getClientViewProxy(getView()).addAction("download", url);
                                returnParentMap.put("status", "error");
                                returnParentMap.put("message", errorMessage);
                                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));
                                this.getView().close();
                            }
                        }

                    }
                }
            } catch (Exception e) {
                DataModelUtil.doLog("import closedcallback exception.", log);
                log.error(e);
                this.getView().showTipNotification(ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1]。", "DataModelImportDetail_01", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
            }
        } else if ("modelNumberResetAction".equals(key)) {
            // Returns from the reset form. If it was closed without return data, nothing is
            // imported.
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                Object fileNameAfterNumberMapObj = returnDataMap.get("fileNameAfterNumberMap");
                Map<String, String> fileNameAfterNumberMap = null;
                if (fileNameAfterNumberMapObj != null) {
                    fileNameAfterNumberMap = (Map<String, String>) fileNameAfterNumberMapObj;
                }
                Object beforeAfterNumberMapObj = returnDataMap.get("beforeAfterNumberMap");
                Map<String, String> beforeAfterNumberMap = null;
                if (beforeAfterNumberMapObj != null) {
                    beforeAfterNumberMap = (Map<String, String>) beforeAfterNumberMapObj;
                }
                String tempFileNamesStr = this.getPageCache().get("tempFileNames");
                if (StringUtils.isNotEmpty(tempFileNamesStr)) {
                    List<String> tempFileNames = SerializationUtils.deSerializeFromBase64(tempFileNamesStr);
                    long datasourceId = 0;
                    // The ZIP path only runs for NEW_IMPORT, so a datasource is needed here just
                    // as in doImportPrepare. For other types the id stays 0.
                    String importType = getPageCache().get(IMPORT_TYPE_CACHE_KEY);
                    if (NEW_IMPORT.equals(importType)) {
                        Object datasource = this.getModel().getValue("datasource");
                        if (datasource == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        datasourceId = ((DynamicObject) datasource).getLong("id");
                    }
                    String logShowNumberAndName = this.getPageCache().get("logShowNumberAndName");
                    String afterLogShowNumberAndName = "";
                    // The cached log number is swapped for its new number when one was given.
                    // Example: "M01#Plan" with {M01: M01A} becomes "M01A#Plan". Numbers not in the
                    // map are kept.
                    if (StringUtils.isNotEmpty(logShowNumberAndName)) {
                        String[] split = logShowNumberAndName.split("#");
                        String beforeNumber = split[0];
                        String beforeName = split.length > 1 ? split[1] : "";
                        String afterNumber = beforeNumber;
                        if (beforeAfterNumberMap != null && beforeAfterNumberMap.get(beforeNumber) != null) {
                            afterNumber = beforeAfterNumberMap.get(beforeNumber);
                        }
                        afterLogShowNumberAndName = afterNumber + "#" + beforeName;
                    }

                    doImport(datasourceId, importType, tempFileNames, fileNameAfterNumberMap, beforeAfterNumberMap, ImportModelTypeEnum.MAINSUB, afterLogShowNumberAndName);
                }
            }
        }
    }

    /**
     * Only a Yes on the "covermodel" box starts an import. The import type comes from the page
     * cache because this runs in a later request than click. A single-file import passes no temp
     * files or renaming maps.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("covermodel".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String type = getPageCache().get(IMPORT_TYPE_CACHE_KEY);
                if (StringUtils.isEmpty(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择导入方式。",
                            "DataModelImportBillPlugin_11", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                long datasourceId = 0;
                if (NEW_IMPORT.equals(type)) {
                    Object datasource = this.getModel().getValue("datasource");
                    if (datasource == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    datasourceId = ((DynamicObject) datasource).getLong("id");
                }
                String logShowNumberAndName = this.getPageCache().get("logShowNumberAndName");

                doImport(datasourceId, type, null, null, null, ImportModelTypeEnum.DEFAULT, logShowNumberAndName);
            }
        }
    }


    /**
     * Shows a tip for each entry with a bad name, but stores every uploaded entry anyway. The
     * stored list replaces any earlier one. Bad entries are filtered again in click through
     * checkImportFile.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();
        for (Object url : fileUrls) {
            if (!checkImportFile(url)) {
                continue;
            }
        }
        urls = new ArrayList<>(16);
        Collections.addAll(urls, evt.getUrls());
        this.getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
    }

    /**
     * Removes at most one entry: the first cached entry whose "url" equals one of the removed
     * URLs. When nothing matches, temp stays null and remove(null) leaves the list as it was. The
     * list is cached again in either case.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("urls"));
        Object temp = null;
        for (Object u : evt.getUrls()) {
            for (Object url : urls) {
                if (((Map<String, Object>) u).get("url").equals(((Map<String, Object>) url).get("url"))) {
                    temp = url;
                    break;
                }
            }
            if (temp != null) {
                break;
            }
        }
        urls.remove(temp);
        this.getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
    }

    /**
     * Gives the id of an existing model matching the number and type, or 0 when none exists; the
     * name argument is always null here. doImportPrepare turns 0 into "isExist" = "0".
     */
    private Long isExistAndModelID(String fromModeNumber, String fromModelName, String modelType) {
        return DataModelCommon.getInstance().isExistAndModelID(fromModeNumber, fromModelName, modelType);
    }


    /**
     * 获得导入文件modelid编码
     *
     * @return
     */
    private Map<String, String> getModelIDFromJson(JSONObject jsonObj) {
        Map<String, String> returnMap = new HashMap<>(16);
        JSONObject jsonobj;
        if (jsonObj == null) {
            log.info("jsonObj is null.");
            return returnMap;
        }
        JSONObject modelObj = jsonObj.getJSONObject("epm_model");
        if (modelObj == null) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("不支持的json文件格式，请上传正确的json文件",
                            "DataModelImportBillPlugin_19", "epm-eb-formplugin", new Object[]{}));
            // Returns null, after showing the error itself, when the file has no epm_model
            // section. Callers treat null and an empty map the same and stop.
            return null;
        } else {
            int count = modelObj.getJSONArray("t_eb_model").size();
            //预算体系表按照主体系，副体系存储，副体系模型number同主体系
            if (count > 1) {
                jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(1);
            } else {
                jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(0);
            }
        }

        returnMap.put("FID", jsonobj.getString("FID"));
        returnMap.put("FNUMBER", jsonobj.getString("FSHOWNUMBER"));
        returnMap.put("MODELTYPE", jsonobj.getString("FREPORTTYPE"));
        jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model_l").get(1);
        returnMap.put("name", jsonobj.getString("FNAME"));

        return returnMap;
    }

    /**
     * Switching the radio to "20" shows the model picker and hides the datasource; any other value
     * does the reverse. This way each import mode shows the one field it requires.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (RADIOAP_IMPORT.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HAS_MODEL_IMPORT.equals(newValue)) {
                this.getView().setVisible(true, MODEL_KEY, "flexpanelap3");
                this.getView().setVisible(false, "datasource");
            } else {
                this.getView().setVisible(false, MODEL_KEY, "flexpanelap3");
                this.getView().setVisible(true, "datasource");
            }
        }
    }

    /**
     * Returns false for the base plugin's model-check hook. The model on this form is optional and
     * is read from the model field by getModelId.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }
}
