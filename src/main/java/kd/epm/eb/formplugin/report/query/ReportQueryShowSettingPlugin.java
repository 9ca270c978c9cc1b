/*
 * Backs a display-settings dialog for a report query and hands the edited settings back to the
 * opener as JSON. When the form opens, afterCreateNewData reads a ShareSettingDto from the
 * "querysetting" custom parameter and fills four areas from it: metric decimal rows, dimension
 * hide rows built from the template model, the unit and empty row/column choice, and the member
 * display combo. When confirm is clicked, getShareSettingDto starts again from that same
 * parameter, overwrites it with what the form now holds, serializes it and returns it to the
 * parent. The model id and the template JSON are read once from the show parameter, then kept in
 * the page cache.
 */
package kd.epm.eb.formplugin.report.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.ReportQueryDesignerConstant;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.designer.ReportQueryDesignerHelper;
import kd.epm.eb.formplugin.report.designer.ShareSettingDto;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReportQueryShowSettingPlugin extends AbstractFormPlugin implements ReportQueryDesignerConstant {
    private static final String METRIC_ENTRYENTITY = "metricentryentity";
    private static final String DIM_ENTRYENTITY = "dimentryentity";
    private static final String CTRLKEY_BD_METRIC = "bd_metric";
    private static final String CTRLKEY_DECIMALNUM = "decimalnum";

    /**
     * Field keys for the unit value and the combined empty row/column choice; getShareSettingDto
     * and initEmtpyAndUnit translate between the choice and the DTO's two "0"/"1" flags.
     */
    private static final String DEF_EMPTY_DISPLAY = "defemptydisplay";
    private static final String DEF_UNIT_DISPLAY = "defunitdisplay";

    /**
     * Created on first call to getModelCacheHelper and reused for the life of this plugin
     * instance.
     */
    private IModelCacheHelper modelCacheHelper;

    @Override
    public void afterCreateNewData(EventObject e) {
        // getQuerySettingFormParam returns a new empty DTO when the parameter is absent, so the
        // init methods below always receive a non-null object.
        ShareSettingDto shareSetting = getQuerySettingFormParam();
        initMetricDisplay(shareSetting);
        //维度显示隐藏界面
        initDimVisible(shareSetting);
        // 单位及空行/空列显示
        initEmtpyAndUnit(shareSetting);

        // 成员显示
        initMemberDisplay(shareSetting);
    }

    private void initMemberDisplay(ShareSettingDto shareSetting) {

        //判断是否有长名长编码或是长编码维度
        boolean hasLongNumberName = CollectionUtils.isNotEmpty(MemberParamsUtils.getLongNameNumDisplayParamsByCache(getModelId()));
        ComboEdit comboEdit = this.getControl("membershowtype");
        List<ComboItem> comboItems = new ArrayList<>();
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAME.getDisplayName().loadKDString()),
                "show_dimname"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMPLENAME.getDisplayName().loadKDString()),
                "btn_showsimname"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NUMBER.getDisplayName().loadKDString()),
                "show_dimnumber"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.NAMEANDNUMBER.getDisplayName().loadKDString()),
                "show_dimnamenumber"));
        comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.SIMNAMENUMBER.getDisplayName().loadKDString()),
                "btn_showsimnamenum"));
        if (hasLongNumberName) {
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNUMBER.getDisplayName().loadKDString()),
                    "btn_showlongnumber"));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAME.getDisplayName().loadKDString()),
                    "btn_showlongname"));
            comboItems.add(new ComboItem(new LocaleString(MemberDisplayTypeEnum.LONGNAMENUMBER.getDisplayName().loadKDString()),
                    "btn_showlongnamenum"));
        }
        Object value = null;
        // Items are set before any value so the stored value can match an existing item.
        comboEdit.setComboItems(comboItems);
        // When no member show type was saved, the combo is left without a value.
        if ((value = shareSetting.getMemberShowType()) != null) {
            if (!hasLongNumberName &&
                    (
                            value.equals("btn_showlongnumber") ||
                                    value.equals("btn_showlongname") ||
                                    value.equals("btn_showlongnamenum")
                    )) {
                // A saved long-form choice cannot be shown without its combo item, so it falls
                // back to plain name display.
                value = "show_dimname";
            }
            this.getModel().setValue("membershowtype",value);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btn_confirm" gets its own handling in click; any other key falls through to the
        // base behaviour.
        this.addClickListeners("btn_confirm","btn_cancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if(clickKey.equals("btn_confirm")){
            // The parent receives a JSON string of the merged DTO, not the DTO object.
            ShareSettingDto shareSettingDto = this.getShareSettingDto();
            this.getView().returnDataToParent(SerializationUtils.toJsonString(shareSettingDto));
            this.getView().close();
        }
    }
    /**
     * 将指标格式化信息初始化到界面
     */
    private void initMetricDisplay(ShareSettingDto shareSettingDto) {
        // Existing rows are removed first so reopening or reinitialising never duplicates metric
        // rows.
        this.getModel().deleteEntryData(METRIC_ENTRYENTITY);
        Map<String, Integer> metricDisplayMap = shareSettingDto.getMetricDisplay();
        // If the DTO carries no metric settings, the separate "metricdisplay" JSON parameter is
        // used instead; if both are empty, the map stays null and no rows are made.
        if (MapUtils.isEmpty(metricDisplayMap)) {
            String metricDisplayStr = (String) this.getFormCustomParam("metricdisplay");
            if(StringUtils.isNotEmpty(metricDisplayStr)){
                metricDisplayMap = (Map<String, Integer> )SerializationUtils.fromJsonString(metricDisplayStr,Map.class);
            }
        }

        Long modelId = this.getModelId();
        if (IDUtils.isNotNull(modelId)) {
            if (metricDisplayMap != null) {
                // Metrics are looked up by the map's numbers; numbers that the model does not
                // return produce no row.
                DynamicObjectCollection metrics = MetricUtils.getMetricsByNumber(modelId, metricDisplayMap.keySet());
                if (metrics != null && metrics.size() > 0) {
                    // Rows are created in one batch matching the result count, then filled by
                    // position, so row i holds the i-th metric returned.
                    this.getModel().batchCreateNewEntryRow(METRIC_ENTRYENTITY, metrics.size());
                    this.getModel().beginInit();
                    int i = 0;
                    for (DynamicObject metric : metrics) {
                        this.getModel().setValue(CTRLKEY_BD_METRIC, metric.getLong("id"), i);
                        // The post-increment moves to the next row only after both the metric and
                        // its decimal count are written.
                        this.getModel().setValue(CTRLKEY_DECIMALNUM, metricDisplayMap.get(metric.getString("number")), i++);
                    }
                    this.getModel().endInit();
                    this.getView().updateView(METRIC_ENTRYENTITY);
                }
            }
        }

    }

    /**
     * 从UI获取指标格式化信息
     *
     * @return
     */
    private Map<String, Integer> loadDataFromUI() {
        // Builds a metric-number to decimal-count map from the entry rows; if two rows name the
        // same metric, the later row's value wins.
        Map<String, Integer> data = new HashMap<>(16);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(METRIC_ENTRYENTITY);
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                data.put(dynamicObject.getDynamicObject(CTRLKEY_BD_METRIC).getString("number"), dynamicObject.getInt(
                        CTRLKEY_DECIMALNUM));
            }
        }
        return data;
    }

    private void initEmtpyAndUnit(ShareSettingDto shareSettingDto) {

        if(shareSettingDto != null){
            String dataUnit = shareSettingDto.getDataUnit();
            // The unit is written even when the DTO holds null.
            this.getModel().setValue(DEF_UNIT_DISPLAY, dataUnit);

            String hideEmptyDataRow = shareSettingDto.getHideEmptyDataRow();
            String hideEmptyDatCol = shareSettingDto.getHideEmptyDatCol();
            // Maps the two flags to one choice: row "0"/col "0" shows all, "1"/"1" hides all,
            // "0"/"1" selects btn_showemptyrow, "1"/"0" selects btn_showemptycol; any other pair
            // leaves the field untouched.
            if("0".equals(hideEmptyDataRow) && "0".equals(hideEmptyDatCol)){
                this.getModel().setValue(DEF_EMPTY_DISPLAY,"btn_showemptyall");
            }else if("1".equals(hideEmptyDataRow) && "1".equals(hideEmptyDatCol)){
                this.getModel().setValue(DEF_EMPTY_DISPLAY,"btn_hideemptyall");
            }else if("0".equals(hideEmptyDataRow) && "1".equals(hideEmptyDatCol)){
                this.getModel().setValue(DEF_EMPTY_DISPLAY,"btn_showemptyrow");
            }else if("1".equals(hideEmptyDataRow) && "0".equals(hideEmptyDatCol)){
                this.getModel().setValue(DEF_EMPTY_DISPLAY,"btn_showemptycol");
            }
        }

    }

    /**
     * 以模板页维表示内容为基础生成数据维度信息表
     */
    private void initDimVisible(ShareSettingDto shareSetting) {
        // The template comes from the page cache if present, otherwise from the show parameter.
        ITemplateModel templateModel = getTemplateModelFromShowParam();

        Map<String, List<IDimensionMember>> pageDimMemValue = getPageDimMemValue(templateModel);
        Map<String, Map<String, String>> allPointEntry = getPointEntryFromTemplateModel(templateModel);

        // Starts as an empty map and is replaced by the DTO's saved visibility map.
        Map<String, String> dimVisible = new HashMap<>(16);
        if (shareSetting != null) {
            dimVisible = shareSetting.getDimVisible();
        }
        updateData(dimVisible, allPointEntry, pageDimMemValue);
    }

    /**
     * Builds one dimension row per entry of allPointEntry, keyed by F7 control key, with number
     * and name from the entry; saved visibility wins, otherwise the single-member page default
     * applies, and page dimensions get their member names as the default value.
     */
    private void updateData(Map<String, String> dimDefHideMap, Map<String, Map<String, String>> allPointEntry, Map<String, List<IDimensionMember>> pageDimMemValue) {
        this.getModel().beginInit();
        this.getModel().deleteEntryData(DIM_ENTRYENTITY);
        allPointEntry.forEach((f7Key, dimInfo) -> {
            String number = dimInfo.get("number");
            int newRow = this.getModel().createNewEntryRow(DIM_ENTRYENTITY);
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DIM_ENTRYENTITY, newRow);
            entryRowEntity.set("number", number);
            entryRowEntity.set("name", dimInfo.get("name"));
            List<IDimensionMember> members = pageDimMemValue.get(number);
            //获取维度显示隐藏设置 hide:0->隐藏 1->不隐藏
            if (StringUtils.isNotEmpty(dimDefHideMap.get(number))) {
                entryRowEntity.set("hide", "0".equals(dimDefHideMap.get(number)));
            } else {   //未设置时，只有一个成员的页面维度（组织除外）默认隐藏
                // Example: a key ending in "page" whose page dimension holds only member A is
                // hidden; with members A and B, hide is not set here.
                if (f7Key.endsWith("page") && members != null && members.size() == 1 && !"ebf7_entity_page".equals(f7Key)) {
                    entryRowEntity.set("hide", true);
                }
            }
            // Example: members named A and B give the default value "A,B".
            if (f7Key.endsWith("page") && members != null) {
                List<String> names = members.stream().map(IBaseEntry::getName).collect(Collectors.toList());
                entryRowEntity.set("defvalue", String.join(",", names));
            }
        });
        this.getModel().endInit();
    }

    private ShareSettingDto getQuerySettingFormParam() {
        // The parameter is expected to be the JSON form of ShareSettingDto.
        String param_querySetting = (String) getFormCustomParam("querysetting");
        if (param_querySetting != null) {
            return SerializationUtils.fromJsonString(param_querySetting, ShareSettingDto.class);
        }
        return new ShareSettingDto();
    }


    /**
     * Maps each page dimension's number to its selected members; a repeated dimension number keeps
     * the last entry's members.
     */
    private Map<String,List<IDimensionMember>> getPageDimMemValue(ITemplateModel templateModel) {
        Map<String, List<IDimensionMember>> pageDimMemValue = new HashMap<>(16);
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        if(pagemembentry.size() > 0){
            for(IPageDimensionEntry pageDimensionEntry : pagemembentry){
                IDimension dimension = pageDimensionEntry.getDimension();
                List<IDimensionMember> members = pageDimensionEntry.getMembers();
                pageDimMemValue.put(dimension.getNumber(),members);
            }
        }
        return pageDimMemValue;
    }

    private Map<String,Map<String, String>> getPointEntryFromTemplateModel(ITemplateModel templateModel){
        ReportQueryDesignerHelper instance = ReportQueryDesignerHelper.getInstance();
        // The dataset id from the form parameters is passed along with the template.
        return instance.getPointEntryFromTemplateModel(templateModel, getDataSetId());
    }

    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    @Override
    public Long getModelId() {
        // The id is kept as a string in the page cache, so later calls read the cache rather than
        // the show parameter.
        String modelId = this.getCache("model");
        if(modelId == null){
            modelId = this.getView().getFormShowParameter().getCustomParam("model").toString();
            this.setCache("model",modelId);
        }
        return IDUtils.toLong(modelId);
    }

    private ITemplateModel getTemplateModelFromShowParam(){
        // Only the JSON string is cached; it is parsed again on every call, so each caller gets a
        // freshly parsed model.
        String customParam = this.getCache("TemplateModel");
        if(customParam == null){
            customParam  = (String)this.getView().getFormShowParameter().getCustomParam("TemplateModel");
            this.setCache("TemplateModel",customParam);
        }
        return TemplateModelJSONUtil.parseITemplateModel(customParam);
    }

    private void setCache(String key,String value){
        this.getPageCache().put(key, value);
    }

    private String getCache(String key){
        return this.getPageCache().get(key);
    }

    private ShareSettingDto getShareSettingDto(){
        // Starting from the original parameter keeps every DTO field this form does not edit.
        ShareSettingDto shareSettingDto = getQuerySettingFormParam();
        // The DTO's own map is cleared and refilled in place, so the new values stay attached to
        // the returned DTO.
        Map<String, String> dimVisible = shareSettingDto.getDimVisible();
        Object membershowtype = this.getModel().getValue("membershowtype");
        // A null combo value keeps the member show type that came in.
        if(membershowtype != null){
            shareSettingDto.setMemberShowType((String)membershowtype);
        }
        dimVisible.clear();

        shareSettingDto.setMetricDisplay(loadDataFromUI());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_ENTRYENTITY);
        for(DynamicObject object : entryEntity){
            String number = object.getString("number");
            boolean hide = object.getBoolean("hide");
            // Inverse of the load rule: a hidden row is stored as "0", a visible row as "1".
            dimVisible.put(number,hide ? "0" : "1");
        }
        shareSettingDto.setDataUnit((String) this.getModel().getValue(DEF_UNIT_DISPLAY));

        // The empty-display field is expected to hold a value here; a choice matching none of the
        // branches leaves both flags as they arrived.
        String emptyDisplay = (String) this.getModel().getValue(DEF_EMPTY_DISPLAY);
        if(emptyDisplay.equals("btn_showemptyall")){
            shareSettingDto.setHideEmptyDataRow("0");
            shareSettingDto.setHideEmptyDatCol("0");
        }else if(emptyDisplay.equals("btn_hideemptyall")){
            shareSettingDto.setHideEmptyDatCol("1");
            shareSettingDto.setHideEmptyDataRow("1");
        }else if(emptyDisplay.equals("btn_showemptycol") || emptyDisplay.equals("btn_hideemptyrow")){
            shareSettingDto.setHideEmptyDataRow("1");
            shareSettingDto.setHideEmptyDatCol("0");
        }else if(emptyDisplay.equals("btn_showemptyrow") || emptyDisplay.equals("btn_hideemptycol")){
            shareSettingDto.setHideEmptyDataRow("0");
            shareSettingDto.setHideEmptyDatCol("1");
        }
        return shareSettingDto;
    }

    private Long getDataSetId() {
        // The "dataset" parameter is cast straight to Long, so it must arrive as a Long or be
        // null.
        return (Long)this.getFormCustomParam("dataset");
    }
}
