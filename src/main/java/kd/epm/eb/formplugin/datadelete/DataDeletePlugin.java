/*
 * Lets a user request, approve and carry out the deletion of multidimensional budget data. The
 * user picks a model, business model and dataset. The dimension entry is then filled with the
 * dataset's dimensions, and each row gets a member range through a range F7, stored as condition
 * JSON plus a list of member numbers. Querying reads up to 10000 matching cells into the result
 * grid. Submitting saves a request in submitted status and messages the approver. Approving may
 * first back up the cube, either as a whole file or as a member-range CSV, and then deletes the
 * matching cells on a pooled thread, recording success or failure on the request. The methods
 * share the lazily cached model helper, a page-cache map of dimension numbers to ids, and the
 * form-model fields that the query, message and submit steps all read.
 */
package kd.epm.eb.formplugin.datadelete;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.datadelete.DataDeleteApproveStatusEnum;
import kd.epm.eb.common.datadelete.DataDeleteStatusEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class DataDeletePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log log= LogFactory.getLog(DataDeletePlugin.class);

    /**
     * 查询最大条数
     */
    private static final int MAX_ROW_SIZE = 10000;

    /**
     * Maps preset dimension numbers to their fixed column keys in the result grid. Insertion order
     * is kept, so hiding the columns in setCustomDimColumnTitle always walks them in the same
     * order. Custom dimensions are not in this map; they take the numbered userdefined columns
     * instead.
     */
    private static final Map<String,String> fieldIndexMap = new LinkedHashMap<>();

    private static final String BTN_QUERY_DATA = "btnquerydata";
    private static final String BTN_QUERY_REMOVE_LOG = "btnqueryoperlog";
    /**
     * Besides being a toolbar item key, this value is also the callback id of the delete
     * confirmation, and confirmCallBack matches on it.
     */
    private static final String BTN_DELETE_DATA = "btncleardata";

    /**
     * Key of the stored request entity; it is used both to load or create request records and as
     * the list form that shows the delete log.
     */
    private static final String FORM_DATA_DELETE = "eb_datadelete";
    private static final String FORM_DATA_DELETE_MEMBERSHOW = "eb_datadelete_membershow";


    /**
     * These two keys are toolbar items handled in itemClick and also controls shown or hidden by
     * approval status.
     */
    private static final String BTN_APPROVE = "approve";
    private static final String BTN_REJECT = "reject";

    /**
     * Action id of the member-range F7 callback; closedCallBack only reacts to this id.
     */
    public static final String CLOSE_BACK_SELECTMEMBERS = "selectmembers";


    static {
        // Only these ten preset dimensions have a fixed grid column.
        fieldIndexMap.put(SysDimensionEnum.Entity.getNumber(), "orgunit");
        fieldIndexMap.put(SysDimensionEnum.Account.getNumber(), "account");
        fieldIndexMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), "period");
        fieldIndexMap.put(SysDimensionEnum.Version.getNumber(), "version");
        fieldIndexMap.put(SysDimensionEnum.Currency.getNumber(), "currency");
        fieldIndexMap.put(SysDimensionEnum.DataType.getNumber(), "datatype");
        fieldIndexMap.put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
        fieldIndexMap.put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
        fieldIndexMap.put(SysDimensionEnum.Metric.getNumber(), "metric");
        fieldIndexMap.put(SysDimensionEnum.InternalCompany.getNumber(), "internalcompany");
    }

    /**
     * Filled on first use and then reused for the life of this plugin instance.
     */
    private IModelCacheHelper modelCacheHelper = null;
    /**
     * The first call fixes the helper. A null or zero id falls back to the model chosen on the
     * form. Later calls return the same helper whatever id they pass.
     */
    public IModelCacheHelper getModelCacheHelper(Long modelId) {
        if (modelCacheHelper == null) {
            if (modelId == null || modelId == 0L) {
                modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            } else {
                modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            }
        }
        return modelCacheHelper;
    }

    @Override
    public void initialize() {
        super.initialize();

    }



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addClickListeners(new String[] {"members"});
        BasedataEdit basedataEdit = this.getControl("model");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("busmodel");
        basedataEdit.addBeforeF7SelectListener(this);
        basedataEdit = this.getControl("dataset");
        basedataEdit.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("dimensions");
        entryGrid.addHyperClickListener(this);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化体系
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("MODELID");
        if(modelId != null && modelId != 0L) {
            this.getModel().setValue("model", modelId);
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false,new String[]{"table"});
        this.getView().setVisible(false,new String[]{"modifier"});
        this.getView().setVisible(false,new String[]{"modifytime"});
        this.getView().setVisible(false,new String[]{"occperiod"});

        this.getView().setVisible(false,new String[]{"comments"});
        this.getView().setVisible(false,new String[]{"approve"});
        this.getView().setVisible(false,new String[]{"reject"});

        this.getView().setVisible(false,new String[]{"userdefined1"});
        this.getView().setVisible(false,new String[]{"userdefined2"});
        this.getView().setVisible(false,new String[]{"userdefined3"});
        this.getView().setVisible(false,new String[]{"userdefined4"});
        this.getView().setVisible(false,new String[]{"userdefined5"});
        this.getView().setVisible(false,new String[]{"userdefined6"});
        this.getView().setVisible(false,new String[]{"userdefined7"});
        this.getView().setVisible(false,new String[]{"userdefined8"});

        // Restores the headers and visibility of the result columns when the form opens on a
        // record that already has a dataset.
        if(this.getDataset() != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(this.getDataset().getLong("id"));
            this.setCustomDimColumnTitle(dimensions);// 设置自定义维度名称
        }

        //如果是审批人、查看按钮可见，允许写批注
        String approveStatus = (String)this.getModel().getValue("approveStatus");
        if(approveStatus != null){
            // Approver status is decided by comparing the current user with the fixed id from
            // getApproverId.
            boolean isApprover = IDUtils.equals(this.getUserId(),this.getApproverId());
            if(isApprover){
                this.getView().setVisible(true,new String[]{"comments"});
                //如果是待审批状态，批准、驳回可见，允许写批注
                if(StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.SUBMIT.getNumber())){
                    this.getView().setVisible(true,new String[]{"approve"});
                    this.getView().setVisible(true,new String[]{"reject"});
                    this.getView().setVisible(true,new String[]{"comments"});

                    //审批人不能删除、查询数据
                    this.getView().setVisible(false,new String[]{BTN_DELETE_DATA});
                    this.getView().setVisible(false,new String[]{BTN_QUERY_DATA});

                    //已读
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"),FORM_DATA_DELETE);
                    dynamicObject.set("read",1);
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    //查询数据
                    queryData();
                //非待审批状态只允许查看批注
                }else{
                    // For a decided request, the approver can see the comments but no longer edit
                    // them.
                    this.getView().setEnable(false,new String[]{"comments"});
                }

            //非审批人在已审批后可查看批注
            }else{
                // The submitter and other users see the comments only once the request has been
                // approved or rejected.
                if(StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.APPROVE.getNumber())
                        || StringUtils.equals(approveStatus, DataDeleteApproveStatusEnum.REJECT.getNumber())){
                    this.getView().setVisible(true,new String[]{"comments"});
                    //不允许修改批注
                    this.getView().setEnable(false,new String[]{"comments"});
                }
            }
        }
    }



    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Keys not listed here fall through to default and do nothing.
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_QUERY_DATA:
                queryData();
                break;
            case BTN_QUERY_REMOVE_LOG:
                opendeleteLog();
                break;
            case BTN_DELETE_DATA:
                beforeRemoveData();
                break;
            case BTN_APPROVE:
                approve(DataDeleteApproveStatusEnum.APPROVE);
                break;
            case BTN_REJECT:
                approve(DataDeleteApproveStatusEnum.REJECT);
                break;
            default:
                break;
        }
    }



    /**
     * Handles both approve and reject. The user check and the status check come first. The status
     * is then saved, the buttons are hidden, and the submitter is messaged. Only an approval goes
     * on to back up and delete the data.
     */
    private void approve(DataDeleteApproveStatusEnum status){
        Long userId = this.getUserId();

        //不是审批人不能操作
        if(!IDUtils.equals(userId,this.getApproverId())){
            this.getView().showTipNotification(ResManager.loadKDString("无权进行此操作。", "DataDelete_6", "epm-eb-formplugin"));
            return;
        }

        // The request is reloaded from the database, so the status check uses the stored value and
        // not what the open form shows. A request already decided elsewhere is therefore refused.
        DynamicObject datadelete = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"),FORM_DATA_DELETE);

        //非待审批不能操作
        String approveStatus = datadelete.getString("approveStatus");
        if(!StringUtils.equals(approveStatus,DataDeleteApproveStatusEnum.SUBMIT.getNumber())){
            this.getView().showTipNotification(ResManager.loadResFormat("当前状态为%1，不可进行此操作。", "DataDelete_5", "epm-eb-formplugin"
                    ,DataDeleteApproveStatusEnum.getNameByNumber(approveStatus)));
            return;
        }

        //更新批准
        Date date = TimeServiceHelper.now();
        datadelete.set("modifier",userId);
        datadelete.set("modifydate",date);
        datadelete.set("approvedate",date);
        datadelete.set("approvestatus",status.getNumber());
        // The comments come from what the approver typed on the open form.
        datadelete.set("comments",this.getModel().getValue("comments"));
        SaveServiceHelper.save(new DynamicObject[]{datadelete});
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DataDelete_7", "epm-eb-formplugin"));

        //不允许在操作
        this.getView().setVisible(false,new String[]{BTN_APPROVE});
        this.getView().setVisible(false,new String[]{BTN_REJECT});
        this.getView().setEnable(false,new String[]{"comments"});
        // Clears the dirty flag left by editing comments, so closing the form after approving does
        // not ask to save.
        this.getModel().setDataChanged(false);


        //消息
        try {
            long submitter = datadelete.getLong("submitter_id");
            String approveName;
            if(status == DataDeleteApproveStatusEnum.APPROVE){
                approveName = ResManager.loadKDString("同意", "DataDelete_12", "epm-eb-formplugin");
            }else{
                approveName = ResManager.loadKDString("驳回", "DataDelete_13", "epm-eb-formplugin");
            }
            this.sendMessageToSubmiter(submitter,approveName);
        }catch (Exception e){
            log.error(e.getMessage());
        }

        //执行删除
        if(status == DataDeleteApproveStatusEnum.APPROVE){
            dataDetete(datadelete);
        }
    }

    /**
     * The backup runs on the calling thread, so its download action reaches the approver's client
     * before the deletion starts. The deletion itself runs as a pooled task, so this method
     * returns before any data is removed. The result is visible only through the deletestatus and
     * errorinfo saved on the request.
     */
    private void dataDetete(DynamicObject datadelete){
        // The IP is read here on the request thread and set again inside the task, so the task's
        // RequestContext carries the same login IP.
        String loginIP = RequestContext.getOrCreate().getLoginIP();//当前登陆IP

        //备份
        boolean cubebackup = datadelete.getBoolean("cubebackup");
        int backupType = datadelete.getInt("backuptype");
        long model = datadelete.getLong("model_id");
        long dataset = datadelete.getLong("dataset_id");
        String reason = datadelete.getString("reasion");
        if(cubebackup){//需要备份
            // A backup type of 1 takes the whole-cube file path; any other value builds a CSV
            // limited to the selected member ranges.
            if(backupType == 1){//全量
                this.fullBackup(model,dataset,datadelete);
            }else{//增量
                this.incrementalBackup(model, dataset, datadelete);
            }
        }
        //删除数据
        ThreadPools.executeOnce("DataDeletePlugin", () -> {
            //补充IP
            RequestContext.getOrCreate().setLoginIP(loginIP);
            // Maps each non-metric dimension number to the member numbers whose cells are deleted.
            Map<String,Set<String>> memberMap = new HashMap<>(16);
            DynamicObjectCollection dimensions = datadelete.getDynamicObjectCollection("dimensions");

            //组装数据
            Set<String> metricMembers = new HashSet<>(16);
            IModelCacheHelper modelCache = this.getModelCacheHelper(this.getModelId());
            if (dimensions != null) {
                for (DynamicObject dimension : dimensions) {
                    String dimNumber = dimension.getString("dimnumber");
                    Long viewId = dimension.getLong("viewId");
                    String json = dimension.getString("membersjson");
                    // membersjson holds the member numbers kept after the exclusions in
                    // closedCallBack, and memberscope holds the picked conditions. Each condition
                    // is expanded through the model cache with its range, and an expanded member
                    // is kept only if membersjson lists it or its number ends with "._inv". For
                    // example, condition A with a descendant range expands to A, A1 and A2; with
                    // membersjson listing A and A1, the set becomes {A, A1}.
                    List<String> members = (List<String>)JSON.parse(json);
                    String memberscope = dimension.getString("memberscope");
                    List<MemberCondition> memberConditionList = JSONArray.parseArray(memberscope,MemberCondition.class);
                    //根据成员规则转换成实际成员
                    Set<String> memberSet = new HashSet<>(16);
                    for (MemberCondition memberCondition : memberConditionList) {
                        if(CollectionUtils.isNotEmpty(memberConditionList)){
                            List<Member> memberList = modelCache.getMemberIncludeCosmic(dimNumber, viewId, memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange()));

                            for (Member member : memberList) {
                                String number = member.getNumber();

                                if(members.contains(number) || number.endsWith("._inv")){
                                    memberSet.add(number);
                                }
                            }
                        }
                    }
                    //排除指标
                    if(StringUtils.equals(SysDimensionEnum.Metric.getNumber(),dimNumber)){
                        metricMembers = memberSet;
                        continue;
                    }

                    // An empty set for any other dimension returns from the whole task, so nothing
                    // is deleted and the request status is not saved.
                    if(memberSet.isEmpty()){
                        return;
                    }

                    memberMap.put(dimNumber,memberSet);
                }
            }

            //删除数据
            try{
                datadelete.set("deletestatus",DataDeleteStatusEnum.SUCCESS.getNumber());
                datadelete.set("deletedate",TimeServiceHelper.now());
                // The trace reason and the save-data context are set on this worker thread before
                // the delete calls, so they are in place when deleteData runs.
                OlapTraceServiceHelper.setTraceOpInfo(reason);
                OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.DataDelete));
                for (String metricMember : metricMembers) {
                    ShrekOlapServiceHelper.deleteData(model, dataset, memberMap, metricMember);
                }
            }catch (KDBizException e){
                datadelete.set("deletestatus",DataDeleteStatusEnum.FAIL.getNumber());
                datadelete.set("errorinfo",e.getMessage());
            }
            // One save stores the final status and delete date, together with any backup path or
            // backup error set earlier on the same object.
            SaveServiceHelper.save(new DynamicObject[]{datadelete});
        });

    }

    /**
     * The cube backup file is moved into the temp file cache. Its URL is sent to the client as a
     * download and stored on the request as the backup path. An IOException is only recorded on
     * the request object, which dataDetete saves later.
     */
    private void fullBackup(long model, long dataset, DynamicObject datadelete){
        try {
            File file = ShrekOlapServiceHelper.backupCube(model, dataset);

            IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
            String downloadPath = downloadFile(file);
            service.addAction("download", downloadPath);
            datadelete.set("backuppath",downloadPath);

        } catch (IOException e) {
            datadelete.set("deletestatus",DataDeleteStatusEnum.FAIL.getNumber());
            datadelete.set("errorinfo",e.getMessage());
        }
    }

    /**
     * Writes a CSV with a FMONEY column followed by one column per dataset dimension, covering all
     * rows of the currently selected member range. The filter comes from the form's
     * entries, not from the stored request.
     */
    private void incrementalBackup(long modelId, long datasetId, DynamicObject datadelete){
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        // The dimension numbers fix the CSV column order. Each reader row is the money value
        // followed by one member number per dimension in this same order, so the rows line up with
        // the header.
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
        try {
            //创建文件
            StringBuilder csvContent = new StringBuilder();
            //写入表头
            StringBuilder header = new StringBuilder();
            // For dimensions Entity and Account, the header becomes "FMONEY,Entity,Account" once
            // endLine drops the trailing comma.
            header.append("FMONEY").append(',');
            Arrays.stream(dimNumbers).forEach(d -> header.append(d).append(','));
            csvContent.append(endLine(header));
            // The top of Integer.MAX_VALUE means the backup has no row limit. getSelectCommandInfo
            // throws when a dimension's member list is empty; the catch below then records the
            // backup as failed.
            SelectCommandInfo query = getSelectCommandInfo(dimNumbers, Integer.MAX_VALUE);
            LogStats stats = new LogStats("budget-data-log : ");
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                //有数据则写入备份内容
                while (reader.hasNext()) {
                    Object[] values = reader.next();
                    // Rows without a money value are skipped, so every written line starts with an
                    // amount.
                    if (values == null || values[0] == null) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    Arrays.stream(values).forEach(d -> sb.append(d).append(','));
                    csvContent.append(endLine(sb));
                }
            }
            // The file name carries the current time down to the second.
            String fileName = "MDD" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".csv";
            // The whole CSV is built in memory and handed to the temp file cache as UTF-8 bytes.
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(csvContent.toString().getBytes(StandardCharsets.UTF_8))) {
                String downloadPath = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
                datadelete.set("backuppath",downloadPath);
                IClientViewProxy service = this.getView().getService(IClientViewProxy.class);
                service.addAction("download", downloadPath);
            }
        } catch (Exception e) {
            log.error(e.getMessage(),e);
            datadelete.set("deletestatus",DataDeleteStatusEnum.FAIL.getNumber());
            datadelete.set("errorinfo",e.getMessage());
        }
    }

    /**
     * Replaces the last character, which is the trailing comma, with the line separator; for
     * example "a,b," becomes "a,b" and a newline. Every caller appends at least one value, so
     * there is always a comma to drop.
     */
    private String endLine(StringBuilder sb) {
        return sb.substring(0, sb.length() - 1) + BgBaseConstant.LINE_SEPARATOR;
    }

    /**
     * Reads the whole file into memory and stores it in the temp file cache under the file's own
     * name, returning the download URL. A read failure is rethrown as KDBizException.
     */
    public String downloadFile(File file) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        InputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            outStream = new ByteArrayOutputStream();
            outStream.write(buffer);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }finally {
            if(fis != null) {
                fis.close();
            }
            if(inStream != null) {
                inStream.close();
            }
            if(outStream != null) {
                outStream.close();
            }
        }
        String fileName = file.getName();
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickKey = source.getKey();
        switch (clickKey){
            case "members":
                this.selectMembers(this.getView(), this.getModel(), this, this.getModelId(), this.getBusModelId(),this.getDatasetId());
                break;
            default:
                break;
        }
    }



    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.registerListener(evt);
        String pro = evt.getProperty().getName();
        switch (pro) {
            case "busmodel":
                beforeF7Select_busModel(evt);
                break;
            case "dataset":
                beforeF7Select_dataset(evt);
                break;
            default:
                break;
        }
    }



    /**
     * Adds a filter for the current model to any filters the control already has, so only that
     * model's business models are listed.
     */
    protected void beforeF7Select_busModel(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit)event.getSource()).getQFilters();
        if(filters == null) {
            filters = new ArrayList();
        }

        filters.add(new QFilter("model", "=", this.getModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, (String)null));
    }


    /**
     * The dataset list is limited to the current model and business model. With no business model
     * chosen, the business-model filter compares against id 0.
     */
    protected void beforeF7Select_dataset(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        List<QFilter> filters = ((BasedataEdit)event.getSource()).getQFilters();
        if(filters == null) {
            filters = new ArrayList();
        }

        filters.add(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("businessmodel", "=", this.getBusModelId()));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, (String)null));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            case "busmodel":
                propertyChanged_busModel( e);
                break;
            case "dataset":
                propertyChanged_dataset( e);
                break;
            case "members":
                propertyChanged_members(e);
                break;
            default:
                break;
        }
    }

    /**
     * A new business model clears both the dimension rows and the result grid. The dataset is then
     * set to one dataset of that business model, or to null when the business model was cleared.
     */
    protected void propertyChanged_busModel(PropertyChangedArgs event) {
        this.getModel().deleteEntryData("dimensions");
        this.clearEntry();
        ChangeData[] data = event.getChangeSet();
        if (data != null && data.length > 0) {
            ChangeData changeData = data[0];
            DynamicObject dataset = null;
            if (changeData.getNewValue() != null) {
                Long modelId = this.getModelId();
                DynamicObject busModel = (DynamicObject) changeData.getNewValue();
                QFBuilder builder = new QFBuilder();
                builder.add(new QFilter("model", "=", modelId));
                builder.add(new QFilter("businessmodel", "=", busModel.getLong("id")));
                dataset = BusinessDataServiceHelper.loadSingle("eb_dataset", "id, name, number", builder.toArrays());
            }
            this.getModel().setValue("dataset", dataset);
        }
    }

    /**
     * The dimension rows are rebuilt from the new dataset before the old results are cleared.
     */
    protected void propertyChanged_dataset(PropertyChangedArgs event) {
        this.loadDimension(getDataset());
        this.clearEntry();
    }


    /**
     * Only the first change in the set is handled. When the members text is cleared, the row's
     * stored conditions and member numbers are cleared with it, so the later checks and queries
     * see that row as unselected.
     */
    protected void propertyChanged_members(PropertyChangedArgs event) {
        ChangeData[] datas = event.getChangeSet();
        if (datas != null){
            //只处理第一行变更
            ChangeData data = datas[0];
            if(data != null){
                if(data.getNewValue() == null || "".equals(data.getNewValue())){//清空F7，则清空相关属性值

                    EntryGrid entry = this.getControl("dimensions");
                    int rowIndex = entry.getEntryState().getFocusRow();
                    // The three clears happen with change tracking switched off, and the form is
                    // marked dirty once afterwards.
                    this.getModel().setDataChanged(false);
                    this.getModel().setValue("membersjson", null, rowIndex); //成员json
                    this.getModel().setValue("memberscope",null,rowIndex);
                    this.getModel().setValue("members",null,rowIndex);
                    this.getModel().setDataChanged(true);

                }
            }
        }
    }

    /**
     * 选择维度成员
     */
    public void selectMembers(IFormView view, IDataModel model, IFormPlugin plugin, Long modelId, Long busModelId,Long datasetId){
        if(view == null || model == null || modelId == null || modelId == 0L) {
            return;
        }

        EntryGrid entry = view.getControl("dimensions");
        DynamicObject entryData = model.getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
        if(entryData == null) {
            view.showTipNotification(ResManager.loadKDString("请选择一个维度。", "BgDataAnalysePlugin_7", "epm-eb-formplugin"));
            return;
        }

        String dimNumber = entryData.getString("dimnumber");
        Long viewId = entryData.getLong("viewid");

        CloseCallBack closeCallBack = new CloseCallBack(plugin, CLOSE_BACK_SELECTMEMBERS);
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(closeCallBack);
        param.setNeedPermCheck(true);
        param.setEnableView(true);
        param.setBizModelId(busModelId);
        param.setQueryDecompose(true);
        QFBuilder builder = new QFBuilder();

        //科目
        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)){
            builder.add(new QFilter("dataset","=",datasetId));
            param.setqFilters(builder.toList());
            param.setDatasetId(datasetId);
        //变动类型不可选择占用、执行
        }else if(SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)){
            param.setEnableView(true);
            builder.add(new QFilter("number","!=","Occupation"));
            builder.add(new QFilter("number","!=","Execute"));
            param.setqFilters(builder.toList());
        }

        //赋成员规则、明细行用作表格显示
        String membersStr = entryData.getString("memberscope");
        if(StringUtils.isNotEmpty(membersStr)){
            List<MemberCondition> list = JSONArray.parseArray(membersStr,MemberCondition.class);
            if(list.size() > 0){
                param.setCon_list(list);
            }
        }

        CustomF7utils.openCustomF7Range(modelId,dimNumber, viewId, this.getView(), param);
    }

    /**
     * Looks up the view id of a dimension in the dataset's view map, base views included; the
     * result is null when the dimension has no view there.
     */
    private Long getViewId(String dimNumber, Long datasetId) {
        IModelCacheHelper modelCache=this.getModelCacheHelper(this.getModelId());
        Map<String, Long> viewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        return viewMap.get(dimNumber);
    }

    /**
     * 给审批人发消息
     */
    public Long sendMessageToApprover(Long shareUserId,String curTreeNodId){
        MessageInfo messageInfo = this.getMessageInfo(shareUserId);
        ILocaleString title = new LocaleString();
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        String userName = RequestContext.get().getUserName();
        OrmLocaleValue reasion = (OrmLocaleValue)this.getModel().getValue("reasion");
        title.setLocaleValue(ResManager.loadResFormat("“%1”体系管理员“%2”申请数据删除，删除原因：%3。", "DataDelete_9", "epm-eb-formplugin"
                , new Object[]{model.getString("name"),userName,reasion.getLocaleValue()}));
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);
        String url = UrlService.getDomainContextUrl() + "/?formId=" + FORM_DATA_DELETE + "&pkId=" + curTreeNodId;
        messageInfo.setContentUrl(url);

        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * 给提交人发信息
     */
    public Long sendMessageToSubmiter(Long shareUserId,String approveName){
        MessageInfo messageInfo = this.getMessageInfo(shareUserId);
        ILocaleString title = new LocaleString();
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        String userName = RequestContext.get().getUserName();
        OrmLocaleValue comments = (OrmLocaleValue)this.getModel().getValue("comments");
        title.setLocaleValue(ResManager.loadResFormat("你好，系统管理员%1%2你提交的%3体系的数据删除，审批意见：%4", "DataDelete_10", "epm-eb-formplugin"
                , new Object[]{userName,approveName,model.getString("name"),comments.getLocaleValue()}));
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(title);

        return MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Builds the shared part of both messages: one recipient, the current user as sender, the
     * current time and the data-delete tag.
     */
    private MessageInfo getMessageInfo(Long shareUserId) {
        MessageInfo messageInfo = new MessageInfo();
        List<Long> userList = new ArrayList<>();
        userList.add(shareUserId);
        messageInfo.setUserIds(userList);
        messageInfo.setSenderId(this.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("数据删除", "DataDelete_11", "epm-eb-formplugin"));

        messageInfo.setMessageTag(tag);
        return messageInfo;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if(e.getReturnData() == null){
            return;
        }
        String actionId = e.getActionId();
        switch (actionId){
            case CLOSE_BACK_SELECTMEMBERS:
                IModelCacheHelper modelCacheHelper = this.getModelCacheHelper(this.getModelId());
                IFormView view = this.getView();
                EntryGrid entry = view.getControl("dimensions");
                int rowIndex = entry.getEntryState().getFocusRow();
                DynamicObject entryData = (DynamicObject)this.getModel().getEntryRowEntity("dimensions", entry.getEntryState().getFocusRow());
                String dimNumber = entryData.getString("dimnumber");
                StringBuilder sb = new StringBuilder();
                StringBuilder msg = new StringBuilder();

                Set<Member> members = new LinkedHashSet<>(16);
                List<MemberCondition> list = new ArrayList<>();
                Long viewId = 0L;
                if (e.getReturnData() instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) e.getReturnData();
                    if (rows != null) {
                        for (DynamicObject row : rows) {
                            MemberCondition memberCondition = new MemberCondition();
                            memberCondition.setNumber(row.getString("number"));
                            memberCondition.setName(row.getString("name"));
                            memberCondition.setRange(row.getString("scope"));
                            this.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                            list.add(memberCondition);

                            viewId = row.getLong("viewid");

                            members.addAll(
                                    modelCacheHelper.getMember(dimNumber, viewId,
                                            memberCondition.getNumber(), Integer.parseInt(memberCondition.getRange())));
                        }
                    }
                }

                //变动过滤挤占、执行；期初过滤预算占用；
                List<String> memberNumbers = new ArrayList<>(members.size());
                for (Member member : members) {
                    String number = member.getNumber();
                    if(!( (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && ("Occupation".equals(number) || "Execute".equals(number)))
                            || (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && "BudgetOccupation".equals(number)) )){
                        memberNumbers.add(number);
                    }
                }

                //数据量大的提示
                List<String> queryMemberNumbers = new ArrayList<>(10);
                if(SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)){
                    for (Member member : members) {
                        if("20".equals(member.getAuditTrailUse()) || "40".equals(member.getAuditTrailUse())){
                           msg.append(member.getName()).append(", ");
                           queryMemberNumbers.add(member.getNumber());
                        }
                    }

                    String dimName = entryData.getString("dimname");
                    if(StringUtils.isNotEmpty(msg.toString())){
                        String msgStr = msg.substring(0,msg.length()-2);

                        Long modelId = this.getModelId();
                        Long datasetId = this.getDatasetId();
                        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
                        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
                        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);

                        SelectCommandInfo query = new SelectCommandInfo();
                        query.addDims(dimNumbers);
                        query.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
                        query.setExcludeNull(true);
                        query.setTop(1);
                        query.addFilter(dimNumber, queryMemberNumbers.toArray(new String[0]));
                        LogStats stats = new LogStats("budget-data-log : ");
                        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                            //有数据则提示
                            if (reader.hasNext()) {
                                view.showTipNotification(ResManager.loadResFormat("删除%1：%2的数据影响较大，请谨慎操作。", "DataDelete_19", "epm-eb-formplugin"
                                        , new Object[]{dimName, msgStr}));
                            }
                        }
                    }
                }


                // Stores the condition JSON, the filtered member numbers, the view id and the
                // display text on the focused row.
                view.getModel().setValue("memberscope",SerializationUtils.toJsonString(list),rowIndex);
                view.getModel().setValue("membersjson",JSON.toJSONString(memberNumbers),rowIndex);
                view.getModel().setValue("viewid",viewId,rowIndex);
                view.getModel().setValue("members",this.getMultiSelectF7ReturnValue(sb),rowIndex);
                break;
            default:

        }
    }

    /**
     * An ONLY range shows just the name; any other range shows the name, the localized joining
     * word and the range name. Each entry ends with a comma that getMultiSelectF7ReturnValue
     * trims.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if(RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BgTemplatePartitionSettingPlugin_9", "epm-eb-formplugin")).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * For example, "A,B," becomes "A,B". When there is no comma past the first character, an empty
     * string is returned.
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {
        return sb.indexOf(",") > 0?sb.substring(0, sb.length() - 1):"";
    }

    /**
     * 弹窗返回
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
            switch (e.getCallBackId()) {
                case BTN_DELETE_DATA:
                    submitRemoveData();
                    break;
                default:
            }
        }
    }



    @Override
    public Long getModelId() {

        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        return model != null?model.getLong("id"):0L;
    }

    public DynamicObject getBusModel() {
        return (DynamicObject)this.getModel().getValue("busmodel");
    }

    public Long getBusModelId() {
        DynamicObject busModel = this.getBusModel();
        return busModel != null?busModel.getLong("id"):0L;
    }


    private DynamicObject getDataset() {
        return (DynamicObject)this.getModel().getValue("dataset");
    }

    /**
     * Returns 0 when no dataset is chosen.
     */
    private Long getDatasetId() {
        DynamicObject dataset = this.getDataset();
        return dataset != null?dataset.getLong("id"):0L;
    }

    /**
     * Clears only the result grid; the dimension rows are left as they are.
     */
    private void clearEntry() {
        this.getModel().deleteEntryData("entryentity");
    }


    /**
     * Queries every dataset dimension with the money measure, skipping null cells, and caps the
     * rows at top. Each dimension with stored members is filtered to them, and dimensions without
     * membersjson are not filtered. A dimension whose stored list is empty, such as "[]", throws
     * KDBizException. Callers pass 1 for the data probe, MAX_ROW_SIZE for the grid and
     * Integer.MAX_VALUE for the backup.
     */
    private SelectCommandInfo getSelectCommandInfo(String[] dimNumbers, int top) throws KDBizException {
        SelectCommandInfo query = new SelectCommandInfo();
        query.addDims(dimNumbers);
        query.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        query.setExcludeNull(true);
        query.setTop(top);
        Map<String, List<String>> members = this.getMemberNums();
        if(members != null) {

            members.entrySet().forEach(p -> {
                if(!p.getValue().isEmpty()) {
                    query.addFilter(p.getKey(), p.getValue().toArray(new String[0]));
                } else {
                    throw new KDBizException(ResManager.loadKDString("当前所选维度成员范围无数据。","DataDelete_20", "epm-eb-formplugin"));
                }
            });
        }
        return query;
    }

    /**
     * Fills the result grid with the cells of the current selection. The custom-dimension counter
     * restarts for every row, so the custom dimensions fill userdefined1, userdefined2 and so on
     * in dataset order. setCustomDimColumnTitle numbers the headers in the same order.
     */
    private void queryShrek() {
        this.clearEntry();
        this.getView().setVisible(Boolean.FALSE, new String[]{"table"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"occperiod"});
        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        List<Dimension> dimensions = cacheHelper.getDimensionList(datasetId);
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
        Map<String, Long> viewIds = cacheHelper.getViewsByDataSet(datasetId);
        int rowIndex = 0;
        IDataModel model = this.getModel();
        // Rows are built inside beginInit/endInit so the grid refreshes once; a KDBizException
        // ends init and shows a tip.
        model.beginInit();
        try {
            SelectCommandInfo query = this.getSelectCommandInfo(dimNumbers, MAX_ROW_SIZE);
            LogStats stats = new LogStats("budget-data-log : ");
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                //有数据则填充明细
                while (reader.hasNext()) {
                    Object[] values = reader.next();
                    if (values == null || values[0] == null) {
                        continue;
                    }
                    int userDefined = 1;
                    rowIndex = model.createNewEntryRow("entryentity");
                    DynamicObject object = model.getEntryRowEntity("entryentity", rowIndex);
                    // Grid rows are not stored records, so they have no id or dimension key and
                    // are tagged with the source "shrek".
                    object.set("id", (Long) null);
                    object.set("table", "shrek");
                    object.set("value", values[0]);
                    object.set("dimkey", (String) null);
                    int dimensionCount = dimensions.size();
                    for (int i = 0; i < dimensionCount; ++i) {
                        Dimension dimension = dimensions.get(i);
                        String showColumn;
                        if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                            showColumn = "userdefined" + userDefined++;
                        } else {

                            showColumn = fieldIndexMap.get(dimension.getNumber());
                        }

                        // values[0] is the amount, so dimension i reads its member number from
                        // values[i + 1]. Each cell shows the member's name and number; a number
                        // not found in the cache leaves the cell empty.
                        Member member = cacheHelper.getMember(dimension.getNumber(), viewIds.get(dimension.getNumber()), (String) values[i + 1]);
                        if (member != null) {
                            object.set(showColumn, member.getName() + " " + member.getNumber());
                        }
                    }
                }
            }
            // The grid is refreshed once after endInit, and the new rows do not mark the form as
            // changed.
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            this.getModel().setDataChanged(false);
        } catch (KDBizException e) {
            this.getModel().endInit();
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 查询数据校验
     * @return
     */
    protected boolean verify() {
        Long modelId = this.getModelId();
        if(IDUtils.isNull(modelId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系", "BgDataAnalysePlugin_5", "epm-eb-formplugin"));
            return false;
        }

        Long datasetId = this.getDatasetId();
        if(IDUtils.isNull(datasetId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "BgDataAnalysePlugin_6", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * 删除原因校验
     * @return
     */
    protected boolean verifyReason(){
        OrmLocaleValue reasion = (OrmLocaleValue)this.getModel().getValue("reasion");
        if(reasion.isEmpty() || StringUtils.isEmpty(reasion.toString())){
            this.getView().showTipNotification(ResManager.loadKDString("请填写删除原因。", "DataDelete_2", "epm-eb-formplugin"));
            return false;
        }

        return true;
    }

    /**
     * Every dimension row needs a stored member list, and the first row without one is named in
     * the tip. A row holding an empty JSON list passes this check, but getSelectCommandInfo
     * rejects it later.
     */
    protected boolean verifyMembers(){
        DynamicObjectCollection dimensions = (DynamicObjectCollection)this.getModel().getEntryEntity("dimensions");
        if(dimensions != null){
            for (DynamicObject dimension : dimensions) {
                String dimname = dimension.getString("dimname");
                String json = dimension.getString("membersjson");
                if(StringUtils.isEmpty(json)){
                    this.getView().showTipNotification(ResManager.loadResFormat("请选择%1维度的成员。", "DataDelete_8", "epm-eb-formplugin"
                            ,new Object[]{dimname}));
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * 查询是否有数据
     * @return
     */
    private boolean verifyData(){
        Long modelId = this.getModelId();
        Long datasetId = this.getDatasetId();
        Dataset dataset = Dataset.of(BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset"));
        IModelCacheHelper cacheHelper = this.getModelCacheHelper(modelId);
        String[] dimNumbers = cacheHelper.getDimensionNums(datasetId);
        try {
            SelectCommandInfo query = this.getSelectCommandInfo(dimNumbers, 1);
            LogStats stats = new LogStats("budget-data-log : ");
            try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cacheHelper.getModelobj(), dataset, query, false, stats)) {
                if (reader.hasNext()) {
                    return true;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前所选维度成员范围没有数据，无需删除。", "DataDelete_22", "epm-eb-formplugin"));
                    return false;
                }
            }
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
    }

    /**
     * 打开删除日志
     */
    private void opendeleteLog() {

        Long modelId = this.getModelId();
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(FORM_DATA_DELETE);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("model",modelId);
        String pk = "model";
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(pk,"=",(Object)this.getModelId()));
        param.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(param);

    }

    /**
     * 打开维度成员明细
     */
    private void openDeleteMemberShow(String dimName,String dimNumber,String memberScope,String membersJson,Long viewId) {

        FormShowParameter param = new FormShowParameter();
        param.setFormId(FORM_DATA_DELETE_MEMBERSHOW);
        param.setCaption(ResManager.loadResFormat("%1维度成员明细", "DataDelete_15", "epm-eb-formplugin", new Object[]{dimName}));
        param.getOpenStyle().setShowType(ShowType.Modal);

        param.setCustomParam("model",this.getModelId());
        param.setCustomParam("viewId",viewId);
        param.setCustomParam("dimNumber",dimNumber);
        param.setCustomParam("memberscope",memberScope);
        param.setCustomParam("membersjson",membersJson);

        this.getView().showForm(param);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent){
        String column = hyperLinkClickEvent.getFieldName(); // 点击F7成员列
        if( "members".equals(column) ) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            if(rowIndex < 0){
                return;
            }

            String dimName = (String)this.getModel().getValue("dimname",rowIndex);
            String dimNumber = (String)this.getModel().getValue("dimnumber",rowIndex);
            String memberScope = (String)this.getModel().getValue("memberscope",rowIndex);
            String membersJson = (String)this.getModel().getValue("membersjson",rowIndex);
            Long viewId = (Long)this.getModel().getValue("viewid",rowIndex);

            if(StringUtils.isNotEmpty(memberScope)){
                openDeleteMemberShow(dimName,dimNumber,memberScope,membersJson,viewId);
            }
        }
    }


    /**
     * 查询按钮
     */
    public void queryData(){
        if (!verify()) {
            return;
        }
        this.queryShrek();
    }

    /**
     * 删除前校验
     */
    public void beforeRemoveData(){
        if (!verifyReason()) {
            return;
        }

        if (!verify()) {
            return;
        }

        if (!verifyMembers()) {
            return;
        }

        String checkData = this.getView().getPageCache().get("checkData");
        if(!"0".equals(checkData)){
            if (!verifyData()) {
                return;
            }
        }


        boolean cubebackup = (boolean)this.getModel().getValue("cubebackup");
        String msg;
        if(!cubebackup){
            msg = ResManager.loadKDString("未同步多维数据库备份数据。删除数据需经系统管理员同意，是否提交审批？", "DataDelete_3", "epm-eb-formplugin");
        }else{
            String backupType = (String)this.getModel().getValue("backuptype");
            if("1".equals(backupType)){
                msg = ResManager.loadKDString("删除数据需要管理员同意，确认要提交审批吗？", "DataDelete_1", "epm-eb-formplugin");
            }else{
                msg = ResManager.loadKDString("数据删除需要系统管理员同意，确认提交系统管理员审批吗？（当前选择的备份方式为增量备份：备份成员选择范围内的数据。注意：若使用备份还原数据，还原前先进行备份操作。）", "DataDelete_23", "epm-eb-formplugin");
            }
        }

        String key = BTN_DELETE_DATA;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(key,this);
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo,callBack);
    }

    /**
     * 提交删除申请
     */
    public void submitRemoveData(){
        // Builds a new request with a fresh global id, in submitted status and unread, taking the
        // model, business model, dataset, reason and backup settings from the form.
        DynamicObject datadelete = BusinessDataServiceHelper.newDynamicObject(FORM_DATA_DELETE);
        long id = GlobalIdUtil.genGlobalLongId();
        datadelete.set("id",id);
        datadelete.set("model",this.getModelId());
        datadelete.set("busmodel",this.getBusModelId());
        datadelete.set("dataset",this.getDatasetId());
        datadelete.set("reasion",this.getModel().getValue("reasion"));

        Long userId = UserUtils.getUserId();
        datadelete.set("creater",userId);
        datadelete.set("modifier",userId);
        datadelete.set("submitter",userId);
        datadelete.set("approver",this.getApproverId());

        Date date = TimeServiceHelper.now();
        datadelete.set("createdate",date);
        datadelete.set("modifydate",date);
        datadelete.set("approvedate",date);
        datadelete.set("approvestatus", DataDeleteApproveStatusEnum.SUBMIT.getNumber());
        datadelete.set("read",0);

        datadelete.set("cubebackup",this.getModel().getValue("cubebackup"));
        datadelete.set("backuptype",this.getModel().getValue("backuptype"));

        // Each form dimension row is copied field by field into the request's dimension entry,
        // numbered from 0, so the approver later reads the same conditions and member numbers.
        DynamicObjectCollection dataDeleteDims = datadelete.getDynamicObjectCollection("dimensions");
        DynamicObjectCollection dimensions = (DynamicObjectCollection)this.getModel().getEntryEntity("dimensions");
        if (dimensions != null) {
            int seq = 0;
            for (DynamicObject dimension : dimensions) {
                DynamicObject dataDeleteDim = new DynamicObject(dimensions.getDynamicObjectType());
                dataDeleteDim.set("seq",seq++);
                dataDeleteDim.set("dimid",dimension.getLong("dimid"));
                dataDeleteDim.set("viewid",dimension.getLong("viewid"));
                dataDeleteDim.set("dimname",dimension.getString("dimname"));
                dataDeleteDim.set("dimnumber",dimension.getString("dimnumber"));
                dataDeleteDim.set("members",dimension.getString("members"));
                dataDeleteDim.set("memberscope",dimension.getString("memberscope"));
                dataDeleteDim.set("membersjson",dimension.getString("membersjson"));

                dataDeleteDims.add(dataDeleteDim);
            }


        }

        // 给审批人发消息
        sendMessageToApprover(this.getApproverId(),String.valueOf(id));

        SaveServiceHelper.save(new DynamicObject[]{datadelete});
        this.writeLog("delete",new MultiLangEnumBridge("数据删除", "DataDelete_11", "epm-eb-formplugin"),new MultiLangEnumBridge("提交数据删除请求", "DataDelete_21", "epm-eb-formplugin"));
        this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "DataDelete_4", "epm-eb-formplugin"));
    }

    /**
     * Returns a constant, so every request is sent to the same approver and only that user passes
     * the approver checks.
     */
    private Long getApproverId() {
        // 审批人固定
        return 1L;
    }


    /**
     * Rebuilds the dimension rows inside beginInit and endInit so the grid refreshes once. It
     * caches the dataset's dimension numbers and ids, creates one row per dimension in dataset
     * order and sets the result-column headers. A null dataset leaves the grid empty.
     */
    protected void loadDimension(DynamicObject dataset) {
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        dataModel.deleteEntryData("dimensions");
        if(dataset != null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(dataset.getLong("id"));
            if(dimensions != null) {
                cacheDimension1(this.getPageCache(), dimensions);
                int[] rows = dataModel.batchCreateNewEntryRow("dimensions", dimensions.size());
                int rowCount = rows.length;
                for(int i = 0; i < rowCount; ++i) {
                    Dimension dimension = dimensions.get(i);
                    dataModel.setValue("dimid", dimension.getId(), rows[i]);
                    dataModel.setValue("dimname", dimension.getName(), rows[i]);
                    dataModel.setValue("dimnumber", dimension.getNumber(), rows[i]);
                }
                this.setCustomDimColumnTitle(dimensions);
            }
        }
        dataModel.endInit();
        this.getView().updateView("dimensions");
    }



    /**
     * Hides every preset and custom result column, then shows the ones for this dataset.
     * Non-preset dimensions are numbered 1, 2 and so on in list order and get their names as
     * headers; for example, the second custom dimension goes to userdefined2.
     */
    private void setCustomDimColumnTitle(List<Dimension> dimensions) {
        EntryGrid entryGrid = this.getControl("entryentity");
        int customdimNum = 1;
        IFormView view = this.getView();
        for (String value : fieldIndexMap.values()) {
            view.setVisible(false, value);
        }
        this.getView().setVisible(false,"userdefined1");
        this.getView().setVisible(false,"userdefined2");
        this.getView().setVisible(false,"userdefined3");
        this.getView().setVisible(false,"userdefined4");
        this.getView().setVisible(false,"userdefined5");
        this.getView().setVisible(false,"userdefined6");
        this.getView().setVisible(false,"userdefined7");
        this.getView().setVisible(false,"userdefined8");
        for(Dimension dimension : dimensions) {
            if(!dimension.isPreset()) {
                String fieldKey = "userdefined" + customdimNum;
                view.setVisible(true, fieldKey);
                entryGrid.setColumnProperty(fieldKey, "header", new LocaleString(dimension.getName()));
                ++customdimNum;
            } else {
                view.setVisible(true, fieldIndexMap.get(dimension.getNumber()));
            }
        }
    }

    private static final String CACHE_DIMENSION = "cache_dimension";

    /**
     * The old entry is removed first, so a dataset with no dimensions never leaves an earlier
     * dataset's map in the cache. The map of dimension number to id is stored as JSON.
     */
    public static void cacheDimension1(IPageCache pageCache, List<Dimension> dimensions){
        if (pageCache == null) {
            return;
        }
        pageCache.remove(CACHE_DIMENSION);
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }

        Map<String, Long> dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
        for (Dimension dimension : dimensions) {
            dimensionMap.put(dimension.getNumber(), dimension.getId());
        }
        pageCache.put(CACHE_DIMENSION, SerializationUtils.toJsonString(dimensionMap));
    }


    protected Map<String, List<String>> getMemberNums() {
        return getMemberNums(this.getModel());
    }

    /**
     * Rows without membersjson are left out of the map, so getSelectCommandInfo does not filter
     * those dimensions. The map is never null; a row holding an empty JSON list maps to an empty
     * list.
     */
    public static Map<String, List<String>> getMemberNums(IDataModel dataModel) {
        Map<String, List<String>> memberMap = new HashMap<>(16);
        DynamicObjectCollection dimensions = (DynamicObjectCollection)dataModel.getEntryEntity("dimensions");
        if (dimensions != null) {
            for (DynamicObject dimension : dimensions) {
                String json = dimension.getString("membersjson");
                if(kd.bos.util.StringUtils.isNotEmpty(json)){
                    List<String> members = (List<String>)JSON.parse(json);
                    memberMap.put(dimension.getString("dimnumber"), members);
                }
            }
        }
        return memberMap;
    }


    /**
     * These two methods give the field keys of the business model and the dataset.
     */
    public String getBizCtrlRangeKey() {
        return "busmodel";
    }

    public String getBizModelKey() {
        return "dataset";
    }


    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        this.loadDimension(this.getDataset());
        this.clearEntry();
    }


}
