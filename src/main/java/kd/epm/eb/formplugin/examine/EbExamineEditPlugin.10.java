package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Description 勾稽编辑页面
 *
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage,
        IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, CellClickListener,Serializable {

    private boolean notChange = false;

    private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
        if (info == null) {
            // Passing null clears the cache entry. getFormulaInfo then returns an empty map.
            this.getPageCache().remove("formulaInfo_cache");
        } else {
            this.getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
        }
    }

    /**
     * 公式与分组，关联信息
     *
     * @return
     */
    private Map<String, ExamineFormulaInfo> getFormulaInfo() {
        Map<String, ExamineFormulaInfo> fromulaInfo = null;
        String infoStr = this.getPageCache().get("formulaInfo_cache");
        if (infoStr != null) {
            // The cached value is a Base64-serialized map, written only by updataFormulaInfoCache.
            // When nothing is cached, an empty LinkedHashMap is returned instead of null, so
            // callers can look up without a null check.
            fromulaInfo = (Map<String, ExamineFormulaInfo>) SerializationUtils.deSerializeFromBase64(infoStr);
        }
        if (fromulaInfo == null) {
            fromulaInfo = new LinkedHashMap<String, ExamineFormulaInfo>();
        }
        return fromulaInfo;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        try {
            super.closedCallBack(closedCallBackEvent);
            String key = closedCallBackEvent.getActionId();
            // Dispatch is by action id. Exact matches use equals; "clickExamineRange" and
            // "addDimension" use contains, so any id that embeds those words is routed there. A
            // null action id throws here and ends up as the generic trace-id error.
            if(key.equals("examineGroupListCloseCallBack")){
                //不能直接拿到，从新查询... ...
                Set<Long> returnData = (Set<Long>) closedCallBackEvent.getReturnData();
                if(returnData!=null&&returnData.size()>0){
                    // The pojo is rebuilt from the JSON kept in the page cache. Changes here only
                    // reach the page through invokeCustom; nothing in this method writes the pojo
                    // back to the cache.
                    String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
                    ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);

                    Set<ExamineGroup> examineGroups=ExamineServiceImpl.getInstance()
                            .listExamineGroupByIds(this.getModelId(), returnData).stream().collect(Collectors.toSet());
                    examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                    this.invokeCustom(examineModelPojo, this.getView());
                }
                return;
            }

            if (key.contains("clickExamineRange")) {
                clickExamineRangeCallBack(closedCallBackEvent);
                return;
            }

            if (key.contains("addDimension")) {
                addDimensionCallBack(closedCallBackEvent);
                // Marks the form as modified only after the callback has run. If the callback
                // throws, the flag is not set.
                this.getPageCache().put("datachange", "true");
                return;
            }
            if ("examineParamSetting".equals(key)) {
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnData)) {
                    Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
                    this.getModel().setValue("failoverway", dataMap.get("failoverway"));
                    this.getModel().setValue("failoverval", dataMap.get("failoverval"));
                    this.getModel().setValue("remarkcolor", dataMap.get("remarkcolor"));
                }
                return;
            }

            if ("addExamineBaseInfo".equals(key)) {
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnData)) {
                    ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) SerializationUtils.deSerializeFromBase64(returnData);
                    // The Base64 string is cached as received, not re-serialized, so later reads
                    // get exactly what the dialog returned.
                    this.getPageCache().put("examineBaseInfo", returnData);
                    initExamineBaseInfo(examineBaseInfo);
                }
                return;
            }
            if ("floatClosed".equals(key)) {
                this.getView().setVisible(true, "flexpanelap19");
                return;
            }

            if ("member".equals(key)) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (rows != null && rows.size() > 0) {
                    // Only the first returned row is used, even though the list and builder are
                    // sized for all rows. The separate "member" and "membernum" cache keys end up
                    // holding the same one-element JSON list.
                    DynamicObject dynamicObject = rows.get(0);
                    List<Map<String, Object>> list = new ArrayList<>(rows.size());
                    StringBuilder sb = new StringBuilder();

                    Map<String, Object> map = new HashMap<>(16);
                    map.put("id",dynamicObject.getLong("id"));
                    map.put("number",dynamicObject.getString("number"));
                    map.put("name",dynamicObject.getString("name"));
                    map.put("viewid",dynamicObject.getString("viewid"));
                    sb.append(dynamicObject.getString("name"));
                    sb.append(",");
                    list.add(map);

                    this.getPageCache().put("member", SerializationUtils.toJsonString(list));
                    this.getPageCache().put("membernum", SerializationUtils.toJsonString(list));

                    this.getPageCache().put("datachange", "true");

                    setDimMember(dynamicObject.getString("name"),dynamicObject.getString("number"),dynamicObject.getLong("viewid"));
                }
                return;
            }

            //以下，单选/多选F7
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                for (ListSelectedRow listSelectedRow : returnData) {
                    this.getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
                }
                this.getPageCache().put("datachange", "true");
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            // Any failure other than KDBizException is logged and rethrown as a KDBizException
            // carrying the request trace id. KDBizException itself is rethrown unchanged, so its
            // message reaches the user as it was.
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    public void setDimMember(String name,String number, Long viewId) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int sizeInt=((EntryGrid)this.getView().getControl("entryentity")).getEntryData().getEndIndex();
        //这种情况是第一个维度成员范围过滤 但是后来删除了第一个维度 rowIndex+1>sizeInt
        if(rowIndex+1>sizeInt){
            throw new KDBizException(ResManager.loadKDString("成员范围可能发生变动，请重新打开成员范围", "RuleManagePlugin3_41",
                    "epm-eb-formplugin", new Object[]{}));
        }

        // A null or zero view id means no view, and the "view" cell is left unchanged.
        if(viewId != null && viewId != 0){
            // The dimension comes from the current row's "dimnumber". If the model cache has no
            // such dimension, this throws.
            View view = this.getIModelCacheHelper().getDimension((String) this.getModel().getValue("dimnumber", rowIndex)).getView(viewId);
            if(view != null){
                this.getModel().setValue("view", view.getName(), rowIndex);
            }
        }

        if(number == null){
            this.getModel().setValue("membernum",null,rowIndex);

        }else{
            this.getModel().setValue("membernum",number,rowIndex);
        }

        // Set just before writing "member", presumably so the change handler for that field can
        // tell this write came from code. It is not reset in this method.
        notChange = true;
        this.getModel().setValue("member", name, rowIndex);
    }

    /**
     * 编辑维度获得选择的成员回调
     *
     * @param evt
     */
    private void addDimensionCallBack(ClosedCallBackEvent evt) {

        // The selected primary keys are dimension ids, parsed from their string form. Ids the
        // model cache does not know are skipped without notice.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
            //原有的表达式范围
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
                if (dimension == null) {
                    continue;
                }
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                // A newly added dimension starts with an empty condition list, so it has no
                // members until a range is picked for it.
                List<MemberCondition> examineRangeMemberConditionList = new java.util.ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            this.invokeCustom(examineModelPojo, this.getView());
        }
    }

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        // "dimNumber" must have been cached before the range dialog opened. It decides which
        // handler reads the return value: Metric returns ListSelectedRowCollection, while Entity
        // and the others return DynamicObjectCollection.
        String dimNumber = (String) this.getPageCache().get("dimNumber");
        String examineModelPojoString = (String) this.getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo= JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            closeCallBackMetricSel(examineModelPojo, evt);
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            closeCallBackOrgSel(examineModelPojo, evt);
        } else {
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }
    }

    /**
     * 编辑新增数据组
     *
     * @param key
     * @param text
     * @return
     */
    public static Object packAddText(String key, String text) {
        // The key and text go in without escaping, so a quote in either one breaks the
        // braces-and-quotes payload. Example: key "a", text "b" gives {"a","b"}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");
        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    @Override
    public Long getModelId() {
        // The id is resolved once from the base info and then read from the page cache. A cached
        // value that is not numeric makes parseLong throw.
        Long modelId = 0L;
        String modelIdString = (String) this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            ExamineBaseInfo examineBaseInfo = this.getExamineBaseInfo();
            modelId = examineBaseInfo.getModelId();
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        } else {
            modelId = Long.parseLong(modelIdString);
        }
        return modelId;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            TreeNodeClickListener.super.treeNodeClick(evt);
            String key = ((Control) evt.getSource()).getKey();
            if ("treeviewap21".equals(key)) {

                this.getView().setVisible(true, "formulatemplate", "formulashowname");

                String nodeId = evt.getNodeId().toString();
                // Node ids ending in "_D" are skipped and add no member. The formula panels are
                // still shown for them.
                if (StringUtils.isBlank(nodeId) || nodeId.endsWith("_D")) {
                    return;
                }

                //构建勾稽成员信息
                DynamicInfoCollection membInfo = new DynamicInfoCollection(ResManager.loadKDString("勾稽成员信息", "ExamineServiceHelper_1", "epm-eb-business", new Object[0]),
                        new String[]{"id", "number", "name", "dimNum", "viewNum", "viewName"});
                //获得维度和一个viewid
                String mainDimensionNumber = this.getMainDimensionNumber();//维度number
                Long viewId = null;//viewId

                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
                // Dimensions in View.NoViewDimNums ignore the combo value and look up members with
                // a null view id.
                if (!View.NoViewDimNums.contains(mainDimensionNumber)) {
                    viewId = IDUtils.toLong(this.getModel().getValue("combofield"));
                }


                // The node id is taken as the member id. If no member is found, an empty info
                // collection is still passed on with "add".
                Member member = modelCacheHelper.getMember(this.getMainDimensionNumber(), IDUtils.toLong(viewId), IDUtils.toLong(evt.getNodeId()));
                if (member != null) {
                    View view = modelCacheHelper.getDimension(mainDimensionNumber).getView(viewId);
                    String viewNumber = view == null ? "" : view.getNumber();
                    String viewName = view == null ? "" : view.getName();
                    membInfo.addInfo(new Object[]{member.getId(), member.getNumber(), member.getName(), member.getDimension().getNumber(), viewNumber, viewName});
                    // Only Account members carry a dataset id and an account id in the envelope.
                    if (SysDimensionEnum.Account.getNumber().equals(member.getDimension().getNumber())) {
                        membInfo.setDatasetId(member.getDatasetId());//将账户属性的值设置到信封中
                        membInfo.setAccountId(member.getId());
                    }
                }
                this.newDealFormulaMembBackInfo(membInfo, "add", null);
                return;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * 其他维度，选择成员后回填到 勾稽的表达式
     * @param dimNumber
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        /** "mid,number,name,scope,type,longnumber,viewid,exclude"*/
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        // Every range entry whose number matches the dimension gets its conditions replaced, not
        // merged, by the returned rows. So a new selection discards the previous one. A range
        // entry with a null number throws on equals.
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {

                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);

                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                String type = dynamicObject.getString("type");
                // A row counts as a property condition only when its type string equals the
                // Property category index. Any other type, including null, is a plain member.
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
                memberCondition.setRemoveBoolean(dynamicObject.getBoolean("exclude"));
                memberCondition.setViewId(dynamicObject.getString("viewid"));

            }
        }
        this.invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * 组织维度选择成员后回填到 勾稽的表达式
     *
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber())) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(dynamicObject.getString("number"));
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                String type = dynamicObject.getString("type");
                memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"), SysDimensionEnum.Entity.getNumber()));
                memberCondition.setRemoveBoolean(dynamicObject.getBoolean("exclude"));
                memberCondition.setViewId(dynamicObject.getString("viewid"));
            }
        }

        this.invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * 指标维度，选择成员后回填到 勾稽的表达式
     * @param examineModelPojo
     * @param evt
     */
    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {

        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        // Only the first selected metric is kept. It is looked up with view 0L, and if it is
        // missing from the cache the metric's conditions are still cleared, leaving the range
        // empty.
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {

            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                continue;
            }

            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);

            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long memberidLong = Convert.toLong(dataMap.get("memberid"));
            Member member = this.getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), 0L, memberidLong);
            if (member != null) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                memberCondition.setName(String.valueOf(dataMap.get("name")));
                // Metrics are always stored with the ONLY range and no exclude or view settings,
                // whatever the dialog offered.
                memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")), SysDimensionEnum.Metric.getNumber()));
                examineRangeMemberConditionList.add(memberCondition);
            }
        }
        this.invokeCustom(examineModelPojo, this.getView());

    }

    @Override
    public void cellClick(CellClickEvent evt) {
        try {
            String fieldKey = evt.getFieldKey();
            String memberKey = StringUtils.EMPTY;
            Map<String, ExamineFormulaInfo> formulaInfo = null;
            switch (fieldKey) {
                // Only the grid column keyed "0" reacts to a click. It reopens the formula editor
                // for the member cached under "currentmemberkey"; if nothing is cached, the click
                // does nothing.
                case "0":
                    memberKey = this.getPageCache().get("currentmemberkey");
                    if (StringUtils.isEmpty(memberKey)) {
                        return;
                    }
                    formulaInfo = this.getFormulaInfo();
                    ExamineFormulaInfo examineFormulaInfo = formulaInfo.get(memberKey);
                    if (examineFormulaInfo != null) {
                        newDealFormulaMembBackInfo(examineFormulaInfo.getDynamicInfoCollection(), "formulaEdit", examineFormulaInfo);
                    }
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("\u64cd\u4f5c\u51fa\u9519\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458[tranceId:%1]\u3002", "EbExamineEditPlugin_75", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
}
