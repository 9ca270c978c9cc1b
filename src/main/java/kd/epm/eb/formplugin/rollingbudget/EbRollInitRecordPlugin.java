/*
 * Fills the detail form of one rolling copy initialization record, using the template id list and
 * record id passed as custom parameters when the list's configuration hyperlink opens it. Template
 * names are joined with commas into the rolltemplate field. The execution state, executor, date,
 * init type and configuration come from the first row of the record query. Audit-trail fields use
 * the stored text when it is present, and otherwise the names of the trail members found in the
 * record's entries. The init type is then made read-only.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 滚动复制初始化记录详情
 *
 */
public class EbRollInitRecordPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        // 1、取父节点传过来的值 是滚动模板的id
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Set by the list plugin; it can be empty when the record has no configuration or
        // templates.
        List<Long> templatelist = (List<Long>) customParams.get("templatelist");

        // 2、根据滚动模板的ids 找出来所有的滚动模板和滚动模板的名称
        QFilter q2 = new QFilter("id", "in", templatelist);
        DynamicObjectCollection rolltemplateList = QueryServiceHelper.query("eb_templateentity", "id, name, number", new QFilter[]{q2});
        // 3、字符串拼接滚动模板名称
        StringBuilder temlist = new StringBuilder();
        // Joins the names in query order with a comma before all but the first, e.g. A, B and C
        // give "A,B,C".
        for (int i = 0; i < rolltemplateList.size(); i++) {
            if (i == 0) {
                temlist.append(rolltemplateList.get(0).getString("name"));
            } else {
                temlist.append(",");
                temlist.append(rolltemplateList.get(i).getString("name"));
            }
        }

        //4、 找点击的滚动复制的主键
        Object rollinitRecordId = customParams.get("rollinitRecordId");
        // 所以根据这个ID取出来对应的值
        QFilter q3 = new QFilter("id", "=", rollinitRecordId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_rollinitrecord", "model,executestate, executor, executedate, trgaudittrial, srcaudittrial, rollconfig,entry_trial.trial,entry_trial.source,inittype", new QFilter[]{q3});
        // When the record is not found, the fields keep their defaults; the template names built
        // above are not written either.
        if (dynamicObjectCollection.isEmpty()) {
            return;
        }
        // Header values are read from the first row; the rows can repeat them, one row for each
        // audit-trail entry.
        DynamicObject eb_rollinitrecord = dynamicObjectCollection.get(0);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(eb_rollinitrecord.getLong("model"));

        getModel().setValue("executestate", eb_rollinitrecord.getString("executestate"));
        getModel().setValue("executor", eb_rollinitrecord.getString("executor"));
        getModel().setValue("executedate", eb_rollinitrecord.getString("executedate"));
        // 根据审计轨迹的值渲染
        String trgaudittrial = eb_rollinitrecord.getString("trgaudittrial");

        // Entries across all returned rows are grouped by source value; "1" feeds the target trail
        // and "0" feeds the source trail, and entries with an empty source are ignored.
        Map<String, List<DynamicObject>> source = dynamicObjectCollection.stream()
                .filter(x -> StringUtils.isNotEmpty(x.getString("entry_trial.source")))
                .collect(Collectors.groupingBy(x -> x.getString("entry_trial.source")));
        // Stored text takes priority; the entry-based names are built only when this field is
        // empty.
        if (StringUtils.isNotEmpty(trgaudittrial)) {
            getModel().setValue("trgaudittrial", trgaudittrial);
        } else {
            this.handleTrialShow(source, "1", "trgaudittrial",modelCacheHelper);
        }
        String srcaudittrial = eb_rollinitrecord.getString("srcaudittrial");
        if (StringUtils.isNotEmpty(srcaudittrial)) {
            getModel().setValue("srcaudittrial", srcaudittrial);
        } else {
            this.handleTrialShow(source, "0", "srcaudittrial",modelCacheHelper);
        }
        getModel().setValue("inittype", eb_rollinitrecord.getInt("inittype"));
        //设置初始化类型的值不能修改
        this.getView().setEnable(false, "inittype");

        getModel().setValue("rollconfig", eb_rollinitrecord.getString("rollconfig"));
        getModel().setValue("rolltemplate", temlist);
    }

    /**
     * Looks up each entry's trail id as an AuditTrail member in the model cache and skips any id
     * that has no member. The names found are written to the srctrialshow field joined by commas;
     * with no entries under key s, the field is left unchanged.
     */
    private void handleTrialShow(Map<String, List<DynamicObject>> source, String s, String srctrialshow,IModelCacheHelper modelCacheHelper) {
        List<DynamicObject> tarTrialdyns = source.get(s);
        if (tarTrialdyns == null || tarTrialdyns.isEmpty()) {
            return;
        }
        List<String> tarTrialName = new ArrayList<>(tarTrialdyns.size());
        for (DynamicObject dynamicObject : tarTrialdyns) {
            Member member = modelCacheHelper.getMember(SysDimensionEnum.AuditTrail.getNumber(), null, dynamicObject.getLong("entry_trial.trial"));
            if (member!=null){
                tarTrialName.add(member.getName());}
        }
        getModel().setValue(srctrialshow, String.join(",", tarTrialName));
    }
}
