/*
 * Shows the current user's task counts on three labels of the budget home page and opens the task
 * execution form when one is clicked. Counts per task state come from a grouped query on the task
 * process and executor tables and are cached per user for one minute. setData folds them into
 * pending, submitted and total fields, which addKeyToMap and setLableValue copy onto the labels
 * keyed submitnum, pendingnum and allnum. setData must therefore run before addKeyToMap reads the
 * fields.
 */
package kd.epm.eb.formplugin.apphome;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.cache.ICache;

public class BgmHomeTaskPlugin extends AbstractFormPlugin {


    /**
     * Tasks whose state is underway or completed, shown as submitted.
     */
    private int task_submitnum = 0;
    // 待办理
    private int task_pendingnum = 0;
    /**
     * Sum over every state returned, including states counted in neither of the other two fields.
     */
    private int task_allnum = 0;

    // 用于缓存key
    private static final String EPM_TASK_HOME_KEY = "EPM_TASK_HOME_KEY_USER_";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册表头按钮
        this.addClickListeners("submitnum", "pendingnum", "allnum");
        // A parent view must exist here; its page id is kept in the page cache under appPageId.
        String parentPage = this.getView().getParentView().getPageId();
        this.getPageCache().put("appPageId", parentPage);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // setData must fill the count fields before addKeyToMap reads them.
        this.setData(this.getTaskSize());
        Map<String, Integer> taskMap = addKeyToMap();
        this.setLableValue(taskMap);
    }
    // 设置标签值
    private void setLableValue(Map<String, Integer> taskMap){
        // Each map key must be the key of a Label control on this form.
        for (Map.Entry<String, Integer> entry : taskMap.entrySet()) {
            ((Label) this.getControl(entry.getKey())).setText(entry.getValue().toString());
        }
    }

    private void setData(Map<String, Integer> taskSizeMap) {
        // Reset so a repeated call does not add to earlier totals.
        task_allnum = 0;
        task_submitnum = 0;
        task_pendingnum = 0;
        for (Map.Entry<String, Integer> entry : taskSizeMap.entrySet()) {
            // Example: counts 3, 2 and 4 for the UNSTARTED, UNDERWAY and COMPLETED state numbers
            // give pending 3, submitted 6 and total 9.
            if (StringUtils.equals(BgTaskStateEnum.UNSTARTED.getNumber(), entry.getKey())) {
                // 待办理
                task_pendingnum = entry.getValue();
            } else if (StringUtils.equals(BgTaskStateEnum.UNDERWAY.getNumber(), entry.getKey())
                    || StringUtils.equals(BgTaskStateEnum.COMPLETED.getNumber(), entry.getKey())) {
                // 已提交
                task_submitnum += entry.getValue();
            }
            task_allnum += entry.getValue();
        }

    }

    /**
     * 按任务状态统计当前用户的任务数，结果缓存一分钟。
     *
     * @return 状态与任务数的对应
     */
    private Map<String, Integer> getTaskSize() {
        Map<String, Integer> taskSizeMap = Maps.newHashMapWithExpectedSize(16);
        Long userId = UserUtils.getUserId();
        // The key includes the user id, so each user's counts are cached separately.
        String taskKey = EPM_TASK_HOME_KEY + userId;
        // 缓存中有则直接使用
        ICache cache = Cache.get();
        String cacheData = cache.get(taskKey);
        // A cached JSON string is parsed back into the map; only an absent or empty entry triggers
        // the query.
        if (StringUtils.isNotEmpty(cacheData)) {
            taskSizeMap = JSONUtils.parse(cacheData, Map.class);
        } else {
            SqlBuilder sql = new SqlBuilder();
            // Counts task processes per state among those whose executors include the current
            // user.
            sql.append("select t.fstate, count(t.fid) as fcount from t_eb_taskprocess t inner join t_eb_taskproces_executors e on e.fid=t.fid and e.fbasedataid = ? group by t.fstate", UserUtils.getUserId());
            // try-with-resources closes the DataSet once all rows are read.
            try (DataSet ds = DB.queryDataSet("queryTaskSize", BgBaseConstant.epm, sql)) {
                for (Row row : ds) {
                    taskSizeMap.put(row.getString("fstate"), row.getInteger("fcount"));
                }
            }
            // An empty result is stored as "{}", which is not empty, so a user with no tasks also
            // skips the query for one minute.
            cache.set(taskKey, JSONUtils.toString(taskSizeMap), 1, TimeUnit.MINUTES);
        }

        return taskSizeMap;
    }

    private Map<String, Integer> addKeyToMap() {
        Map<String, Integer> taskMap = new HashMap<>(16);
        taskMap.put("submitnum", task_submitnum);
        taskMap.put("pendingnum", task_pendingnum);
        taskMap.put("allnum", task_allnum);
        return taskMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // submitnum, pendingnum and allnum are the keys registered in registerListener; every
        // listed key opens the task form with that key.
        switch (control.getKey()) {
            case "submitnum":
            case "comingovernum":
            case "donenum":
            case "pendingnum":
            case "overnum":
            case "allnum":
                this.showForm(control.getKey());
                break;
            default:
                break;
        }
    }

    private void showForm(String key) {
        FormShowParameter param = new FormShowParameter();
        // getFormId is read before setFormId, so the page id joins the parameter's current form id
        // (a null joins as an empty string), "_" and this page's id.
        param.setPageId(org.apache.commons.lang3.StringUtils.join(new String[]{param.getFormId(), "_", this.getView().getPageId()}));
        param.setCustomParam("formid", "eb_executetask");
        param.setCustomParam("showtype", "10");
        // Passes the clicked key on to the task form as isFormBegin.
        param.setCustomParam("isFormBegin", key);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("eb_executetask");
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            param.setParentPageId(parentView.getPageId());
        }
        // If a view with that page id is already open, it is activated and sent with
        // sendFormAction instead of opening a second one.
        IFormView childFormView = this.getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            this.getView().showForm(param);
        }
    }
}
