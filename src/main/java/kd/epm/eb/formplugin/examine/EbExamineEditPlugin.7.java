package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.variable.VariableDto;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.service.view.bean.DimensionView;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 勾稽关系定义编辑页面
 *
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener, Serializable {

    private List<Dimension> bizAllDims;

    @Override
    public void click(EventObject evt) {
        try {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //底部查看
        if ("showname".equals(key)||"shownumber".equals(key)) {
            // The show name and show number buttons fall through to the if/else chain below, which
            // has no branch for them.
            showExamineBaseInfo();
        }

        if ("close".equals(key)) {
            getView().setVisible(false, "flexpanelap19");
            getView().setVisible(true, "advconap11");

        } else if ("float".equals(key)) {
            //执行浮动 修改操作
            floatExamineFormulaSetting();
        } else if (key.equals("searchbefore21")) {
            //往上查找前一条记录
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap21", "treeviewapCacheKey21", "treeviewapList21",
                    "treeviewapFocus21", "treeviewapOldNodeCache21", TreeSearchUtil.SearchBtnStatus.LEFT));

        } else if (key.equals("searchnext21")) {
            //往下查找后一条记录
            TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), new TreeSearchUtil.TreeSearchParam("treeviewap21", "treeviewapCacheKey21", "treeviewapList21",
                    "treeviewapFocus21", "treeviewapOldNodeCache21", TreeSearchUtil.SearchBtnStatus.RIGHT));
        } else if (key.equals("member")) {
            //维度成员点击
            int currentDimRowInt = this.getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", currentDimRowInt);
            if(dynamicObject==null) {
                throw new KDBizException(ResManager.loadKDString("成员范围单据体行获取异常，请联系管理员。","EbExamineEditPlugin_71","epm-eb-formplugin",new Object[0]));
            }
            String dimensionNumberString = dynamicObject.getString("dimnumber");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate( this.getModelId());

            // All business model dimensions are loaded once per plugin instance and then reused on
            // later clicks.
            if (bizAllDims==null) {
                bizAllDims = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
            }
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
            Set<Long> selectIds = Sets.newLinkedHashSet();
            String memberNumStr = dynamicObject.getString("membernum");
            String viewnum = dynamicObject.getString("viewnum");
            // View 0 is used when the row has no view number or the view cannot be found.
            Long viewId=0L;
            if(StringUtils.isNotEmpty(viewnum)) {
                DimensionView viewByViewNum = getViewByViewNum(viewnum, dimension.getId());
                if(viewByViewNum!=null) {
                    viewId= viewByViewNum.getId();
                }
            }
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(memberNumStr)) {
                // A variable's id is preselected through the variable lookup. Ordinary members are
                // resolved within the selected view, and a member that is not found leaves nothing
                // preselected.
                if(TemplateVarCommonUtil.checkIsVar(memberNumStr,dimensionNumberString)){//变量
                    VariableDto variableDto = ReportVarUtil.queryVariable(this.getModelId() ,dimensionNumberString, memberNumStr);
                    if(variableDto!=null){
                        selectIds.add(variableDto.getId());
                    }
                }else {
                    Member member = modelCacheHelper.getMember(dimensionNumberString, viewId, memberNumStr);
                    if (member != null) {
                        selectIds.add(member.getId());
                    }
                }

            }
            // The button key "member" is used as the callback id, so the close handler can tell
            // this F7's result apart from the others.
            openSingleViewpointF7(this.getModelId(), dimensionNumberString, viewId, selectIds, new CloseCallBack(this, key));
        }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员[tranceId:%1]。", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }


    /**
     * Opens a single-select member F7. It does nothing when the model id or callback is null.
     * Account and Metric cannot select the root and do not offer variables. Other dimensions offer
     * views and variables. Enum metrics are always filtered out.
     */
    public void openSingleViewpointF7(Long modelid, String dimKey, Long viewId, Set<Long> oldValues, CloseCallBack closeCallBack ) {

        if (modelid == null || closeCallBack == null) {
            return;
        }

        Long businessModelId = getBizModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelid,NewF7Utils.getDimension(modelid,dimKey));
        f7Param.setHideDecompose(false);
        if(IDUtils.isNotNull(businessModelId)){
            f7Param.setBusModelId(businessModelId);
        }
        //指标维排除 枚举
        if(SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
            List<String> notNumber = Collections.singletonList(MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in",notNumber));
        }

        // "Account" is compared as a literal string here, while Metric uses the enum number.
        if("Account".equals(dimKey) || SysDimensionEnum.Metric.getNumber().equals(dimKey)) {
            //科目/指标维 单选 不可选根节点
            f7Param.setCanSelectRoot(false);
            //不支持 输入变量
            f7Param.setShowVariable(false);
        }else {
            //非科目/指标维度 单选支持查视图
            f7Param.setEnableView(true);
            //支持 输入变量
            f7Param.setShowVariable(true);
        }
        f7Param.setViewId(viewId);
        f7Param.setSelectIds(oldValues);
        f7Param.setReturnClassName(DynamicObjectCollection.class.getName());
        f7Param.setReturnAllData(true);
        f7Param.setVerifyPermission(true);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(getView(), f7Param, closeCallBack);
    }

    /**
     * Refreshes the cached base info from the current model fields before opening the base info
     * dialog. Only one of applytemplates and ebtemplates is copied, chosen by whether templatetype
     * is "true". The dialog's result comes back under the "addExamineBaseInfo" callback.
     */
    private void showExamineBaseInfo(){
        ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
        examineBaseInfo.setGroup(this.getPageCache().get("groupId"));
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(String.valueOf(this.getModel().getValue("status")));
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        examineBaseInfo.setCheckInfluence(  (String)this.getModel().getValue("checkinfluence"));
        examineBaseInfo.setMainDimension(  (String)this.getModel().getValue("maindimension"));
        examineBaseInfo.setTemplateType(String.valueOf(this.getModel().getValue("templatetype")));
        if("true".equals(examineBaseInfo.getTemplateType()))
        {
            MulBasedataDynamicObjectCollection applyTemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("applytemplates");
            examineBaseInfo.setApplyTemplates(applyTemplates);
        }else{
            MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
            examineBaseInfo.setEbtemplates( ebtemplates);

        }

        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap<>(16);
        showParameter.setStatus(OperationStatus.EDIT);
        paramsMap.put("examineBaseInfo", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        paramsMap.put("isViewStatus", isViewStatus());
        showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_47", "epm-eb-formplugin", new Object[0]));
        showParameter.setFormId("eb_examine_base_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, "addExamineBaseInfo");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }


    /**
     * The page cache copy wins over the form's custom parameter, so edits saved by afterLoadData
     * override the values the form was opened with.
     */
    private ExamineBaseInfo getExamineBaseInfo() {
        String examineBaseInfoString = this.getPageCache().get("examineBaseInfo");
        if(kd.epm.eb.common.utils.StringUtils.isEmpty(examineBaseInfoString)){
            examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        }
        return (ExamineBaseInfo) kd.epm.eb.common.utils.ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
    }

    /**
     * Returns the business model id and caches it in the page cache after the first lookup. A
     * cached value is parsed with Long.parseLong. A null id from the base info would be stored as
     * the string "null" and then fail parsing on the next call.
     */
    private Long getBizModelId(){
        String bizModel = this.getPageCache().get("businessmodel");
        if(StringUtils.isEmpty(bizModel)){
            ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
            Long bizModelId = examineBaseInfo.getBizModelId();
            this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
            return bizModelId;
        }else{
            return  Long.parseLong(bizModel);
        }
    }

    /**
     * 维度成员F7 选择维度成员 输入编码 名称 设置范围
     * @param key 按钮key
     * @param number 维度number
     * @param rootid 维度rootid
     */
    private void showMulTiF7(String key, String number, long rootid,ExamineRangePojo examineRangePojo) {
        long modelId = getModelId();
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        Set<Long> excludeIds = Sets.newHashSet();
        Long viewid= 0L;
        Set<Long> ids=null;
        List<MemberCondition> membersRange;
        if(examineRangePojo==null){
            // 当传参为null 的时候，采取这种方式获取最近一次输入范围的结果，获取的时候内部往来维特殊处理
            String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber())?number:key;
            // The cached JSON for this key must be present. A null result from parsing would fail
            // on size() below.
            List<Map<String,String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey),List.class);

            //后面统一用 membersRange 这个参数
            membersRange = new ArrayList<>(membColl.size());
            for (Map<String, String> map : membColl) {
                MemberCondition memberCondition= new MemberCondition(map.get("number"),map.get("name"),"",map.get("scope"));
                if(TemplateVarCommonUtil.checkIsVar(map.get("number"),number)){
                    memberCondition.setVariable(true);
                }
                membersRange.add(memberCondition);
            }
        }else{
            // 当传参不为null的时候，根据传参的结果获取，对之前的结果进行回显
             membersRange = examineRangePojo.getExamineRangeMemberConditionList();
            // 如果传参不为空，则采用参数的结果
            if(membersRange != null && !membersRange.isEmpty()){
                // The view of the whole range is taken from the first condition only. An empty
                // view string keeps view 0.
                String viewStr = membersRange.get(0).getViewId();
                if(StringUtils.isNotEmpty(viewStr)) {
                    viewid = Long.parseLong(viewStr);
                }
                // 获取已经排除的数据id
                excludeIds = membersRange.stream()
                        .filter(e->{return e.getRemoveBoolean() != null && e.getRemoveBoolean().equals(Boolean.TRUE);})
                        .map( e-> {
                            return ObjUtils.getLong(e.getId());
                        }).collect(Collectors.toSet());
                // 获取已经选择的数据id
                ids = membersRange.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
            }
        }
        // Member condition ids are blanked after the excluded and selected id sets have been read
        // from them. Doing this earlier would turn every id into an empty string, and the Long
        // conversions above would then fail.
        if (CollectionUtils.isNotEmpty(membersRange)){
            for (MemberCondition memberCondition : membersRange) {
                memberCondition.setId("");
            }
        }
        this.getPageCache().put("dimNumber",number);

        //根据维度编码 实例化 f7弹窗
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            // ids 为成员的id集合
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,NewF7Utils.getDimension(modelId,SysDimensionEnum.Metric.getNumber()),ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModel.getLong("id"));
            f7Param.setOnlySelLeaf( true);
            // Text, date and enum metrics are excluded from this F7, and only leaf metrics can be
            // chosen.
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(),
                    MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in",notNumber));
            // Previous selections are passed on only when there are some, so the metric F7 opens
            // with none preselected otherwise.
            if(ids != null && !ids.isEmpty()){
                f7Param.setSelectIds(ids);
            }
            NewF7Utils.openF7(getView(), f7Param, closeCallBack);

        } else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(bizModelId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(number);
            param.setOpenProperty(true);
            param.setQueryDecompose(true);
            param.setNeedPermCheck(true);  //加载授权树
            param.setIsNeedVar("isNeedVar"); //允许变量-如果用到变量需要设置
            param.setCon_list(membersRange);
            param.setEnableView(true);
            param.setShowExclude(true);
            // 设置排除范围默认选项
            param.setExcludeMemberIds(excludeIds);


            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            CustomF7utils.openCustomF7Range(getModelId(), SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
        } else {
            RangeF7Param param = new RangeF7Param();
            // This is overwritten by setEnableView(true) below, so views end up enabled.
            param.setEnableView(false);
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);

            //启用业务模型 每个维度所用的业务模型
            param.setBizModelId(bizModelId);
            param.setCon_list(membersRange);
            //开启成员属性设置
            param.setOpenProperty(true);
            param.setEnableView(true);
            param.setShowExclude(true);
            // 设置排除范围默认选项
            param.setExcludeMemberIds(excludeIds);
            // Variables are offered for every dimension except Account. The Entity branch above
            // always allows them.
            if (!SysDimensionEnum.Account.getNumber().equals(number)) {
                param.setIsNeedVar("isNeedVar");
            }
            CustomF7utils.openCustomF7Range(getModelId(), number, viewid, getView(), param); //弹出范围选择框
        }
    }

    private boolean isViewStatus() {
        return false;
    }

    @Override
    public void afterLoadData(EventObject e) {
        try {
        String gropId = this.getModel().getDataEntity().getString("group.id");
        DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
        // A record with no multi-group entries gets its single group as the default, so
        // initDimRange later finds at least one group.
        if (mutigroup==null||mutigroup.isEmpty()) {
            this.getModel().setValue("mutigroup", new Object[]{gropId});
        }
        ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
        examineBaseInfo.setGroup(gropId);
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(String.valueOf(this.getModel().getValue("status")));
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        examineBaseInfo.setCheckInfluence(  (String)this.getModel().getValue("checkinfluence"));
        examineBaseInfo.setMainDimension(  (String)this.getModel().getValue("maindimension"));
        examineBaseInfo.setTemplateType(String.valueOf(this.getModel().getValue("templatetype")));
        if("true".equals(examineBaseInfo.getTemplateType()))
        {
            MulBasedataDynamicObjectCollection applytemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("applytemplates");
            // Template entries whose base data no longer resolves are removed before they are
            // cached, so the base info never carries null templates.
            applytemplates.removeIf(x->x.getDynamicObject("fbasedataid")==null);
            examineBaseInfo.setApplyTemplates(applytemplates);
        }else{
            MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
            ebtemplates.removeIf(x->x.getDynamicObject("fbasedataid")==null);
            examineBaseInfo.setEbtemplates( ebtemplates);
        }
        this.initExamineBaseInfo(examineBaseInfo);
        // The refreshed base info is written to the page cache, and later reads in
        // getExamineBaseInfo prefer it over the show parameter.
        this.getPageCache().put("examineBaseInfo", kd.epm.eb.common.utils.ObjectSerialUtil.toByteSerialized(examineBaseInfo));

        //隐藏“勾稽关系设置”区域
        getView().setVisible(false, new String[]{"flexpanelap1", "formulatemplate", "formulashowname"});

        this.getPageCache().put("groupId", gropId);
        long modelId = examineBaseInfo.getModelId();
        Dimension dimension = getIModelCacheHelper().getDimension(getMainDimensionNumber());
        this.initDimList(dimension.getId(), modelId);

        // The formula setting area is initialised in add-new state before the stored DB strings
        // are loaded back into the model on the next line.
        showExamineFormulaSetting(OperationStatus.ADDNEW, null);

        this.initDBStrToInfoModel();
        //初始化视图列表
        if(View.NoViewDimNums.contains( dimension.getNumber())){
            getView().setVisible(false,"combofield");
        }else {
            getView().setVisible(true,"combofield");
            initViewList(dimension.getId(), this.getModelId());
        }
        this.initDimMemberTree(this.getMainDimensionNumber());
        this.initPublicDimensionList();
        this.getView().getFormShowParameter().getStatus();
        // The preceding setValue calls would mark the form as dirty. Clearing the flag keeps a
        // freshly loaded record from counting as changed.
        this.getModel().setDataChanged(false);
        cacheUserdefinedDims();
        updateFailoverVal(this.getModel().getValue("failoverway"));
            // This must run last, because it reads mutigroup after the default group may have been
            // filled in above.
            initDimRange();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("勾稽关系解析出错，请联系管理员[tranceId:%1]。", "ExamineListPlugin_73", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    private void initDimRange(){
        //初始化返回对象
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor((String) this.getModel().getValue("remarkcolor"));
        examineModelPojo.setShowType(""+1);

        // 获取勾稽分组范围
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getValue("mutigroup");
        // Only a null collection is rejected here. An empty one is allowed through and gives an
        // empty id set below.
        if(rows==null){
            throw new KDBizException(ResManager.loadKDString("勾稽分组不存在","EbExamineEditPlugin_67","epm-eb-formplugin",new Object[]{}));
        }
        // Rows whose fbasedataid is null are skipped, and duplicate group ids collapse into the
        // set. If every row is skipped, the service is queried with an empty id set.
        Set<Long> ids = rows.stream().filter(x->x.getDynamicObject("fbasedataid")!=null).map(x->x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(),ids));

        // 获取维度范围,然后将json 转回去
        String rangediminfo = (String) this.getModel().getValue("rangediminfo");
        // Parses the stored range JSON into dimension number to member conditions. The code
        // assumes a non-null map, because the map's size and entries are used without a check.
        Map<String, List<MemberCondition>> parseDimRangeMap = ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>(){} );

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
        ExamineRangePojo examineRangePojo;

        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // Each dimension key adds a pojo to the list before the null check. So a key with no
        // matching dimension in the model cache still leaves an empty ExamineRangePojo in the
        // list, with no id, name, number or conditions.
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            examineRangePojo = new ExamineRangePojo();
            examineDimensionExamineRangePojoList.add(examineRangePojo);
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            if(dimension==null)continue;
            examineRangePojo.setIdString(dimension.getId().toString());
            examineRangePojo.setNameString(dimension.getName());
            examineRangePojo.setNumberString(dimension.getNumber());
            examineRangePojo.setExamineRangeMemberConditionList(
                    parseDimRangeMap.get(dimension.getNumber()));
        }

        this.invokeCustom(examineModelPojo, this.getView());
    }

}
