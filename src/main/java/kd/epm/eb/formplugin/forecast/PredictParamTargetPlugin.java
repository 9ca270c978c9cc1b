/*
 * Backs a dialog that edits a forecast target scheme, in which each dimension of a dataset gets a
 * member range and a view. When the form is created, the entry grid is filled from the target
 * passed in as "targetid". If there is none, it is filled from the model's remembered scheme, and
 * failing that from defaults. The chosen dataset id is kept in the page cache under "dataset", and
 * lookups and restores read it from there. Clicking a row's dimmember opens a range F7, and its
 * close callback writes member JSON, view id and display text into that row. OK turns the rows
 * into two JSON maps keyed by dimension number, saves them, and returns the saved id to the
 * parent.
 */
package kd.epm.eb.formplugin.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.forecast.PredictParamTargetService;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预测目标方案
 */
public class PredictParamTargetPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("dimmember", "btn_cancel", "btn_ok");
        // Without this registration, beforeF7Select would never run for the dataset field, so
        // datasets from other models would be offered.
        BasedataEdit dataset = this.getControl("dataset");
        dataset.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id arrives as a show parameter; it is also written to the "model" field so the
        // scheme records it.
        Long modelId = getModelId();
        this.getModel().setValue("model", modelId);
        //获取目标方案ID
        Long targetId = getTargetId();
        // An explicit target wins over the remembered scheme. Its dataset is also cached so
        // getDatasetId and the revert in propertyChanged can read it.
        if (IDUtils.isNotEmptyLong(targetId)) {
            DynamicObject target = PredictParamTargetService.getInstance().query(targetId);
            Long datasetId = target.getLong("dataset");
            this.getModel().setValue("dataset", datasetId);
            this.getPageCache().put("dataset", String.valueOf(datasetId));
            initEntryEntityValue(target);
        } else {
            //查询已保存的方案
            DynamicObject memory = PredictParamTargetService.getInstance().queryMemory(modelId);
            if (memory != null) {
                Long datasetId = memory.getLong("dataset");
                this.getModel().setValue("dataset", datasetId);
                this.getPageCache().put("dataset", String.valueOf(datasetId));
                initEntryEntityValue(memory);
            } else {
                // getDatasetId falls back to the model's dataset numbered "default" and caches it.
                // The second call on the next line therefore reads the cache, unless no such
                // dataset exists and both calls get null.
                this.getModel().setValue("dataset", getDatasetId());
                ForecastHelper.initEntryEntityDefault(this.getView(), getModelId(), getDatasetId());
            }

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            e.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    /**
     * Handles two fields. A dataset change rebuilds the whole grid. A dimmember change only
     * matters when the field is blanked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                //查询数据集有没有保存的数据
                DynamicObject memory = PredictParamTargetService.getInstance().queryMemory(getModelId(), IDUtils.toLong(dataSetId));
                if (memory != null) {
                    initEntryEntityValue(memory);
                } else {
                    ForecastHelper.initEntryEntityDefault(this.getView(), getModelId(), IDUtils.toLong(dataSetId));
                }
            } else {
                // A cleared dataset is not allowed: the last value in the page cache is put back
                // into the field.
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        } else if ("dimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                // Blanking the display text also clears the hidden members JSON. buildTarget then
                // sees an empty row and asks for a selection instead of saving a stale range.
                getModel().setValue("members", null, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();

        if ("btn_ok".equals(ctrlKey)) {
            // buildTarget returns 0L when no dataset is set, and it throws when a row has no
            // members. In both cases the dialog stays open.
            Long targetId = buildTarget();
            if (IDUtils.isNotEmptyLong(targetId)) {
                this.getView().returnDataToParent(targetId);
                this.getView().close();
            }
        }
        if ("btn_cancel".equals(ctrlKey)) {
            this.getView().close();
        }
        if ("dimmember".equals(ctrlKey)) {
            openDimSelect();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the member F7 opened by openDimSelect uses this action id. Its return data is a
        // collection of the selected rows.
        if ("memberCloseCallback".equals(actionId) && evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) evt.getReturnData();
            StringBuilder sb = new StringBuilder();
            List<MemberDto> list = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(rows)) {
                for (DynamicObject row : rows) {
                    MemberDto item = new MemberDto();
                    item.setId(row.getString("memberid"));
                    item.setScope(row.getString("scope"));
                    item.setNumber(row.getString("number"));
                    item.setName(row.getString("name"));
                    // Each row's name and scope are appended to sb as display text. The same rows
                    // become MemberDto entries, which are stored as JSON.
                    ForecastHelper.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                    list.add(item);
                }
                // The view id comes from the first returned row only. All selected members are
                // treated as coming from one view.
                Long viewId = rows.get(0).getLong("viewid");
                // The current row is the one whose dimmember was clicked, since openDimSelect read
                // the same current row index.
                int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().setValue("viewid", viewId, rowIndex);
                this.getModel().setValue("members", JSON.toJSONString(list), rowIndex);
                // A trailing separator is trimmed only when sb has a comma after its first
                // character. For example, "A,B," becomes "A,B"; with no such comma the display
                // text is empty.
                this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : StringUtils.EMPTY, rowIndex);
            }
        }
    }

    /**
     * 获取模型id
     */
    @Override
    public Long getModelId() {
        // The cast assumes the caller stored a Long under "KEY_MODEL_ID".
        return (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * Reads the cached dataset id first. If it is empty, this queries eb_dataset for the model's
     * dataset numbered "default", caches a found id and returns it, or returns null when none
     * exists.
     */
    public Long getDatasetId() {
        Long datasetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        if (IDUtils.isEmptyLong(datasetId)) {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            QFilter qFilter1 = new QFilter("number", "=", "default");
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
            datasetId = dynamicObject == null ? null : dynamicObject.getLong("id");
            if (datasetId != null) {
                this.getPageCache().put("dataset", String.valueOf(datasetId));
            }
        }
        return datasetId;
    }

    /**
     * 获取目标管理ID
     */
    public Long getTargetId() {
        // The target id is optional. When it is empty, afterCreateNewData uses the remembered
        // scheme or defaults, and save receives the empty id.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("targetid"));
    }

    /**
     * 维度选择范围控件
     */
    private void openDimSelect() {
        int rowIndex = this.getView().getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject row = this.getView().getModel().getEntryRowEntity("entryentity", rowIndex);
        String dimNumber = row.getString("dimnumber");
        Long viewId = row.getLong("viewid");
        Long modelId = getModelId();
        Long dataSetId = getDatasetId();
        //根据数据集查询业务模型
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The business model is resolved from the dataset and passed into the F7 parameters
        // together with the dataset.
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        //组装主要过滤条件
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // Accounts are limited to the current dataset. Metrics are limited to the currency,
        // non-monetary and rate data types; other dimensions get only the model filter.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }
        //排除预算期间根成员
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            // The budget period's root member has the same number as the dimension, so this filter
            // removes just the root from the choices.
            qFilters.add(new QFilter("number", "!=", SysDimensionEnum.BudgetPeriod.getNumber()));
        }
        RangeF7Param param = new RangeF7Param();
        param.setCloseCallBack(new CloseCallBack(this, "memberCloseCallback"));
        param.setqFilters(qFilters);
        param.setLockRangeSelect(false);
        //展示视图切换列
        param.setEnableView(true);
        param.setNeedPermCheck(true);
        param.setSign(dimNumber);
        param.setBizModelId(bizModelId);
        param.setDatasetId(dataSetId);
        //如果视图被删除，置为默认值
        boolean b = viewId == 0L || ModelHelper.viewExisted(viewId);
        if (StringUtils.isNotEmpty(row.getString("members")) && b) {
            List<MemberDto> selectItemList = JSON.parseArray(row.getString("members"), MemberDto.class);
            // Only number and scope are carried over, which is enough for the F7 to mark the
            // earlier selection.
            List<MemberCondition> conList = selectItemList.stream().map(s -> {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setNumber(s.getNumber());
                memberCondition.setRange(s.getScope());
                return memberCondition;
            }).collect(Collectors.toList());
            param.setCon_list(conList);
        }
        CustomF7utils.openCustomF7Range(modelId, dimNumber, b ? viewId : 0L, this.getView(), param);
    }


    /**
     * 初始化目标方案数据
     *
     * @param target 目标方案
     */
    private void initEntryEntityValue(DynamicObject target) {
        // Rebuilds the grid from a saved scheme. "dimconf" maps dimension number to member JSON,
        // and "dimview" maps dimension number to view id.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(target.getLong("model"));
        Long datasetId = target.getLong("dataset");
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        JSONObject dimensionViews = JSON.parseObject(target.getString("dimview"));
        JSONObject dimMembers = JSON.parseObject(target.getString("dimconf"));
        this.getView().getModel().deleteEntryData("entryentity");
        // One row is created for every dimension but one, since exactly one dimension (the budget
        // period) is skipped below. For example, 8 dimensions give rows 0 to 6.
        this.getView().getModel().batchCreateNewEntryRow("entryentity", dimensionList.size() - 1);
        // An AtomicInteger is used because the lambda cannot change a local int. It advances only
        // for dimensions that are kept, so rows stay contiguous.
        AtomicInteger row = new AtomicInteger(0);
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            //预算期间不维护
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return;
            }
            int rowIndex = row.getAndIncrement();
            String members = dimMembers.getString(dimNumber);
            Long viewId = IDUtils.toLong(dimensionViews.get(dimNumber));
            StringBuilder sb = new StringBuilder();
            if (StringUtils.isNotEmpty(members)) {
                List<MemberDto> memberList = JSONObject.parseArray(members, MemberDto.class);
                // Saved members that can no longer be resolved in this dimension and view are
                // dropped. Only the survivors are shown and written back.
                List<MemberDto> excitedMember = memberList.stream().filter(memberDto -> AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberDto.getNumber()) != null).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(excitedMember)) {
                    excitedMember.forEach(memberDto -> {
                        Member member = AnalysisCanvasPluginHelper.getMember(modelCache, dimNumber, viewId, memberDto.getNumber());
                        // Scope is stored as a string and parsed here, so a non-numeric scope
                        // throws NumberFormatException.
                        ForecastHelper.buildMultiSelectF7ReturnValue(sb, member == null ? "" : member.getName(), Integer.parseInt(memberDto.getScope()));
                    });
                    this.getView().getModel().setValue("dimname", dimension.getName(), rowIndex);
                    this.getView().getModel().setValue("dimnumber", dimNumber, rowIndex);
                    this.getModel().setValue("viewid", viewId, rowIndex);
                    this.getModel().setValue("members", JSONObject.toJSONString(excitedMember), rowIndex);
                    this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : StringUtils.EMPTY, rowIndex);
                } else {
                    // No saved member survived, so the row falls back to defaults. If the saved
                    // view was deleted, the dimension's default view for this dataset is used
                    // instead.
                    Map<String, String> defaultMember = ForecastHelper.getDefaultMember();
                    boolean b = viewId == 0L || ModelHelper.viewExisted(viewId);
                    ForecastHelper.setDefaultDimMember(modelCache, datasetId, dimension, dimNumber, b ? viewId : ForecastHelper.getDimDefaultView(modelCache, datasetId, dimNumber), defaultMember, rowIndex, this.getView());
                }
            } else {
                // Handles a dimension with no saved members the same way as the case where none
                // survive, including the view fallback.
                Map<String, String> defaultMember = ForecastHelper.getDefaultMember();
                boolean b = viewId == 0L || ModelHelper.viewExisted(viewId);
                ForecastHelper.setDefaultDimMember(modelCache, datasetId, dimension, dimNumber, b ? viewId : ForecastHelper.getDimDefaultView(modelCache, datasetId, dimNumber), defaultMember, rowIndex, this.getView());
            }
        });
    }

    /**
     * 建立预测目标方案
     *
     * @return 目标方案ID
     */
    private Long buildTarget() {
        // Without a dataset nothing is saved: the user sees a tip and 0L tells click to keep the
        // dialog open.
        Long datasetId = getDatasetId();
        if (IDUtils.isEmptyLong(datasetId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "PredictParamTargetPlugin_1", "epm-eb-formplugin"));
            return 0L;
        }
        DynamicObjectCollection targets = this.getView().getModel().getEntryEntity("entryentity");
        JSONObject members = new JSONObject();
        JSONObject view = new JSONObject();
        // Budget period rows are skipped, matching initEntryEntityValue. Every other row must have
        // members, or a KDBizException naming the dimension aborts the save.
        targets.forEach(row -> {
            String dimNumber = row.getString("dimnumber");
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return;
            }
            String member = row.getString("members");
            if (StringUtils.isEmpty(member)) {
                throw new KDBizException(ResManager.loadResFormat("请选择“%1”维度的维度成员范围。", "PredictParamTargetPlugin_2", "epm-eb-formplugin", row.getString("dimname")));
            }
            // The row's member JSON string is stored as a string value. A view id is recorded only
            // when non-empty, so default views are left out of the view map.
            members.put(dimNumber, member);
            Long viewId = row.getLong("viewid");
            if (IDUtils.isNotEmptyLong(viewId)) {
                view.put(dimNumber, viewId);
            }
        });
        // The target id from the show parameter is passed as is, and it may be empty. The id
        // returned by save is what click hands back to the parent.
        return PredictParamTargetService.getInstance().save(getTargetId(), getModelId(), datasetId, members.toJSONString(), view.toJSONString());
    }


}
