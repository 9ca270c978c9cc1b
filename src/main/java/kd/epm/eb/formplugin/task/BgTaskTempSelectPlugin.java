/*
 * Shows the open tasks of one model and business model as a two-level tree, with one parent row
 * per task list and its tasks beneath. It returns the chosen task's id, name and number to the
 * calling form. afterCreateNewData queries and builds the rows, then records in the page cache the
 * row of the previously chosen task ('oldTaskTemp') and its parent, which afterBindData expands
 * and selects. A search box caches the matching row indexes, and the up and down images step
 * through them using the cached focus row. The OK button requires a leaf row before returning
 * data.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

public class BgTaskTempSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String dimension = "dimensioncombo";

    private static final String isalls = "isalls";

    /**
     * Key of the tree entry holding both list rows and task rows; the cached indexes refer to rows
     * of this entry.
     */
    protected static final String treeentryentity = "treeentryentity";

    /**
     * Page cache key for the serialized list of matched row indexes, framed by -1 at both ends.
     */
    private static final String ROWLIST = "rowlist";

    /**
     * Page cache key for the serialized index of the row currently focused by search.
     */
    private static final String FOCUS = "focus";

    public static final String BIZMODEL = "bizmodel";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "imageup", "imagedown");
        this.addItemClickListeners("toolbarap");
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent event) {
                if (event.getText() != null && !"".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase().trim());
                } else {
                    // An empty search clears the match list, so the up and down images report that
                    // a search is needed.
                    getPageCache().put(ROWLIST, null);
                    getView().showTipNotification(
                            ResManager.loadKDString("请输入编码或名称后按回车键确认。",
                                    "BgTaskTempSelectPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long bizmodel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BIZMODEL));
        String oldTaskTemp = (String) this.getView().getFormShowParameter().getCustomParam("oldTaskTemp");
        //查询指定模型和业务模型下未关闭的任务
        QFBuilder qb = new QFBuilder("tasklist.model", "=", modelId);
        qb.add("tasklist.bizmodel", "=", bizmodel);
        // Tasks whose isclosed equals the UNABLE status value are left out, and results are
        // ordered by task list id.
        qb.add("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());
        DynamicObjectCollection tasks = QueryServiceHelper
                .query("eb_task", "id,name,number,tasklist.name,tasklist.id", qb.toArray(), "tasklist.id");
        if (tasks.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager
                            .loadKDString("当前业务模型下暂无任务数据。", "BgTaskTempSelectPlugin_7",
                                    "epm-eb-formplugin", new Object[0]), 3000);
            // With no tasks the OK button is disabled, no rows are built and no index info is
            // cached.
            this.getView().setEnable(false, "btnok");
        } else {
            IDataModel dataModel = this.getModel();
            // Existing rows are cleared, then one row per list plus one per task is created, so
            // the loop fills them by a running index.
            dataModel.deleteEntryData(treeentryentity);
            DynamicObject pRow = null, cRow = null;
            int index = 0, oldTaskTempIndex = -1, oldTaskTempParentIndex = -1;
            Map<String, List<DynamicObject>> task2List = mapTask2List(tasks);
            dataModel.batchCreateNewEntryRow(treeentryentity, (task2List.size() + tasks.size()));
            // Lists come out in HashMap order rather than the query's list id order, while tasks
            // within a list keep query order.
            for (Map.Entry<String, List<DynamicObject>> entry : task2List.entrySet()) {
                pRow = dataModel.getEntryRowEntity(treeentryentity, index++);
                pRow.set("isleaf", 0);
                pRow.set("listname", entry.getValue().get(0).getString("tasklist.name"));
                pRow.set("id", entry.getKey());
                pRow.set("pid", 0L);
                // The parent index keeps tracking the current list until the old task is found, so
                // it ends at that task's parent. For example, list A with two tasks and list B
                // with one, with the old task in B, gives rows A=0, a1=1, a2=2, B=3, b1=4 and the
                // cached value "4@3".
                if (oldTaskTempIndex == -1) {
                    oldTaskTempParentIndex = index - 1;
                }
                for (DynamicObject task : entry.getValue()) {
                    String taskName = task.getString("name");
                    String taskId = task.getString("id");
                    // Checked before the increment, so the recorded index is that of the child row
                    // about to be filled.
                    if (taskId.equals(oldTaskTemp)) {
                        oldTaskTempIndex = index;
                    }
                    cRow = dataModel.getEntryRowEntity(treeentryentity, index++);
                    cRow.set("isleaf", 1);
                    cRow.set("taskname", taskName);
                    cRow.set("number", task.getString("number"));
                    cRow.set("id", taskId);
                    // Child rows point to their list through pid, while list rows use pid 0 and
                    // the list id as their own id.
                    cRow.set("pid", pRow.get("id"));
                }
            }
            // Stored as "child@parent"; a child index of -1 means the old task was not among the
            // rows.
            this.getPageCache()
                    .put("oldTaskTempIndexInfo", "" + oldTaskTempIndex + "@" + oldTaskTempParentIndex);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String infoStr = this.getPageCache().get("oldTaskTempIndexInfo");
        // No cache entry exists when the query found no tasks.
        if (infoStr != null) {
            String[] oldTaskTempIndexInfo = infoStr.split("@");
            if (oldTaskTempIndexInfo[0].equals("-1")) {
                return;
            }
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            // The parent row is expanded first so that the selected child row is visible.
            treeEntry.expand(Integer.parseInt(oldTaskTempIndexInfo[1]));
            treeEntry.selectRows(Integer.parseInt(oldTaskTempIndexInfo[0]), true);
        }
    }

    /**
     * <p> 描述：将数据按照任务列表划分成map </p>
     *
     * @param tasks 任务列表合集
     * @return java.util.Map<java.lang.String, java.util.List < kd.bos.dataentity.entity.DynamicObject>>
     */
    public Map<String, List<DynamicObject>> mapTask2List(DynamicObjectCollection tasks) {
        Map<String, List<DynamicObject>> task2List = new HashMap<>(16);
        List<DynamicObject> taskList = null;
        for (DynamicObject task : tasks) {
            String listId = task.getString("tasklist.id");
            // The first task of each list id creates its bucket, and later tasks of that list are
            // appended in input order.
            if (!task2List.containsKey(listId)) {
                taskList = new ArrayList<>(16);
                task2List.put(listId, taskList);
            }
            task2List.get(listId).add(task);
        }
        return task2List;

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            //当前选中的行
            int[] selectRows = treeEntry.getSelectRows();
            String[] backData = new String[3];
            // With nothing selected the form still closes, returning "0" as the id with a null
            // name and number.
            if (selectRows.length == 0) {
                backData[0] = "0";
                this.getView().returnDataToParent(backData);
                this.getView().close();
            } else {
                // Only the first selected row is used.
                DynamicObject row = getModel().getEntryRowEntity(treeentryentity, selectRows[0]);
                // isleaf was set as 0 or 1 and is read back as a string; selecting a list row
                // keeps the form open and shows a tip.
                if (row.getString("isleaf").equals("0")) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("请选择叶子节点。", "BgTaskTempSelectPlugin_1",
                                    "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    backData[0] = row.getString("id");
                    backData[1] = row.getString("taskname");
                    backData[2] = row.getString("number");
                    this.getView().returnDataToParent(backData);
                    this.getView().close();
                }
            }

        }
        // The match list starts and ends with -1, so stepping past the first or last match lands
        // on a sentinel. For example, matches at rows 1 and 4 give [-1, 1, 4, -1], and pressing up
        // on row 1 reads -1 and shows the first-record tip. The cached focus then stays unchanged.
        if ("imageup".equals(key) || "imagedown".equals(key)) {
            String serial = getPageCache().get(ROWLIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先搜索相关的内容。", "BgTaskTempSelectPlugin_2", "epm-eb-formplugin",
                                new Object[0]));
                return;
            }
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            if (list == null) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先搜索相关的内容。", "BgTaskTempSelectPlugin_2", "epm-eb-formplugin",
                                new Object[0]));
                return;
            }
            serial = getPageCache().get(FOCUS);
            // searchMember caches the focus row together with the match list, so it is present
            // whenever the list is.
            int focusrow = (Integer) ObjectSerialUtil.deSerializedBytes(serial);
            //比较起点和终点
            if ("imageup".equals(key)) {
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("当前选中的是第一条记录。", "BgTaskTempSelectPlugin_3", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
            } else if ("imagedown".equals(key)) {
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("当前选中的是最后一条记录。", "BgTaskTempSelectPlugin_4", "epm-eb-formplugin",
                                    new Object[0]));
                    return;
                }
            }

            // The new focus is cached first so the next step starts from it, and the row ids
            // returned by TreeEntryEntityUtils.focus are expanded so the focused row becomes
            // visible.
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }
    }


    /**
     * 根据名称/编码搜索
     *
     * @param text 关键词
     */
    private void searchMember(String text) {
        List<Integer> list = new ArrayList<>(16);
        // The leading -1 here and the trailing one added after the loop mark the two ends of the
        // match list.
        list.add(-1);
        DynamicObjectCollection obj = this.getModel().getEntryEntity("treeentryentity");
        int i = 0;
        for (DynamicObject o : obj) {
            // Each row's task name and number are joined and compared case-insensitively; i counts
            // every row, list rows included, so the stored values are tree row indexes.
            if ((o.getString("taskname") + o.getString("number")).toLowerCase().contains(text.toLowerCase())) {
                list.add(i);
            }
            i++;
        }
        list.add(-1);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // More than two entries means at least one match besides the two sentinels. The first
        // match becomes the focus, the tree is collapsed at row 0 and only the path to that row is
        // expanded.
        if (list.size() > 2) {
            getPageCache().put("rowlist", ObjectSerialUtil.toByteSerialized(list));
            int focusrow = list.get(1);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
            treeEntry.collapse(0);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("暂无相关数据。", "BgTaskTempSelectPlugin_5", "epm-eb-formplugin",
                            new Object[0]));
        }
    }


    private void exitAndReturn(IDataModel model) {
        return;
    }

    private void exitAndReturnMul(IDataModel model) {
        return;
    }

}
