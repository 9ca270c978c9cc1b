package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.olap.service.view.ViewGroupManager;
import kd.epm.eb.olap.service.view.bean.DimensionView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin
        implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {

    /**
     * 控制单据数据变动监听是否触发
     */
    private boolean notChange = false;

    /**
     * 业务模型所有维度
     */
    private List<Dimension> bizAllDims;

    /**
     * 显示勾稽公式选维度的界面
     *
     * @param examineFormulaInfo 当前的勾稽公式信息
     */
    private void showFormulaDim(ExamineFormulaInfo examineFormulaInfo) {
        if (examineFormulaInfo == null) {
            return;
        }
        int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("entryentity");
        //数据集维度
        long datasetId = examineFormulaInfo.getDynamicInfoCollection().getDatasetId();
        // Only the dimensions of the formula's dataset become rows. Set order is unspecified, so
        // row order can differ between openings.
        Set<String> dataSetDims = getAllDims(datasetId, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        //业务模型维度
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        // All dimensions of the business model are loaded once per plugin instance and then
        // reused.
        if (bizAllDims == null) {
            bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        //显示公式维度面板
        this.getView().setVisible(true, new String[]{"flexpanelap811"});
        String mainDimensionNumber = this.getMainDimensionNumber();
        // This flag is set before the entry rows are rebuilt so the change listener can ignore the
        // programmatic setValue calls below. It is not reset in this method.
        this.notChange = true;
        IDataModel dataModel = this.getModel();
        // The grid is cleared and recreated with exactly one row per dataset dimension. rowIndex
        // below then runs from 0 to size-1 in set iteration order.
        dataModel.deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", dataSetDims.size());
        //行索引
        int rowIndex = 0;
        StringBuilder defShowName = new StringBuilder();
        String selectDim = examineFormulaInfo.getSelectDim();
        String[] split = null;
        List<Integer> selectRows = new ArrayList<>(16);
        // The stored selection is a "|"-separated list of dimension numbers. Each one matching a
        // row's number marks that row for selection.
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(selectDim)) {
            split = selectDim.split("\\|");
        }
        //所有的维度视图
        Map<Long, List<DimensionView>> viewByModelId = ViewGroupManager.getInstance().getViewByModelId(this.getModelId());
        for (String dimNum : dataSetDims) {
            // Every dataset dimension number must resolve in the model cache, otherwise
            // getDimension returns nothing usable and the next line fails.
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            dimNum = dimension.getNumber();
            dataModel.setValue("dimnumber", dimNum, rowIndex);
            String dimName = dimension.getName();
            dataModel.setValue("dim", dimName, rowIndex);
            if (split != null) {
                for (String dim : split) {
                    if (dim.equals(dimNum)) {
                        selectRows.add(rowIndex);
                    }
                }
            }
            if (examineFormulaInfo != null && examineFormulaInfo.getDynamicInfoCollection() != null &&
                    !examineFormulaInfo.getDynamicInfoCollection().isEmpty()) {
                StringBuilder sb = new StringBuilder();
                //数据集中的维度
                for (DynamicInfoCollection.InfoObject infoObject : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                    // The item's "dimNum" must be non-null, since toString is called on it for
                    // every info object scanned.
                    if (dimension.getNumber().equals(infoObject.getValueByPropName("dimNum").toString())) {
                        String name = infoObject.getValueByPropName("name") == null ? "" : infoObject.getValueByPropName("name").toString();
                        // The main dimension row is selected, and its "dimension|member" pair
                        // feeds the default display name. Example: dimension "Entity" with member
                        // "Beijing" gives "Entity|Beijing".
                        if (mainDimensionNumber.equals(infoObject.getValueByPropName("dimNum").toString())) {
                            entryGrid.selectRows(rowIndex);
                            defShowName.append(dimName).append("|").append(name);
                        }
                        if (infoObject.getValueByPropName("number") != null) {
                            dataModel.setValue("membernum", infoObject.getValueByPropName("number").toString(), rowIndex);
                        }
                        if (infoObject.getValueByPropName("name") != null) {
                            dataModel.setValue("member", name, rowIndex);
                            sb.append(name).append(",");
                        }
                        if (infoObject.getValueByPropName("viewNum") != null) {
                            dataModel.setValue("viewnum", infoObject.getValueByPropName("viewNum").toString(), rowIndex);
                            List<DimensionView> dimensionViews = viewByModelId.get(dimension.getId());
                            if (CollectionUtils.isNotEmpty(dimensionViews)) {
                                // The stored view number is matched against this dimension's
                                // views. The row's view name stays empty when there is no match.
                                Optional<DimensionView> first = dimensionViews.stream().filter(x -> x.getNumber().equals(infoObject.getValueByPropName("viewNum"))).findFirst();
                                if (first.isPresent()) {
                                    dataModel.setValue("view", first.get().getName(), rowIndex);
                                }
                            }
                        }
                    }
                }
            }
            rowIndex++;
        }
        //默认选中当前行的勾稽公式维度行
        if (selectRows.size() > 0) {
            // Explicitly stored selections replace the default main-dimension selection, with the
            // current row kept as the focused row.
            entryGrid.selectRows(selectRows.stream().mapToInt(Integer::intValue).toArray(), currentDimRowInt);
        }
        //默认显示的选中维度
        getModel().setValue("formulashowname", kd.epm.eb.common.utils.StringUtils.isEmpty(examineFormulaInfo.getFormulaShowName()) ? defShowName.toString()
                : examineFormulaInfo.getFormulaShowName());
        if (examineFormulaInfo.getTemplateId() != null) {
            getModel().setValue("formulatemplate", examineFormulaInfo.getTemplateId());
        } else {
            // An empty string clears the template field when the formula has no template.
            getModel().setValue("formulatemplate", "");
        }
    }

    /**
     * 根据前端传过来的维度+维度视图获取真实的维度视图
     *
     * @param viewNum    视图编码
     * @param dimsionId  维度id
     */
    private DimensionView getViewByViewNum(String viewNum,Long dimsionId){
        Map<Long, List<DimensionView>> viewByModelId = ViewGroupManager.getInstance().getViewByModelId(this.getModelId());
        List<DimensionView> dimensionViews = viewByModelId.get(dimsionId);
        if (CollectionUtils.isNotEmpty(dimensionViews)) {
            Optional<DimensionView> first = dimensionViews.stream().filter(x -> x.getNumber().equals(viewNum)).findFirst();
            if (first.isPresent()) {
                return first.get();
            }
        }
        return null;
    }

    /**
     * 显示维度F7选择界面
     */
    private void showDimmensionF7() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        Set<String> addDims = getAllDims(null, this.getBizModelId()).stream().map(x -> x.getNumber()).collect(Collectors.toSet());
        Object maindimension = this.getModel().getValue("maindimension");
        // 清除单据头已选的勾稽关系维度
        if (maindimension != null) {
            // The header value is expected as "x-number". Only the part after the first hyphen is
            // treated as a dimension number to exclude.
            String[] s = maindimension.toString().split("-");
            if (s != null && s.length > 1) {
                addDims.remove(s[1]);
            }
        }
        // 清除这一轮已操作的勾稽关系维度
        String json = getPageCache().get("examineModelPojo");
        // Reading the pojo assumes "examineModelPojo" is already in the page cache, since its
        // getters are called without a null check.
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        if (examineDimensionExamineRangePojoList != null && !examineDimensionExamineRangePojoList.isEmpty()) {
            addDims.removeAll(examineDimensionExamineRangePojoList.stream().map(x -> x.getNumberString()).collect(Collectors.toSet()));
        }
        // 清除这一轮已操作的分组勾稽关系维度
        Set<ExamineGroup> examineGroups = examineModelPojo.getExamineGroupExamineRangePojoList();
        if (examineGroups != null && !examineGroups.isEmpty()) {
            for (ExamineGroup examineGroup : examineGroups) {
                if (examineGroup.getDimMemberRangeMap() != null) {
                    addDims.removeAll(examineGroup.getDimMemberRangeMap().keySet());
                }
            }
        }
        // If every dimension was removed, the "in" filter gets an empty set and the list shows
        // nothing.
        qfBuilder.add(new QFilter("number", "in", addDims));
        showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));
        showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
        this.getView().showForm(showParameter);
    }

    /**
     * 显示勾稽关系公式项设置
     */
    private void showExamineFormulaSetting(OperationStatus operationStatus, CustomEventArgs e) {
        this.getView().setVisible(true, new String[]{"flexpanelap19"});
        Boolean isApply = (Boolean) getModel().getValue("templatetype");
        String openType;
        // The Boolean is unboxed here, so a null "templatetype" throws.
        if (isApply) {
            openType = "isDim";
            //收起下方的维度分割面板
            SplitContainer splRptRule = this.getControl("splitcontainerap4");
            splRptRule.hidePanel(SplitDirection.down, true);
            splRptRule.setCollapse("splitpanelap9", true);
        } else {
            openType = e == null ? "isTemplate" : e.getEventName();
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        String currentMemberKey = "";
        // A member key exists only when an edit event is passed. Otherwise the key is "" and the
        // page id becomes "<pageId>_".
        if (e != null && operationStatus.equals(OperationStatus.EDIT)) {
            JSONObject param = JSONObject.parseObject(e.getEventArgs());
            currentMemberKey = param.getString("currentKey");
            getPageCache().put("currentmemberkey", currentMemberKey);
            formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
        }
        getPageCache().put("openType", openType);
        // Any floating copy of the formula page is closed first so it is never open beside the
        // inline one.
        String floatPageId = getPageCache().get("floatPageId");
        if (StringUtils.isNotEmpty(floatPageId)) {
            IFormView floatView = this.getView().getView(floatPageId);
            if (floatView != null) {
                floatView.close();
            }
        }
        // If a page with this key is already open, it is sent a command to switch its open type
        // and member instead of opening a second page.
        if (hasMutexPageOpen(currentMemberKey)) {
            CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config", openType, new Object[]{this.getMainDimensionNumber(), currentMemberKey});
            sendMsg(getView(), com);
            return;
        }

        String pageId = this.getView().getPageId() + "_" + currentMemberKey;
        cachePageId(getPageCache(), "eb_examine_formula_config", pageId);
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.setCustomParam("isViewStatus", this.isViewStatus());
        formShowParameter.setCustomParam("mainDimensionNumber", this.getMainDimensionNumber());
        // 传递体系和业务模型
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizModelId", getBizModelId());
        formShowParameter.setFormId("eb_examine_formula_config");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽公式项设置", "EbExamineEditPlugin_65", "epm-eb-formplugin", new Object[0]));
        StyleCss css = new StyleCss();
        css.setWidth("100%");
        css.setHeight("100%");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap24");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setPageId(pageId);
        // The status is cached so the floating version can reopen with the same status later.
        getPageCache().put("operationStatus", SerializationUtils.toJsonString(operationStatus));
        formShowParameter.setStatus(operationStatus);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 打开浮动界面
     */
    private void floatExamineFormulaSetting() {
        this.getView().setVisible(false, new String[]{"flexpanelap19"});
        FormShowParameter formShowParameter = new FormShowParameter();
        String currentMemberKey = getPageCache().get("currentmemberkey");
        formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
        // The floating page uses a "float" suffix on the key so it does not collide with the
        // inline page's id.
        if (hasMutexPageOpen(currentMemberKey + "float")) {
            return;
        }
        String pageId = this.getView().getPageId() + "_" + currentMemberKey + "float";
        cachePageId(getPageCache(), "eb_examine_formula_config", pageId);

        // The float page id is cached so the inline opener can close it later.
        getPageCache().put("floatPageId", pageId);
        String openType = getPageCache().get("openType");
        formShowParameter.setCustomParam("openType", openType);
        formShowParameter.setCustomParam("isViewStatus", this.isViewStatus());
        formShowParameter.setCustomParam("mainDimensionNumber", this.getMainDimensionNumber());
        // 传递体系和业务模型
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizModelId", getBizModelId());
        formShowParameter.setFormId("eb_examine_formula_config");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽公式项设置", "EbExamineEditPlugin_65", "epm-eb-formplugin", new Object[0]));
        StyleCss css = new StyleCss();
        css.setWidth("80%");
        css.setHeight("60%");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomLeft);
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.getOpenStyle().setNoSwitchFocus(false);
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setPageId(pageId);
        String operationStatusString = getPageCache().get("operationStatus");
        OperationStatus operationStatus = SerializationUtils.fromJsonString(operationStatusString, OperationStatus.class);
        formShowParameter.setStatus(operationStatus);
        // showForm is called once without and once with the close callback.
        this.getView().showForm(formShowParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "floatClosed"));
        this.getView().showForm(formShowParameter);
    }

    private boolean hasMutexPageOpen(String formId) {
        String pageId = this.getView().getPageId();
        // A page counts as open when a view exists under "<thisPageId>_<key>". Both openers build
        // their ids the same way.
        return this.getView().getView(pageId + "_" + formId) != null;
    }

    /**
     * 勾稽关系分组F7界面
     */
    private void showExamineGroupListF7() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory_f7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", getBizModelId());
        String json = getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        // The group set must be non-null here, unlike in showDimmensionF7, which checks it. The
        // ids are passed as JSON so the F7 can mark groups already chosen.
        Set<Long> ids = examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x -> x.getId()).collect(Collectors.toSet());
        paramsMap.put("currentids", JsonUtils.getJsonString(ids));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 勾稽关系分组查看界面
     */
    private void showExamineGroupEditF7(kd.epm.eb.common.examine.domain.ExamineGroup examineGroup) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_examinecategory");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> paramsMap = new HashMap<>(16);
        paramsMap.put("model", this.getModelId());
        paramsMap.put("businessmodel", examineGroup.getBizModelId());
        TreeNode clickNode = new TreeNode();
        clickNode.setId(examineGroup.getId().toString());
        // The group needs a non-null parent id, since toString is called on it.
        clickNode.setParentid(examineGroup.getParentId().toString());
        HashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("name", examineGroup.getName());
        clickNode.setData(map);

        paramsMap.put("clickNodePageParam", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(clickNode));
        showParameter.setCustomParams(paramsMap);
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
        // 以查看状态打开
        paramsMap.put("needLockMemberScope", "1");
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setCaption(ResManager.loadKDString("勾稽关系分组", "ExamineCategoryAddPlugin_14", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * 移除公式文本中已不存在的公式信息缓存
     */
    private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
        Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
        Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
        String showKey = null;
        while (it.hasNext()) {
            showKey = it.next().getKey();
            // A cache entry is dropped when its key no longer appears anywhere in the formula
            // text. The match is a plain substring test, so a key contained inside another
            // remaining key survives.
            if (newFormulaStr.indexOf(showKey) == -1) {
                it.remove();
            }
        }
        // The pruned map is written back so later reads of the formula cache see only items still
        // in the text.
        updataFormulaInfoCache(formulaInfo);
        return formulaInfo;
    }

    /**
     * 模板内容变化,前端回传command
     */
    private void dealNewTextCommand(String newFormulaStr) {
        // 获得当前操作
        String operation = getPageCache().get("currentOperation");
        // The switch throws NullPointerException if "currentOperation" was never put into the page
        // cache. Any value other than the two cases is ignored.
        switch (operation) {
            case "beforeSave":
            case "beforeAddNew":
                // 生成基于所选成员、勾稽点的唯一编码
                String number = (String) this.getModel().getValue("number");
                String mainDimensionNumber = getMainDimensionNumber();
                // Numbering needs a main dimension. The tip stops the operation, so the button is
                // never clicked.
                if (StringUtils.isBlank(mainDimensionNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                // 获得主维度选择的成员
                String memberNumber = "";
                Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
                // The member is taken from the first cached formula item that holds the main
                // dimension. Iteration order of the map therefore decides which member seeds the
                // number when several items hold it.
                for (ExamineFormulaInfo dynamicInfoCollection : formulaInfo.values()) {
                    DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum", mainDimensionNumber);
                    if (infoObject != null) {
                        memberNumber = (String) infoObject.getValueByPropName("number");
                        break;
                    }
                }
                // The formula must contain a member of the main dimension, since that member is
                // part of the generated number.
                if (StringUtils.isBlank(memberNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin", new Object[]{}));
                    return;
                }
                // A new number is generated only for a blank number or one containing "copy".
                // Existing numbers are kept as they are, even if the main member in the formula
                // changed.
                if (StringUtils.isBlank(number)) {
                    // 新建单据
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
                    dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
                    dynamicObject.set("modelid", this.getModelId());
                    String newNumber = getNewNumber(dynamicObject);
                    this.getModel().setValue("number", newNumber);
                    Label shownumber = this.getControl("shownumber");
                    shownumber.setText(newNumber);
                } else if (number.contains("copy")) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");
                    dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
                    dynamicObject.set("modelid", this.getModelId());
                    String newNumber = getNewNumber(dynamicObject);
                    this.getModel().setValue("number", newNumber);
                    Label shownumber = this.getControl("shownumber");
                    shownumber.setText(newNumber);
                }
                // 验证数据合法性，如果不合法，则提示错误信息
                String errorInfo = verifyNameAndNumber();
                if (StringUtils.isNotEmpty(errorInfo)) {
                    this.getView().showTipNotification(errorInfo);
                    break;
                }
                // 根据公式信息缓存修改单据中公式字符串
                changeObject2StrB4Save(number, newFormulaStr);

                // The button key is derived from the pending operation name. "beforeSave" becomes
                // "btnsave" and "beforeAddNew" becomes "btnaddnew", so the buttons must keep those
                // keys.
                String controlKey = operation.toLowerCase().replaceAll("before", "btn");
                Button btnSave = this.getControl(controlKey);
                // Clicking the real button only happens after numbering, validation and formula
                // conversion. An early return or break above leaves the operation unperformed.
                btnSave.click();
                break;
            default:
                break;
        }

    }

    private String getNewNumber(DynamicObject dynamicObject) {
        String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
        // A null from the code rule service aborts the whole save or add-new with a business
        // exception rather than building a number like "X_null".
        if (number == null) {
            throw new KDBizException(ResManager.loadKDString("平台编码生成器获取编码失败，请重试。", "EbExamineEditPlugin_52", "epm-eb-formplugin", new Object[0]));
        }
        // Leading zeros are stripped from the generated serial and it is appended to the
        // "dimension:member" seed. Example: seed "Entity:E01" with serial "000123" gives
        // "Entity:E01_123".
        number = dynamicObject.get("number") + ("_" + number.replaceAll("^(0+)", ""));
        // If the composed number already exists in eb_examine for this model, another code is
        // requested. Each retry goes one level deeper into recursion, so it ends only when the
        // code rule yields an unused serial.
        if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number).and("model", "=", getModelId()).toArray())) {
            number = getNewNumber(dynamicObject);
        }
        return number;
    }

}
