/*
 * Shows one user's department posts in an entry grid and lets the caller pick one.
 * afterCreateNewData loads the user named by the user.id parameter, or else the current user, and
 * fills the grid. While filling, it remembers the row whose department and position match the
 * dept.id and position parameters, and afterBindData selects that row. The OK button returns the
 * chosen row's department id and position to the parent as JSON and closes the form.
 */
package kd.epm.eb.formplugin.bgadjust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class UserDeptListPlugin extends AbstractFormPlugin {
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // user.id is read as a String and parsed with Long.parseLong for the id filter; only an
        // enabled user is loaded, with the fields of its department entries.
        String userid = (String) getView().getFormShowParameter().getCustomParams().get("user.id");
        if (userid == null) {
            userid = UserUtils.getUserId().toString();
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                "id,enable,entryentity.dpt,entryentity.orgstructure,entryentity.position,entryentity.isincharge,entryentity.ispartjob",
                new QFilter[]{
                        new QFilter("id", "=", Long.parseLong(userid)),
                        new QFilter("enable", "=", Boolean.TRUE)
                });

        loadEntryEntity(user);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selection is applied after binding, once the grid rows exist; -1 means no row matched
        // the passed department and position.
        if (selectedRow != -1) {
            EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRYENTITY);
            entryGrid.selectRows(selectedRow);
        }
    }

    /**
     * Index of the preselected row, set by loadEntryEntity; when several rows match, the last one
     * wins.
     */
    int selectedRow = -1;

    private void loadEntryEntity(DynamicObject dynamicObject) {
        // Existing rows are cleared first, so a missing user or a user with no posts leaves an
        // empty grid.
        getModel().deleteEntryData(ENTRYENTITY);

        if (dynamicObject != null) {
            DynamicObjectCollection depts = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);

            if (depts != null && depts.size() > 0) {
                String deptid = (String) getView().getFormShowParameter().getCustomParams().get("dept.id");
                String position = (String) getView().getFormShowParameter().getCustomParams().get("position");
                // All rows are created at once, then filled by index i in the same order as the
                // user's entries.
                getModel().batchCreateNewEntryRow(ENTRYENTITY, depts.size());
                int i = 0;
                getModel().beginInit();
                for (DynamicObject dept : depts) {
                    getModel().setValue("deptid", dept.getString("dpt.id"), i);
                    getModel().setValue("deptname", dept.getString("dpt.name"), i);
                    getModel().setValue("deptfullname", dept.getString("orgstructure.fullname"), i);
                    getModel().setValue("position", dept.getString("position"), i);
                    getModel().setValue("isincharge", dept.getBoolean("isincharge"), i);
                    getModel().setValue("ispartjob", dept.getBoolean("ispartjob"), i);

                    // A row is preselected only when both department id and position equal the
                    // passed values; if either parameter is missing, no row is preselected.
                    if (deptid != null && deptid.equals(dept.getString("dpt.id")) && position != null && position.equals(dept.getString("position"))) {
                        selectedRow = i;
                    }
                    i++;
                }
                getModel().endInit();
                // The grid is redrawn after endInit so the client shows the rows written during
                // initialisation.
                getView().updateView(ENTRYENTITY);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                returnAndClose();
                break;
        }
    }

    private void returnAndClose() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Exactly one selected row is required; no selection or several rows show a tip and keep
        // the form open.
        if (selectRows != null && selectRows.length == 1) {
            int rowKey = selectRows[0];
            Map<String, String> data = new HashMap<>(2);
            // Values are turned into text with String.valueOf, so an empty cell is sent as "null"
            // in the returned JSON.
            data.put("dept.id", String.valueOf(getModel().getValue("deptid", rowKey)));
            data.put("position", String.valueOf(getModel().getValue("position", rowKey)));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
            getView().close();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "BizModelSelectPlugin_3", "epm-eb-formplugin", new Object[0]));
        }
    }
}
