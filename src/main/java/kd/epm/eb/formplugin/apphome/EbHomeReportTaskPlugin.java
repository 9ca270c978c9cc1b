/*
 * Shows the current user's report-progress counts on three home-page labels, and opens the report
 * preparation form filtered to the count that was clicked. When new data is created, queryReport
 * picks the model the user selected most recently, checks it against the models the user may
 * access, and counts report-process rows for three status codes into fields. addKeyToMap and
 * setLableValue then copy those fields onto the labels keyed savenum, submitnum and approvenum.
 * Clicking a label calls showForm, which maps the same key back to its status code and either
 * reactivates an open tab or opens a new one.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EbHomeReportTaskPlugin extends AbstractFormPlugin {

    /**
     * These counts are filled by queryReport and read by addKeyToMap, so queryReport must run
     * first.
     */
    private long report_submitnum;
    private long report_savenum;
    private long report_approvenum;
    /**
     * True when the user holds permission on at least one model; queryReport sets it and
     * setLableValue applies it to every label.
     */
    private boolean enable;

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //注册按钮点击，当前页面
        this.addClickListeners("savenum", "submitnum", "approvenum");
        String parentPage = this.getView().getParentView().getPageId();
        // Stores the parent page id in the page cache under the key appPageId.
        getPageCache().put("appPageId", parentPage);
    }


    @Override
    public void afterCreateNewData(EventObject event) {
        // The order matters: the counts and the enable flag must be set before they are copied
        // into the map and onto the labels.
        queryReport();
        Map<String, Long> taskMap = this.addKeyToMap();
        setLableValue(taskMap);
    }

    /***
     *  查询报表进度数量
     */
    private void queryReport() {

        //报表数据来自执行报表，报表进度参数为模型，默认弹出的是最新使用的模型。
        QFilter qFilter = new QFilter("application", "=", "6");
        qFilter.and("modifier", "=", UserUtils.getUserId());
        qFilter.and("date", "is not null", "");

        // The results are sorted by date descending with a limit of one, so only the latest
        // selection is read.
        List<DynamicObject> queryJob = QueryServiceHelper.query("epm_userselect",
                "model,model.reporttype",
                qFilter.toArray(),
                "date desc",1);

        // Stays 0 when the user has no matching selection.
        long modelId = 0;
        if(CollectionUtils.isNotEmpty(queryJob)){
            modelId = queryJob.get(0).getLong("model");
        }

        //判断点击tab页时，当前登录人有没有该模型权限。
        Set<Long> permIds = new HashSet<>(16);
        ApplicationTypeEnum application = ApplicationTypeEnum.BG;
        String entityId = this.getView().getEntityId();
        Set<Long> effectives = FunPermissionHelper.getEffectiveByPermModel(entityId, application);
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);
        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);
        permIds.addAll(effectives);
        permIds.addAll(manageModelIds);
        permIds.addAll(perRoleids);

        // With no permitted models at all, the labels are disabled and modelId keeps its queried
        // value. Otherwise a model that is not permitted, or no longer exists in epm_model, is
        // replaced by 0, so the counts are taken for model id 0.
        if(permIds.size()>0) {
            if (!permIds.contains(modelId) || !QueryServiceHelper.exists("epm_model", modelId)) {
                modelId = 0;
            }
            enable = true;
        }else{
            enable = false;
        }

        //查询tab页参数
        String saveSql = "select count(fid) from t_eb_reportprocess where fstatus = '7' and fmodel = ?";
        String submitSql = "select count(fid) from t_eb_reportprocess where fstatus = '3'  and fmodel = ?";
        String approveSql = "select count(fid) from t_eb_reportprocess where fstatus = '5'  and fmodel = ?";
        // The same single parameter binds the fmodel placeholder in all three queries.
        Object[] params = new Object[]{modelId};

        try (DataSet saveDataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), saveSql, params)) {
            // A count query yields one row, so the loop stores that single value; the field keeps
            // its previous value if no row comes back.
            while (saveDataSet.hasNext()) {
                Row next = saveDataSet.next();
                report_savenum = next.getLong(0);
            }
        }
        try (DataSet submitDataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), submitSql, params)) {
            while (submitDataSet.hasNext()) {
                Row next = submitDataSet.next();
                report_submitnum = next.getLong(0);
            }
        }
        try (DataSet approveDataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), approveSql, params)) {
            while (approveDataSet.hasNext()) {
                Row next = approveDataSet.next();
                report_approvenum = next.getLong(0);
            }
        }

    }


    private void setLableValue(Map<String, Long> taskMap) {
        for (Map.Entry<String, Long> entry : taskMap.entrySet()) {
            ((Label) this.getControl(entry.getKey())).setText(entry.getValue().toString());
            // All three labels share one enable flag, so they are enabled or disabled together.
            this.getView().setEnable(enable,entry.getKey());
        }
    }

    private Map<String, Long> addKeyToMap() {
        Map<String, Long> taskMap = new HashMap<>(16);
        taskMap.put("savenum", report_savenum);
        taskMap.put("submitnum", report_submitnum);
        taskMap.put("approvenum", report_approvenum);
        return taskMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only the three count labels open a form; any other click source is ignored.
        switch (key) {
            case "savenum":
            case "submitnum":
            case "approvenum":
                this.showForm(control.getKey());
                break;
            default:
                break;

        }
    }

    /**
     * 跳转页面
     *
     * @param key
     */
    private void showForm(String key) {
        String formId = "bgm_rptpreparation";
        FormShowParameter param = new FormShowParameter();
        // The page id depends on the clicked key. Each label therefore maps to its own tab, and
        // later clicks on that label reuse it.
        String pageId = StringUtils.join(new String[]{param.getFormId(), "_", key, "_", this.getView().getPageId()});
        param.setPageId(pageId);
        param.setCustomParam("formid", formId);
        param.setCustomParam("showtype", "10");

        param.setCustomParam("isFormBegin", key);
        param.setCustomParam("newEbForm", "true");

        // Maps each label to the status code its count query in queryReport uses, for example
        // submitnum gives 3; any other key sends 0.
        String status = "0";
        if("savenum".equals(key)){
            status = "7";
        } else if("submitnum".equals(key)){
            status = "3";
        } else if("approvenum".equals(key)){
            status = "5";
        }
        param.setCustomParam("status", status);



        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId(formId);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }
        // If a view with this page id is already open, it is activated and sent a form action
        // instead of a second tab being opened.
        IFormView childFormView = this.getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(param);
        }
    }

}
