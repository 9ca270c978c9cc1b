/*
 * Backs a form that adds, edits or views one node of a tree of examine category groups, together
 * with an entry grid that holds one member scope per dimension. When the form opens, it reads the
 * clicked tree node from a serialized page parameter, fills the code, name, parent and grid from
 * it, and then makes sure the grid has a row for every dimension of the business model. Clicking a
 * scope cell opens a range picker, and its close callback writes the chosen members into the row
 * as display text and as JSON. The OK button saves the category inside a transaction and then
 * rebuilds the member quote records for it. State passes between events through the page cache
 * keys "close" and "currId", not through fields.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ExamineCategoryAddPlugin extends MainSubAbstractFormPlugin {

    private static final String BUTTON_OK = "button_ok";
    private static final String MODEL_KEY = "model";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String ENTRYENTITY = "entryentity";
    private static final String MEMBERSCOPE = "memberscope";
    /**
     * Name of the custom parameter that controls locking. Only the literal value "0" leaves the
     * entry grid editable when an existing group is opened in edit or view mode.
     */
    private static final String LOCK_SIGN = "needLockMemberScope";

    /**
     * Deserializes the clicked tree node from "clickNodePageParam". In EDIT or VIEW mode that node
     * is the record itself, which is loaded by id and copied into the form. In ADDNEW mode the
     * node becomes the parent of the new record. Every status then runs initDimMemberScope, so the
     * grid is always completed against the business model's dimensions.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);
            FormShowParameter customParam = super.getView().getFormShowParameter();
            TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
            if (Objects.equals(OperationStatus.EDIT, customParam.getStatus()) || Objects.equals(OperationStatus.VIEW, customParam.getStatus())) {
                String clickId = clickNode.getId();
                DynamicObject editObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(clickId), "eb_examinecategory");
                getModel().setValue("code", editObj.get("code"));
                getModel().setValue("name", editObj.getString("name"));
                // A parent id that is "0" or blank means the node sits at the top level, so the
                // business model id is stored as its parent instead.
                if (!"0".equals(clickNode.getParentid()) && !StringUtils.isBlank(clickNode.getParentid())) {
                    getModel().setValue("parent", clickNode.getParentid());
                } else {
                    getModel().setValue("parent", getBizModelId());
                }
                getModel().setValue(ENTRYENTITY, editObj.getDynamicObjectCollection(ENTRYENTITY));
                String rootTreeString = (String) customParam.getCustomParam("cacheExamineGroupTreeParam");
                // A name is looked up only when the parent is a real category, meaning neither "0"
                // nor the business model id. Any other parent shows the fixed root group label.
                if (!"0".equals(clickNode.getParentid()) && !getBizModelId().toString().equals(clickNode.getParentid())) {
                    if (StringUtils.isBlank(rootTreeString)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(clickNode.getParentid()), "eb_examinecategory");
                        String parentName;
                        if (dynamicObject == null) {
                            // The database record is missing, so the name is taken from the node's
                            // own data map. This assumes that data is a HashMap with a "name"
                            // entry.
                            parentName =  ((HashMap) clickNode.getData()).get("name").toString();
                        } else {
                            parentName =dynamicObject.getString("name");
                        }
                        getModel().setValue("parentshow", parentName);
                    } else {
                        TreeNode rootTree = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootTreeString);
                        // The parent is searched for in the deserialized tree, passing 10 as the
                        // depth argument. If it is not found, the root label is used.
                        TreeNode parentNode = rootTree.getTreeNode(clickNode.getParentid(), 10);
                        if (parentNode != null) {
                            getModel().setValue("parentshow",parentNode.getText());
                        } else {
                            getModel().setValue("parentshow", ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                } else {
                    getModel().setValue("parentshow", ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
                }
                // The code identifies the record and cannot be edited once the record exists. The
                // grid is enabled only when the lock parameter is exactly "0", so a missing
                // parameter leaves it disabled.
                getView().setEnable(false, new String[]{"code"});
                getView().setEnable("0".equals(customParam.getCustomParam("needLockMemberScope")), new String[]{ENTRYENTITY});
                getPageCache().put("isSave", "1");
            } else if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
                // For a new record the clicked node's id must be numeric, because Long.parseLong
                // throws otherwise. That error is then rewrapped by the generic handler below.
                getModel().setValue("parent", Long.parseLong(clickNode.getId()));
                getModel().setValue("parentshow", clickNode.getText());
            }

            this.initDimMemberScope();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These three keys are the cases that click dispatches on.
        this.addClickListeners(new String[]{BUTTON_OK, MEMBERSCOPE, "parentshow"});
    }

    /**
     * Closing is intercepted only while the page cache "close" flag is not "true" and the model
     * has unsaved changes. In that case the close is cancelled and a confirmation with callback id
     * "barclose" is shown instead.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            super.beforeClosed(e);

            String close = getPageCache().get("close");
            if (!"true".equals(close)) {
                boolean dataChanged = this.getModel().getDataChanged();
                if (dataChanged) {
                    String message = ResManager.loadKDString("您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "BgTaskPackageEditPlugin_1", "epm-eb-formplugin", new Object[0]);
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("barclose", this));
                    e.setCancel(true);
                }
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75",
                "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * The flag is set before close() is called. close() fires beforeClosed again while the model
     * is still dirty, and without the flag the confirmation would appear a second time.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String key = event.getCallBackId();
        if ("barclose".equals(key) && MessageBoxResult.Yes.getValue() == event.getResult().getValue()) {
            getPageCache().put("close", "true");
            this.getView().close();
        }

    }

    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case BUTTON_OK:
                // A form opened in VIEW mode saves nothing, so OK simply closes it.
                OperationStatus status =  super.getView().getFormShowParameter().getStatus();
                if (Objects.equals(OperationStatus.VIEW, status)) {
                    this.getView().close();
                } else {
                    boolean isSaveSuccess;
                    // saveCategory runs inside a required transaction. A thrown exception writes a
                    // failure log, marks the transaction for rollback and is rethrown with its
                    // original message. A validation failure returns false without throwing, so
                    // nothing further happens and the form stays open.
                    try (TXHandle th = TX.required("saveCategory")) {
                        try {
                            isSaveSuccess = this.saveCategory();
                        } catch (Exception e1) {
                            writeLog("save", new MultiLangEnumBridge("保存", "ExamineCategoryAddPlugin_0", "epm-eb-formplugin"),
                                    new MultiLangEnumBridge("分类保存失败", "ExamineCategoryAddPlugin_1", "epm-eb-formplugin"), false);
                            th.markRollback();
                            throw new KDBizException(e1.getMessage());
                        }
                    }
                    // The status is read again here to choose between the modify log and the add
                    // log after a successful save.
                    if (isSaveSuccess) {
                        if (Objects.equals(OperationStatus.EDIT, status)) {
                            MultiLangEnumBridge msgStr = new MultiLangEnumBridge("勾稽关系分组修改", "ExamineListPlugin_61", "epm-eb-formplugin");
                            MultiLangEnumBridge msgResStr = new MultiLangEnumBridge("勾稽关系分组修改成功", "ExamineListPlugin_62", "epm-eb-formplugin");
                            writeLog("save", msgStr, msgResStr);
                        } else {
                            MultiLangEnumBridge msgStr = new MultiLangEnumBridge("勾稽关系分组新增", "ExamineListPlugin_63", "epm-eb-formplugin");
                            MultiLangEnumBridge msgResStr = new MultiLangEnumBridge("勾稽关系分组新增成功", "ExamineListPlugin_64", "epm-eb-formplugin");
                            writeLog("addnew", msgStr, msgResStr);
                        }
                        //保存成功后，再保存成员条件引用关系
                        Long modelId = this.getModelId();
                        // This block runs after the transaction handle is closed, so the quote
                        // rebuild is not part of the category save transaction.
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                        List<MemberQuoteDao> quotes = Lists.newLinkedList();
                        Map<String, List<MemberCondition>> dimRangeInfo = this.getDimRangeInfo();
                        // saveCategory puts "currId" in the page cache in both the add branch and
                        // the edit branch before it returns true. The key is therefore always
                        // present on this path.
                        String currId = getPageCache().get("currId");
                        long resourceId = Long.parseLong(currId);
                        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
                            String dimNum = entry.getKey();
                            Dimension dimension = modelCacheHelper.getDimension(dimNum);
                            List<MemberCondition> rangeInfos = entry.getValue();
                            if (rangeInfos == null || rangeInfos.isEmpty()) {
                                continue;
                            }
                            for (MemberCondition rangeInfo : rangeInfos) {
                                String memberNum = rangeInfo.getNumber();
                                // Variable members are resolved by model, dimension and number in
                                // eb_periodvariable and recorded with the VARIABLE type. Ordinary
                                // members are resolved through the dimension cache using the row's
                                // view id. Members that cannot be found in either way are skipped
                                // silently.
                                if (TemplateVarCommonUtil.checkIsVar(memberNum, dimNum)) {
                                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "id",new QFilter(MODEL_KEY, "=", modelId).and("dimension.id", "=", dimension.getId()).and("number","=",memberNum).toArray());
                                    if(Objects.nonNull(dynamicObject)){
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                } else {
                                    Member member = dimension.getMember(IDUtils.toLong(rangeInfo.getViewId()), memberNum);
                                    if (member != null) {
                                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), member.getId(), MemberQuoteResourceEnum.ExamineGroup, resourceId));
                                    }
                                }
                            }
                        }
                        //清空数据
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService" , "delete", new Object[]{MemberQuoteResourceEnum.ExamineGroup.getType(), Lists.newArrayList(resourceId)});
                        //保存数据
                        if(!quotes.isEmpty()){
                            // All existing quotes for this resource id were deleted just above.
                            // When every scope has been cleared, the group is therefore left with
                            // no quote records, and this save is skipped.
                            DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService" , "save", new Object[]{quotes});
                        }
                        // The parent form receives "ok". The close flag is then set so that
                        // beforeClosed does not ask about unsaved changes.
                        this.getView().returnDataToParent("ok");
                        getPageCache().put("close", "true");
                        this.getView().close();
                    }
                }
                break;
            case MEMBERSCOPE:
                memberScopeClick();
                break;
            case "parentshow":
                showParentGroup();
                break;
            default:
        }
    }

    /**
     * Opens the category picker as a modal form. It passes the model, the business model, the raw
     * clicked node string and "currentids", which is the JSON of a set that is empty when sent.
     * The picker's result comes back to closedCallBack with action "parentGroupChange", and the
     * current form status is copied to the picker.
     */
    private void showParentGroup() {
        Set<Long> ids = new HashSet(16);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory_f7_s");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", this.getBizModelId());
        String clickNode = (String) getView().getFormShowParameter().getCustomParam("clickNodePageParam");
        if (StringUtils.isNotEmpty(clickNode)) {
            paramsMap.put("clickNodePageParam", clickNode);
        }
        paramsMap.put("currentids", JsonUtils.getJsonString(ids));
        showParameter.setStatus(this.getView().getFormShowParameter().getStatus());
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "parentGroupChange"));
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Checks run in this order: code format, name format, then uniqueness. Each failure shows a
     * tip and returns false. A true result means the record was saved and "currId" holds its id,
     * which the caller needs to rebuild the quotes.
     */
    private boolean saveCategory() {
        String code = (String) this.getModel().getValue("code");
        if (!this.checkCode(code)) {
            return false;
        } else {
            OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
            String nameString = name.getLocaleValue();
            if (!this.checkName(nameString)) {
                return false;
            }
            FormShowParameter customParam = this.getView().getFormShowParameter();
            TreeNode clickNode = (TreeNode) ObjectSerialUtil.deSerializedBytes((String) customParam.getCustomParam("clickNodePageParam"));
            // In ADDNEW mode the clicked node is the parent, so this id is used only in the edit
            // branch, as the id of the record being updated.
            Long clickId = Long.parseLong(clickNode.getId());
            DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
            Long parentId;
            Integer clickLevel;
            // A null parent means the group is placed at the root. The business model id becomes
            // the stored parent with level 0, so the new level is 1. For example, a parent with
            // level 2 gives the new record level 3.
            if (parent != null) {
                parentId = ((DynamicObject) this.getModel().getValue("parent")).getLong("id");
                clickLevel = ((DynamicObject) this.getModel().getValue("parent")).getInt("level");
            } else {
                parentId = this.getBizModelId();
                clickLevel = 0;
            }

            long modelId = this.getModelId();
            long businessModelId = (Long) customParam.getCustomParam("businessmodel");
            if (Objects.equals(OperationStatus.ADDNEW, customParam.getStatus())) {
                if(!checkUniqueCodeAndName(code, nameString, modelId, businessModelId, null)){
                    return false;
                }
                DynamicObject newNode = BusinessDataServiceHelper.newDynamicObject("eb_examinecategory");
                newNode.set("id", DBServiceHelper.genGlobalLongId());
                newNode.set(MODEL_KEY, modelId);
                newNode.set("businessModel", businessModelId);
                newNode.set("isleaf", Integer.valueOf(1));
                newNode.set("code", code);
                newNode.set("name", name);
                newNode.set("parent", parentId);
                newNode.set("level", clickLevel + 1);
                newNode.set("creater", UserUtils.getUserId());
                newNode.set("createdate", TimeServiceHelper.now());
                newNode.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
                newNode.set("rangediminfo",reduceDimRange2DBStr());
                // The id is cached before the save so the caller can find the record even though
                // the save helper's return value is not used.
                getPageCache().put("currId",newNode.getString("id"));
                SaveServiceHelper.save(new DynamicObject[]{newNode});
                // The parent is reloaded and marked as no longer a leaf only when its level is
                // neither 0 nor 2. For example, a parent at level 1 is updated, while root parents
                // (level 0) and level-2 parents are left unchanged.
                if (clickLevel != 2 && clickLevel != 0) {
                    DynamicObject parentNode = BusinessDataServiceHelper.loadSingle(parentId, "eb_examinecategory");
                    parentNode.set("isleaf", Integer.valueOf(0));
                    parentNode.set("modifier", UserUtils.getUserId());
                    parentNode.set("modifydate", TimeServiceHelper.now());
                    SaveServiceHelper.save(new DynamicObject[]{parentNode});
                }

                writeLog(code, "addnew",new MultiLangEnumBridge("新增","ExamineCategoryAddPlugin_2","epm-eb-formplugin")
                        ,new MultiLangEnumBridge("编号“%1$s”新增成功。","ExamineCategoryAddPlugin_4","epm-eb-formplugin"),
                        new String[]{code});
            } else {
                // In edit mode the record's own id is passed, so its unchanged code and name do
                // not count as duplicates. The code itself is never written in this branch.
                if(!checkUniqueCodeAndName(code, nameString, modelId, businessModelId, clickId)){
                    return false;
                }
                DynamicObject editNode = BusinessDataServiceHelper.loadSingle(clickId, "eb_examinecategory");
                editNode.set("name", name);
                editNode.set("modifier", UserUtils.getUserId());
                editNode.set("modifydate", TimeServiceHelper.now());
                editNode.set("rangediminfo",reduceDimRange2DBStr());
                editNode.set("parent", parentId);
                editNode.set("level", clickLevel + 1);
                editNode.set(ENTRYENTITY, getModel().getEntryEntity(ENTRYENTITY));
                getPageCache().put("currId",editNode.getString("id"));
                SaveServiceHelper.save(new DynamicObject[]{editNode});
                writeLog(code, "save",new MultiLangEnumBridge("修改","ExamineCategoryAddPlugin_5","epm-eb-formplugin")
                        ,new MultiLangEnumBridge("编号“%1$s”修改成功。","ExamineCategoryAddPlugin_6","epm-eb-formplugin"),
                        new String[]{code});
            }
            // The model's examine group cache is cleared after either branch, so later reads load
            // the changed tree.
            ExamineServiceImpl.getInstance().clearExamineGroupCache(modelId);

            return true;
        }
    }

    /**
     * The match is (name = name OR code = code) within the same model and business model. Any hit
     * rejects the save. For example, a new code "G1" with a new name is still rejected if another
     * group in the model already uses code "G1". Only the current locale's name is compared.
     */
    private boolean checkUniqueCodeAndName(String code , String name ,long modelId,long businessModelId,Long currentIdLong) {
        QFilter qf = new QFilter("name", "=", name).or(new QFilter("code", "=", code));
        QFilter qfModel = new QFilter(MODEL_KEY, "=", modelId).and("businessmodel", "=", businessModelId);
        if(currentIdLong != null) {
            qfModel.and(new QFilter("id", "!=", currentIdLong));
        }
        DynamicObjectCollection categorys = QueryServiceHelper.query("eb_examinecategory", "id", new QFilter[]{qf, qfModel});
        if (categorys != null && categorys.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该编码/名称已存在，请重新编辑。", "ExamineCategoryAddPlugin_11", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private boolean checkName(String name) {
        // The name must be 1 to 50 characters drawn only from ASCII letters, digits and the CJK
        // range U+4E00 to U+9FA5. "Group 1" and "Group_1" both fail, because spaces and
        // underscores are not allowed.
        if (name != null && !StringUtils.isBlank(name)) {
            String regex = "^[a-zA-Z0-9\\u4E00-\\u9FA5]{1,50}$";
            boolean ismatch = Pattern.matches(regex, name);
            if (!ismatch) {
                this.getView().showTipNotification(ResManager.loadKDString("名称只能输入中文、英文和数字。", "ExamineCategoryAddPlugin_9", "epm-eb-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "", "epm-eb-formplugin", new Object[0]));
            return false;
        }
    }

    private boolean checkCode(String code) {
        if (StringUtils.isBlank(code)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码不能为空。", "", "epm-eb-formplugin", new Object[0]));
            return false;
        } else {
            // Pattern.matches requires the whole string to match, so "A_1" passes and "A-1" fails.
            // A code of 51 characters fails as well.
            String regex = "[A-Za-z0-9_]{1,50}";
            if (!Pattern.matches(regex, code)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能使用数字、字母和下划线。", "BgmdModelSaveValidator_6", "epm-eb-cube", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * The model id comes from the "model" custom parameter. It is used as the key for the model
     * and member property caches throughout the form.
     */
    public Long getModelId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("model");
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * 展示维度成员条件
     */
    private void initDimMemberScope() {
        // Existing rows are kept: their dimension numbers are collected, and their view and
        // display text are rebuilt from the stored JSON. Rows without a dimension number are
        // deleted. Then one new row is appended for each business-model dimension that does not
        // yet have a row.
        Long bizModelId = getBizModelId();
        // 模型缓存
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);

        // 已存在的维度
        Set<String> existDimNums = new HashSet<>(16);
        List<Integer> emptyRows = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                String dimNumber = object.getString("dimnumber");
                if (StringUtils.isNotEmpty(dimNumber)) {
                    existDimNums.add(dimNumber);
                    String memberScopeJson = object.getString("memberscopejson");
                    if (StringUtils.isNotEmpty(memberScopeJson)) {
                        // The stored JSON is parsed back into conditions so the display columns
                        // can be regenerated. Those columns are not stored in this form.
                        List<MemberCondition> members = (List<MemberCondition>) kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(memberScopeJson, new TypeReference<List<MemberCondition>>() {}, new Feature[0]);
                        // 成员集合 默认第一个成员拿viewId
                        if (CollectionUtils.isNotEmpty(members)) {
                            // The view shown for the row is taken from the first condition's view
                            // id only, even when the scope has several conditions.
                            View view = modelCacheHelper.getDimension(dimNumber).getView(IDUtils.toLong(members.get(0).getViewId()));
                            if (view != null) {
                                object.set("view", view.getName());
                            }
                            String memberScopeShow = members.toString();
                            // List.toString produces "[A, B]", and the brackets are cut off so the
                            // cell shows "A, B".
                            object.set(MEMBERSCOPE, memberScopeShow.substring(1, memberScopeShow.length() - 1));
                        }
                    }
                } else {
                    // seq is one-based while deleteEntryRows expects zero-based indexes. For
                    // example, seq 3 becomes index 2.
                    emptyRows.add(object.getInt("seq") - 1);
                }
            }
        }

        if (emptyRows.size() > 0) {
            this.getModel().deleteEntryRows(ENTRYENTITY, emptyRows.stream().mapToInt(Integer::intValue).toArray());
        }

        // The number of new rows equals the business-model dimension count minus the dimensions
        // already present. The indexes array is consumed in the order the missing dimensions
        // appear, using i as the cursor.
        if (dimensionList.size() - existDimNums.size() > 0) {
            // The row fills happen between beginInit and endInit, so they count as initialization
            // rather than user edits. updateView then refreshes the grid afterwards.
            this.getModel().beginInit();
            int[] indexs = getModel().batchCreateNewEntryRow(ENTRYENTITY, dimensionList.size() - existDimNums.size());
            int i = 0;
            for (Dimension dimension : dimensionList) {
                if (!existDimNums.contains(dimension.getNumber())) {
                    DynamicObject rowEntity = getModel().getEntryRowEntity(ENTRYENTITY, indexs[i]);
                    rowEntity.set("dimname", dimension.getName());
                    rowEntity.set("dimnumber", dimension.getNumber());
                    i++;
                }
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * The row used is the first selected grid row, or row 0 when nothing is selected. The Entity
     * dimension gets the organization picker, and every other dimension gets the generic range
     * picker.
     */
    private void memberScopeClick() {
        int curRow = getCurFocusRow();
        String dimNumber = (String) getModel().getValue("dimnumber", curRow);
        if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            openOrgSelect(curRow);
        } else {
            showMulTiF7(dimNumber, curRow);
        }
    }

    private void showMulTiF7(String number, int curRow) {
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        Long bizModelId = this.getBizModelId();
        RangeF7Param param = new RangeF7Param();
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            // A fresh RangeF7Param may have no filter list yet, so one is created before the data
            // type filter is added.
            List<QFilter> qFilterList = param.getqFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            // Metric members whose data type is text, date or enum are filtered out of the picker.
            // Selection is limited to one member.
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(), MetricDataTypeEnum.DATE.getIndex(),
                    MetricDataTypeEnum.ENUM.getIndex());
            qFilterList.add(new QFilter("datatype", "not in", notNumber));
            //指标的参数不支持复数选择
            param.setqFilters(qFilterList);
            param.setSingleSelect(true);
        }
        param.setEnableView(false);
        param.setCloseCallBack(new CloseCallBack(this, MEMBERSCOPE));
        // 启用权限
        param.setNeedPermCheck(true);
        // 业务模型id：有维度权限
        param.setBizModelId(bizModelId);
        // 返回默认选中的值
        List<MemberCondition> list = getCurDimMemberScope(curRow);
        // The picker opens on the view of the first stored condition, or on view 0 when there is
        // none. A non-numeric view id string would make Long.parseLong throw.
        Long viewId = 0L;
        if (CollectionUtils.isNotEmpty(list)) {
            String viewStr = list.get(0).getViewId();
            if (StringUtils.isNotEmpty(viewStr)) {
                viewId = Long.parseLong(viewStr);
            }
        }

        Dimension dimension = modelCache.getDimension(number);
        // getCurDimMemberScope blanks every id, so doSetId resolves each condition's id again
        // against the current cache before the list is handed to the picker as preselection.
        list.forEach(e->doSetId(modelCache,memberPropCache,dimension,e));
        param.setCon_list(list);

        // 启用成员属性配置
        param.setUserRange(this.getUserRange());
        param.setIsNeedVar("isNeedVar");
        param.setOpenProperty(true);
        // 展示组
        param.setEnableView(true);
        //排除下属
        param.setShowExclude(true);

        // Conditions flagged as removed are passed as exclusion ids. This relies on doSetId having
        // filled their ids just before.
        Set<Long> excludeIds = list.stream().filter(e->!Objects.isNull(e.getRemoveBoolean()) && e.getRemoveBoolean().equals(Boolean.TRUE)).map(e->ObjUtils.getLong(e.getId())).collect(Collectors.toSet());
        param.setExcludeMemberIds(excludeIds);

        CustomF7utils.openCustomF7Range(getModelId(), number, viewId, this.getView(), param);
    }

    /**
     * Mirrors showMulTiF7 for the Entity dimension, with no data type filter and no single-select
     * limit. An empty FormShowParameter is attached for the picker to use.
     */
    private void openOrgSelect(int curRow) {
        CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
        // 模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        RangeF7Param param = new RangeF7Param();
        // 成员回调
        param.setCloseCallBack(closeCallBack);
        param.setBizModelId(getBizModelId());


        param.setOpenProperty(true);
        param.setEnableView(false);
        // 权限校验
        param.setNeedPermCheck(true);
        // 返回默认选中的值
        List<MemberCondition> list = getCurDimMemberScope(curRow);

        Long viewId = 0L;
        if (CollectionUtils.isNotEmpty(list)) {
            String viewStr = list.get(0).getViewId();
            if (StringUtils.isNotEmpty(viewStr)) {
                viewId = Long.parseLong(viewStr);
            }
        }

        // Ids are resolved against the Entity dimension, not against the row's stored dimension
        // number.
        Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
        list.forEach(e->doSetId(modelCache,memberPropCache,dimension,e));
        param.setCon_list(list);

        // 启用成员属性配置
        param.setUserRange(this.getUserRange());
        FormShowParameter formShowParameter = new FormShowParameter();

        param.setShowParameter(formShowParameter);
        param.setIsNeedVar("isNeedVar");
        param.setEnableView(true);
        //排除下属
        param.setShowExclude(true);

        Set<Long> excludeIds = list.stream().filter(e->!Objects.isNull(e.getRemoveBoolean()) && e.getRemoveBoolean().equals(Boolean.TRUE)).map(e->ObjUtils.getLong(e.getId())).collect(Collectors.toSet());
        param.setExcludeMemberIds(excludeIds);

        CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewId, this.getView(), param);

    }

    /**
     * Fills memberCondition's id according to its kind: property value, period variable or plain
     * member. When no match is found, the id keeps whatever it held before, which after
     * getCurDimMemberScope is an empty string.
     */
    private void doSetId(IModelCacheHelper modelCache,MemberPropCache memberPropCache,Dimension dimension,MemberCondition memberCondition) {
        if (memberCondition.isProp()) {
            // The property key is the part of the long number before the first '!'. For example,
            // "abc!x" gives "abc".
            String prop = memberCondition.getLongnumber().split("!")[0];
            CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), prop, memberCondition.getNumber());
            if (propertyValue != null) {
                memberCondition.setId(propertyValue.getId() + "");
            }
        } else if (memberCondition.isVariable()) {
            QFilter qFilter = new QFilter(MODEL_KEY, "=", getModelId());
            qFilter.and("number", "=", memberCondition.getNumber());
            qFilter.and("dimension", "=", dimension.getId());
            DynamicObject dyo = QueryServiceHelper.queryOne("eb_periodvariable", "id", qFilter.toArray());
            if (dyo != null) {
                memberCondition.setId(dyo.getString("id"));
            }
        } else {
            // A missing or unparsable view id is swallowed and leaves the lookup on view 0.
            Long viewId = 0L;
            try {
                viewId = Long.parseLong(memberCondition.getViewId());
            } catch (Exception e) {}
            Member member = modelCache.getMember(dimension.getNumber(), viewId, memberCondition.getNumber());
            if (member != null) {
                memberCondition.setId(member.getId() + "");
            }
        }
    }

    /**启用成员属性配置的编码*/
    private List<String> getUserRange(){
        // Returns the same five codes on every call, as a fresh mutable list. It is passed to
        // setUserRange by both picker paths.
        List<String> useRange =new ArrayList<>(10);
        useRange.add("10");
        useRange.add("40");
        useRange.add("50");
        useRange.add("90");
        useRange.add("110");
        return useRange;
    }

    /**
     * Only the first selected index is used when several rows are selected.
     */
    private int getCurFocusRow (){
        EntryGrid control = (EntryGrid) this.getControl(ENTRYENTITY);
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return 0;
        }
        return selectRows[0];
    }


    /**
     * A null or empty JSON cell gives an empty mutable list, so callers can forEach over it and
     * add to it without null checks.
     */
    private List<MemberCondition> getCurDimMemberScope(int row) {
        Object memberScopeJson = getModel().getValue("memberscopejson", row);
        if (memberScopeJson == null || StringUtils.isEmpty(memberScopeJson.toString())) {
            return new ArrayList<>(0);
        }
        List<MemberCondition> memberConditions = (List<MemberCondition>) kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(memberScopeJson.toString(),
                new TypeReference<List<MemberCondition>>() {}, new Feature[0]);
        // 传参前将id置空
        for (MemberCondition memberCondition : memberConditions) {
            // The blanked ids are restored by doSetId in the picker paths. getDimRangeInfo and the
            // quote rebuild use only number, view id and range, so they never depend on these ids.
            memberCondition.setId("");
        }
        return memberConditions;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id tells which modal closed: the member scope picker opened by showMulTiF7 or
        // openOrgSelect, or the parent picker opened by showParentGroup.
        if (MEMBERSCOPE.equals(event.getActionId())) {
            memberScopeAfterSelect(event);
        } else if ("parentGroupChange".equals(event.getActionId())) {
            handleParentChange(event);
        }
    }

    /**
     * The picker may return either a list selection, from which the first row's primary key is
     * taken, or a HashSet, from which its first element is taken. Any other type leaves the target
     * at 0, and nothing changes.
     */
    private void handleParentChange(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        if (returnData == null) {
            return;
        }
        long toExamineGroup = 0L;
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection returnRows = (ListSelectedRowCollection)returnData;
            if (returnRows.isEmpty()) {
                return;
            }
            toExamineGroup = IDUtils.toLong(returnRows.get(0).getPrimaryKeyValue());
        } else if (returnData instanceof HashSet) {
            HashSet<?> returnSet = (HashSet<?>) returnData;
            Object id = returnSet.stream().findFirst().get();
            toExamineGroup = IDUtils.toLong(id);
        }
        // Choosing the business model itself means the root. The parent is cleared, so
        // saveCategory falls back to the business model id with level 0.
        if (getBizModelId() == toExamineGroup) {
            getModel().setValue("parentshow",ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
            getModel().setValue("parent", null);
        } else {
            // 不等于0  需要改变上级节点  为0 则不做处理
            if (toExamineGroup != 0L) {
                // A category id that no longer exists is ignored, and the previous parent is kept.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toExamineGroup, "eb_examinecategory");
                if (dynamicObject != null) {
                    getModel().setValue("parentshow", dynamicObject.getString("name"));
                    getModel().setValue("parent", dynamicObject.getLong("id"));
                }
            }
        }

    }


    /**
     * A single returned object is wrapped so one loop handles both single and multiple selection.
     * dimnumber is read without a row index, so it comes from the entry's current row. The picker
     * must have been opened from that same row.
     */
    private void memberScopeAfterSelect(ClosedCallBackEvent evt) {
        Object obj = evt.getReturnData();
        if (obj == null) {
            return;
        }
        DynamicObjectCollection returnData = null;
        if (obj instanceof DynamicObject) {
            returnData = new DynamicObjectCollection();
            returnData.add((DynamicObject) obj);
        } else {
            returnData = (DynamicObjectCollection) obj;
        }
        String dimNumber = (String) getModel().getValue("dimnumber");
        List<MemberCondition> members = new ArrayList<>(10);
        IModelCacheHelper modelCacheHelper = getModelCacheHelper();
        View view = null;
        for (DynamicObject returnDatum : returnData) {
            int scope = returnDatum.getInt("scope");
            String name = returnDatum.getString("name");
            String number = returnDatum.getString("number");
            String type = returnDatum.getString("type");
            String longNumber = returnDatum.getString("longnumber");
            // The condition is built with an empty third argument and the scope as a string. Its
            // variable, property and exclude flags are derived from the returned row so that
            // doSetId and the exclusion list can use them later.
            MemberCondition memberCondition = new MemberCondition(number, name, "", String.valueOf(scope));
            memberCondition.setId(returnDatum.getString("mid"));
            memberCondition.setLongnumber(longNumber);
            memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
            memberCondition.setRemoveBoolean(returnDatum.getBoolean("exclude"));
            memberCondition.setViewId(returnDatum.getString("viewid"));
            // Only the first returned row's view id sets the view shown for the row, which matches
            // how initDimMemberScope reads it back.
            if (view == null) {
                view = modelCacheHelper.getDimension(dimNumber).getView(returnDatum.getLong("viewid"));
            }
            members.add(memberCondition);
        }
        if (members.size() > 0) {
            String memberScopeShow = members.toString();
            getModel().setValue(MEMBERSCOPE, memberScopeShow.substring(1, memberScopeShow.length() - 1));
            getModel().setValue("memberscopejson", SerializationUtils.toJsonString(members));
            if (view != null) {
                getModel().setValue("view", view.getName());
            }
        } else {
            // An empty selection clears the display text, the JSON and the view together. The
            // cells are therefore never left out of step with one another.
            getModel().setValue(MEMBERSCOPE, null);
            getModel().setValue("memberscopejson", null);
            getModel().setValue("view", null);
        }
        // The modifier and time are stamped on every return from the picker, including an empty
        // selection.
        getModel().setValue("scopemodifier", UserUtils.getUserId());
        getModel().setValue("scopemodifytime", TimeServiceHelper.now());
    }

    // 组织成数据库可持久化的字符串
    private String reduceDimRange2DBStr(){
        // Each dimension becomes "(dim|num!range,...)", with the trailing comma overwritten by
        // ')'. For example, dimension Account with members A range 10 and B range 20 gives
        // "(Account|A!10,B!20)". An empty list would give "(dim| )", and an empty map gives "".
        Map<String, List<MemberCondition>> dimRangeInfo = this.getDimRangeInfo();
        StringBuilder dimInfoStr = new StringBuilder();
        for (Map.Entry<String, List<MemberCondition>> entry : dimRangeInfo.entrySet()) {
            String dimNum = entry.getKey();
            List<MemberCondition> rangeInfos = entry.getValue();
            dimInfoStr.append('(');
            dimInfoStr.append(dimNum);
            dimInfoStr.append('|');
            if (rangeInfos == null || rangeInfos.isEmpty()) {
                dimInfoStr.append(" ,");
            } else {
                for (MemberCondition rangeInfo : rangeInfos) {
                    String memberNum = rangeInfo.getNumber();
                    String range = rangeInfo.getRange();
                    dimInfoStr.append(memberNum);
                    dimInfoStr.append('!');
                    dimInfoStr.append(range);
                    dimInfoStr.append(',');
                }
            }
            dimInfoStr.setCharAt(dimInfoStr.length() - 1,')');
        }
        return dimInfoStr.toString();
    }


    /**取界面维度范围组合*/
    private Map<String, List<MemberCondition>> getDimRangeInfo() {
        // Insertion order follows the grid rows, so the stored string and the quote list follow
        // row order. Rows without conditions are left out. If two rows share a dimension number,
        // the later row's scope replaces the earlier one.
        Map<String, List<MemberCondition>> dimRangeInfo = new LinkedHashMap<>(16);
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        for (int i = 0; i < rowCount; i++) {
            List<MemberCondition> curDimMemberScope = getCurDimMemberScope(i);
            if (CollectionUtils.isNotEmpty(curDimMemberScope)) {
                String dimNumber = (String) getModel().getValue("dimnumber", i);
                dimRangeInfo.put(dimNumber, curDimMemberScope);
            }
        }
        return dimRangeInfo;
    }


    /**
     * The user clearing the scope text also clears the JSON, and the change is stamped. Non-empty
     * edits to the text leave the JSON as it is. Only the first change in the change set is
     * examined.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (MEMBERSCOPE.equals(key)) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = getModel().getValue(MEMBERSCOPE, rowIndex);
            if (value == null || StringUtils.isEmpty(value.toString())) {
                getModel().setValue("memberscopejson", null);
                getModel().setValue("scopemodifier", UserUtils.getUserId());
                getModel().setValue("scopemodifytime", TimeServiceHelper.now());
            }
        }
    }

    /**
     * The business model id comes from the "businessmodel" custom parameter. It serves both as the
     * dimension filter and as the parent id for top-level groups.
     */
    private Long getBizModelId(){
        FormShowParameter customParam = this.getView().getFormShowParameter();
        return (Long) customParam.getCustomParam("businessmodel");
    }


    private IModelCacheHelper getModelCacheHelper(){
        return ModelCacheContext.getOrCreate(this.getModelId());
    }

}
