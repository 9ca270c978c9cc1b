package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import org.apache.commons.lang.StringUtils;

public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin,
        CommonMethod,TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {


    /**
     * 为true时不处理主维度和成员的值改变
     */
    private boolean notChange = false;
    /**
     * This set is static, so it is shared by every plugin instance in the JVM. It is read here as
     * the whole list of public dimension numbers.
     */
    private static Set<String> publicDimNumbers = new HashSet<>();

    /**
     *
     * 获取该模型数据集上的维度，缓存该模型上的自定义维度
     */
    private void cacheUserdefinedDims() {
        Map<String, String> numberNameMap = new HashMap<>(16);
        QFilter qf = new QFilter("businessmodel", "=", getBizModelId());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset",
                "entryentity.datasetdim.number,entryentity.datasetdim.name",
                qf.toArray());
        if (datasets != null) {
            for (DynamicObject dataset : datasets) {
                String num = dataset.getString("entryentity.datasetdim.number");
                if(StringUtils.isNotBlank(num)){
                    // Numbers are stored in lower case, so lookups into this cache need lower-case
                    // keys. Duplicate numbers across datasets keep the last name read.
                    numberNameMap.put(num.toLowerCase(), dataset.getString("entryentity.datasetdim.name"));
                }

            }
        }
        getPageCache().put("bizmodelDims", SerializationUtils.serializeToBase64(numberNameMap));
    }

    /**
     * 初始化维度下拉框
     */
    private void initDimensionList(Object modelId) {
        //当前分组下已经添加了公式的动态属性
        Set<Object> hadDimNums = new HashSet<>(16);
        Map<String, ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        examineFormulaInfoMap.values().forEach(examineInfo ->
                hadDimNums.addAll(examineInfo.getDynamicInfoCollection().getAllValOfOneProp("dimNum"))
        );
        // 当前模型上尚未添加的公共维度
        QFilter qf = new QFilter("number", "in", publicDimNumbers).and("model", "=", modelId);
        qf.and("number", "not in", hadDimNums);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", "id", qf.toArray());
        if (dims != null) {
            // 当前分组还可以选的指标
            Object[] dimIds = new Object[dims.size()];
            for (int i = 0; i < dims.size(); i++) {
                dimIds[i] = dims.get(i).getLong("id");
            }
            this.getModel().setValue("dimensionlist", dimIds);
        }
    }

    /**
     * 按当前勾稽关系已保存的维度分组初始化维度列表
     */
    private void initPublicDimensionList() {
        Long examineId = ConvertUtils.toLong(((BaseShowParameter) getView().getFormShowParameter()).getPkId());
        // The examine id is concatenated into the SQL. A new page with no primary key gives
        // "fid=null", which matches no rows.
        String sql = "select fbasedataid from t_eb_examine_dimgrop where fid=" + examineId;
        try (DataSet ds = DB.queryDataSet("", DBRoute.of("epm"), sql, null)) {
            List<Object> dimsIds = new ArrayList<>(16);
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                dimsIds.add(row.getLong("fbasedataid"));
            }
            // The list is left untouched when no saved dimension group exists.
            if (!dimsIds.isEmpty()) {
                this.getModel().setValue("dimensionlist", dimsIds.toArray());
            }
        }
    }

    /**
     *  动态属性值改变监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            super.propertyChanged(e);
            String propKey = e.getProperty().getName();
            Object newVal = e.getChangeSet()[0].getNewValue();

            switch (propKey) {
                case "maindimension": {//主维度
                    // The notChange flag suppresses this handler while main dimension and member
                    // values are being set programmatically.
                    if(notChange){
                        return;
                    }
                    // The cached value for the old main dimension is dropped before the expression
                    // control is rebuilt for the new one.
                    getPageCache().remove(propKey);
                    //生成表达式输入控件
                    invokeCustom(initExamineModelPojo(), getView());

                    //重建公式文本
                    CustomControl custom = (CustomControl) this.getView().getControl("examineformultext");
                    JSONObject data = new JSONObject();
                    data.put("operate", "rebuildText");
                    data.put("data", TimeServiceHelper.getTimeStamp());
                    custom.setData(data);

                    ExamineBaseInfo examineBaseInfo = getExamineBaseInfo();
                    // 模板类型为true时不设置视图和成员树
                    if (!"true".equals(examineBaseInfo.getTemplateType())) {
                        if (View.NoViewDimNums.contains(getMainDimensionNumber())) {
                            this.getView().setVisible(false, "combofield");
                        } else {
                            this.getView().setVisible(true, "combofield");
                            Dimension dimension = this.getIModelCacheHelper().getDimension(getMainDimensionNumber());
                            initViewList(dimension.getId(), getModelId());
                        }
                        initDimMemberTree(getMainDimensionNumber());
                    }

                    //切换页签选中公式配置
                    Tab tab = (Tab)this.getView().getControl("tabap2");
                    if(tab!=null){
                        tab.activeTab("formlasetting");
                    }
                    Boolean isApply = (Boolean) this.getModel().getValue("templatetype");
                    // 通知公式配置页面主维度已变更
                    CommandParam com1 =
                            new CommandParam("eb_examine", "eb_examine_formula_config", "mainDimensionChange",
                                    new Object[]{getMainDimensionNumber(),isApply});
                    sendMsg(this.getView(), com1);
                    break;
                }
                case "combofield": {
                    initDimMemberTree(getMainDimensionNumber());
                    break;
                }
                case "membernum": // 逐行设置成员时候
                case "member":
                    if(!notChange){
                        handleDimMemberChange(propKey, newVal);
                    }
                    break;
                case "ebtemplates": {
                    // 通知公式配置页面初始化模板
                    CommandParam com1 = new CommandParam("eb_examine", "eb_examine_formula_config", "initTemplate", new Object[]{});
                    sendMsg(this.getView(), com1);
                    break;
                }
                case "failoverway": {
                    // The old failover value is cleared before updateFailoverVal applies the newly
                    // chosen way, so a value for the previous way is not kept.
                    this.getModel().setValue("failoverval", null);
                    updateFailoverVal(newVal);
                    break;
                }
                case "templatetype":
                    handleTemplateTypeChange(propKey, newVal);
                    break;
                case "formulatemplate": {
                    String currentmemberkey = getPageCache().get("currentmemberkey");
                    ExamineFormulaInfo examineFormulaInfo = null;
                    if (!StringUtils.isEmpty(currentmemberkey)) {
                        Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
                        examineFormulaInfo = formulaInfo.get(currentmemberkey);
                        if (examineFormulaInfo != null) {
                            DynamicObject formulatemplate = (DynamicObject) this.getModel().getValue("formulatemplate");
                            if (formulatemplate != null) {
                                examineFormulaInfo.setTemplateId(formulatemplate.getLong("id"));
                                examineFormulaInfo.setTemplateName(formulatemplate.getString("name"));
                            } else {
                                examineFormulaInfo.setTemplateId(null);
                                examineFormulaInfo.setTemplateName("");
                            }
                            updataFormulaInfoCache(formulaInfo);
                            handleShowNameAndSelectDim(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (KDBizException e2) {
            throw e2;
        } catch (Exception e2) {
            log.error(e2);
            throw new KDBizException(ResManager
                .loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin",
                    new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * 按是否模板类型折叠下方面板，并重置公式面板
     */
    private void handleTemplateTypeChange(String propKey, Object newVal) {
        SplitContainer splRptRule = (SplitContainer) getControl("splitcontainerap4");
        // Unboxing newVal throws NullPointerException when the value is null. Inside
        // propertyChanged that is turned into the generic error.
        if((Boolean)newVal){
            splRptRule.hidePanel(SplitDirection.down, true );
            splRptRule.setCollapse("splitpanelap9", true);
        }else{
            splRptRule.hidePanel(SplitDirection.down, false );
            splRptRule.setCollapse("splitpanelap9", false);
        }
        // 重置公式面板
        showExamineFormulaSetting(OperationStatus.EDIT, null);
    }

    /**
     * 处理表格改变事件
     */
    private void handleDimMemberChange(String propKey, Object newVal) {
        try {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            EntryGrid entryentity = this.getView().getControl("entryentity");
            int sizeInt = entryentity.getEntryData().getEndIndex();
            // The current row index has to fall inside the grid's loaded rows. If the member range
            // changed underneath, the row may be gone, and the user is asked to reopen the range
            // rather than have a wrong row written.
            if (rowIndex + 1 > sizeInt) {
                throw new KDBizException(
                        ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围",
                                "RuleManagePlugin3_41", "epm-eb-formplugin", new Object[]{}));
            }
            Dimension dimension =
                    this.getIModelCacheHelper().getDimension(this.getModel().getValue("dimnumber", rowIndex).toString());
            String dimNum = dimension.getNumber();
            String value;
            // A null or empty value means the member was cleared. Both the row's membernum and the
            // cached pick are wiped so that stale data cannot be re-applied.
            if (newVal == null || "".equals(newVal)) {
                value = "";
                this.getModel().setValue("membernum", "", rowIndex); //清除成员信息
                getPageCache().remove(propKey);
            } else {
                // The member number is read back from the row, not from the event value, so a
                // change to either "member" or "membernum" resolves the same way.
                value = (String) this.getModel().getValue("membernum", rowIndex);
            }


            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
            String currentmemberkey = getPageCache().get("currentmemberkey");
            String optionType = "add";
            DynamicInfoCollection formulaInfo = null;
            ExamineFormulaInfo examineFormulaInfo = null;
            //编辑的时候
            if (!StringUtils.isEmpty(currentmemberkey)) {
                examineFormulaInfo = getFormulaInfo().get(currentmemberkey);
                if (examineFormulaInfo != null) {
                    formulaInfo = examineFormulaInfo.getDynamicInfoCollection();
                }
                optionType = "formulaEdit";
            }
            if (formulaInfo == null) {
                //创建勾稽成员信息集合
                formulaInfo =
                        new DynamicInfoCollection(
                                ResManager.loadKDString("勾稽成员信息", "ExamineMemberEditPlugin_0",
                                        "epm-eb-formplugin",
                                        new Object[]{}), new String[]{"id", "number", "name", "dimNum", "templateId", "templateName", "viewNum"});
            }
            //成员
            DynamicInfoCollection.InfoObject infoObject = formulaInfo.getInfoByOneProp("dimNum", dimension.getNumber());
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(value)) { // 清除选中值
                //按选中行重置公式的显示名称和参与维度
                resetFormulaInfoSelectDim(examineFormulaInfo);
                if (infoObject != null) {
                    // 处理科目
                    if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                        // 将科目相关信息也清除掉
                        formulaInfo.setAccountId(0L);
                        formulaInfo.setDatasetId(0L);
                    }
                    // 移除该维度的成员信息
                    formulaInfo.removeInfoByOneProp("dimNum", dimension.getNumber());
                }
            } else {  // 设置选中值
                // 处理从缓存中取出来的值
                String infoString = this.getPageCache().get(propKey);
                // The picked member details come from the page cache under the property key. If
                // nothing was cached, nothing is updated.
                if (kd.epm.eb.common.utils.StringUtils.isEmpty(infoString)) {
                    return;
                }
                List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(infoString, List.class);
                Map<String, Object> map = list.get(0);// 因为是单选，只要第一个即可
                if (infoObject == null) {
                    String viewNum = null;
                    Object viewid = map.get("viewid");
                    if (viewid != null) {
                        View view = dimension.getView(IDUtils.toLong(viewid));
                        if (view != null) {
                            viewNum = view.getNumber();
                        }
                    }
                    // Only five values are given against the seven declared properties, with
                    // viewNum in the fifth position rather than at its declared index.
                    formulaInfo.addInfo(new Object[]{map.get("id"), map.get("number"), map.get("name"), dimNum, viewNum});
                } else {  //更新该维度已有的成员信息
                    infoObject.setValueByPropName("id", Long.parseLong(map.get("id").toString()));
                    infoObject.setValueByPropName("number", map.get("number").toString());
                    infoObject.setValueByPropName("name", map.get("name").toString());
                    Object viewid = map.get("viewid");
                    if (viewid != null) {
                        View view = dimension.getView(IDUtils.toLong(viewid));
                        if (view != null) {
                            infoObject.setValueByPropName("viewNum", view.getNumber());
                        }
                    }
                }

                if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                    //更新科目ID和数据集ID
                    Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, map.get("number").toString());
                    // The account member must resolve in the model cache, because its id and
                    // dataset id are copied into the collection. If it does not, the change stops
                    // here with a tip.
                    if (account == null) {
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("请先选择“科目”。",
                                        "ExamineMemberEditPlugin_2", "epm-eb-formplugin",
                                        new Object[]{}));
                        return;
                    }
                    formulaInfo.setAccountId(account.getId());
                    formulaInfo.setDatasetId(account.getDatasetId());
                }
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                showFormulaDim(examineFormulaInfo);
            }
            newDealFormulaMembBackInfo(formulaInfo, optionType, examineFormulaInfo);
        } catch (KDBizException e2) {
            throw e2;
        } catch (Exception e2) {
            log.error("handleDimMemberChange error:", e2);
            throw new KDBizException(ResManager
                .loadKDString("维度成员改变处理出现异常。", "ExamineMemberEditPlugin_4",
                    "epm-eb-formplugin", new Object[]{}));
        }
    }

    // 按表格选中行重置公式的显示名称和参与维度
    private void resetFormulaInfoSelectDim(ExamineFormulaInfo examineFormulaInfo) {
        EntryGrid entryentity = this.getView().getControl("entryentity");
        if (examineFormulaInfo == null) {
            return;
        }
        int[] selectRows = entryentity.getSelectRows();
        StringBuilder showVal = new StringBuilder();
        StringBuilder selectDim = new StringBuilder();
        for (int selectRow : selectRows) {
            DynamicObject dataentity = (DynamicObject) this.getModel().getEntryRowEntity("entryentity", selectRow);
            // Empty rows are skipped, so they add nothing to the show name or to the selected
            // dimensions.
            if(dataentity == null || StringUtils.isEmpty( dataentity.getString("member"))){
                // 没有行会有空的，筛一下
                continue;
            }
            // 存名称
            showVal.append(dataentity.getString("dim")).append("|").append(dataentity.getString("member"));
            selectDim.append(dataentity.getString("dimNumber")).append("|");
        }
        if(showVal.length()>0){
            examineFormulaInfo.setFormulaShowName(showVal.toString());
        }
        if(selectDim.length()>0){
            // The trailing '|' is dropped from the joined dimension numbers. When no selected row
            // has a member, the main dimension alone becomes the participating dimension.
            examineFormulaInfo.setSelectDim(selectDim.substring(0, selectDim.length() - 1));
        }else{
            examineFormulaInfo.setSelectDim(getMainDimensionNumber());
        }
    }

    /**
     * 成员处理完成后返回的信息
     */
    private void newDealFormulaMembBackInfo(DynamicInfoCollection formulaMemberInfo, String backKey, ExamineFormulaInfo examineFormulaInfo) {
        handleShowNameAndSelectDim(formulaMemberInfo, backKey, examineFormulaInfo);
        showFormulaDim(examineFormulaInfo);
    }

    /**
     * 公式显示的名称，以及参与的维度
     */
    private void handleShowNameAndSelectDim(DynamicInfoCollection formulaMemberInfo, String backKey, ExamineFormulaInfo examineFormulaInfo) {
        StringBuilder showVal = new StringBuilder();
        if (examineFormulaInfo!=null) {
            resetFormulaInfoSelectDim(examineFormulaInfo);
            if (examineFormulaInfo.getTemplateName() != null) {
                showVal.append(examineFormulaInfo.getTemplateName()).append('|');// 放入模板
            }
        }
        String showType = (String) this.getView().getPageCache().get("showType");
        // 给个默认值
        showType = kd.epm.eb.common.utils.StringUtils.isEmpty(showType)? "1":showType;

        StringBuilder mainDimInfo = new StringBuilder();
        // 获取主维度
        Object maindimension = this.getView().getModel().getValue("maindimension");
        if (maindimension == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin",
                            new Object[]{}));
            return;
        }
        // 拿到主维度
        String[] split = maindimension.toString().split("-");
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));

        // 拿出参与的维度
        String[] splitDim = null;
        if (examineFormulaInfo != null && StringUtils.isNotEmpty(examineFormulaInfo.getSelectDim())) {
            splitDim = examineFormulaInfo.getSelectDim().split("\\|");
        }

        //勾稽成员信息名称
        for (DynamicInfoCollection.InfoObject info : formulaMemberInfo.getValues()) {
            // 主维度
            if (dimension.getNumber().equals((String) info.getValueByPropName("dimNum"))) {
                if("1".equals(showType)){
                    mainDimInfo.append(dimension.getName()).append('|').append((String) info.getValueByPropName("name"));
                }else if("2".equals(showType)){
                    mainDimInfo.append(dimension.getNumber()).append('|').append((String) info.getValueByPropName("number"));
                }else {
                    mainDimInfo.append(dimension.getName()).append(":").append(dimension.getNumber()).append('|').append((String) info.getValueByPropName("name")).append(":").append((String) info.getValueByPropName("number"));
                }
                mainDimInfo.append('|');
            }
            if (splitDim != null && splitDim.length > 0) {
                for (String dim:splitDim) {
                    if(dim.equals(info.getValueByPropName("dimNum"))){
                        Dimension dimension1 = modelCacheHelper.getDimension(dim);
                        if("1".equals(showType)){
                            showVal.append(dimension1.getName()).append("|").append((String) info.getValueByPropName("name"));
                        }else if ("2".equals(showType)) {
                            showVal.append(dim).append("|").append((String) info.getValueByPropName("number"));
                        } else {
                            showVal.append(dimension1.getName()).append(":").append(dimension1.getNumber())
                                .append("|").append((String) info.getValueByPropName("name")).append(":")
                                .append((String) info.getValueByPropName("number"));
                        }
                        showVal.append('|');
                    }
                }
            }
        }
        // With no template name and no selected dimension text, the main dimension's member is
        // used. If that is also absent, only the main dimension itself is shown, so the name is
        // never empty on this path and the error branch below is not reached.
        if (showVal.length() == 0) {
            if(mainDimInfo.length()!=0){
                showVal.append(mainDimInfo);
            }else{
                if("1".equals(showType)){
                    showVal.append(dimension.getName());
                }else if("2".equals(showType)){
                    showVal.append(dimension.getNumber());
                }else {
                    showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
                }
                showVal.append('|');
            }

        }
        if(showVal.length()!=0){
            CustomControl customControl = this.getView().getControl("examineformultext");
            // Key is "formult" plus the current millisecond time, so two adds within the same
            // millisecond would share a key and the later entry would overwrite the earlier one in
            // the formula map; an edit replaces it with the cached current key.
            String memberKey = "formult" + System.currentTimeMillis();
            Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
            // Every fragment appended above ends with a '|' separator, so the last character is
            // dropped. For example, "Account|Cash|" becomes "Account|Cash".
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            this.getModel().setValue("formulashowname", newShowVal);
            // On edit the front end already holds the text, so only an updateText payload of the
            // form {"key","text"} is sent. On add, a new text node is inserted through
            // packAddText.
            if(backKey.equals("formulaEdit")){ //编辑前端那边没有插入
                memberKey = this.getPageCache().get("currentmemberkey");
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                StringBuilder sb = new StringBuilder();
                sb.append("{\"");
                sb.append(memberKey);
                sb.append("\",\"");
                sb.append(newShowVal);
                sb.append("\"}");
                data.put("data", sb.toString());
                customControl.setData(data);
            }else{
                customControl.setData(packAddText(memberKey,newShowVal));
            }

            // The key written here is what later template and member changes look up in the
            // formula map, so a new formula becomes the current one from this point on.
            getPageCache().put("currentmemberkey", memberKey);
            this.getView().sendFormAction(this.getView());
            formulaMemberInfo.setName(newShowVal);
            if(examineFormulaInfo == null){
                examineFormulaInfo = new ExamineFormulaInfo();
            }
            examineFormulaInfo.setFormulaShowName(newShowVal);
            examineFormulaInfo.setDynamicInfoCollection(formulaMemberInfo);
            formultInfo.put(memberKey, examineFormulaInfo);
            updataFormulaInfoCache(formultInfo);
            this.getView().getPageCache().put("datachange","true");//数据变动处理
            this.getView().setVisible(true,"flexpanelap6");
        }else {
            throw new KDBizException(ResManager
                    .loadKDString("成员信息返回出错", "EbExamineEditPlugin_18",
                            "epm-eb-formplugin", new Object[]{}));
        }
    }
}
