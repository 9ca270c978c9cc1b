/*
 * Shows the application scenarios of one model in a grid and returns the rows the user confirms.
 * The model id must come in the `model` custom parameter; without it the confirm button is
 * disabled and nothing is loaded. An optional `id` parameter fills `bizmodel` and is cached as
 * `bizid`; without it that field is hidden. Confirm sends a map of scenario id to name back to the
 * parent and closes.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * description: 应用场景下拉选择
 *
 */
public class AppScenarioSelectPlugin extends AbstractFormPlugin{


	private static final String CONFIRM = "btn_confirm";
	private static final String BIZMODEL = "bizmodel";
	private static final String MODEL = "model";
	private static final String ENTRYENTITY = "entryentity";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String modelId = (String) this.getView().getFormShowParameter().getCustomParam(MODEL);
		if (StringUtils.isEmpty(modelId)) {
			this.getView().setEnable(false, CONFIRM);
			this.getView().showTipNotification(ResManager.loadKDString("读取体系失败",
					"AppScenarioSelectPlugin_0", "epm-eb-formplugin"));
			return;
		}
		this.getPageCache().put(MODEL, modelId);
		this.getModel().setValue(MODEL, modelId);
		String id = (String) this.getView().getFormShowParameter().getCustomParam("id");
		if (StringUtils.isNotEmpty(id)) {
			this.getPageCache().put("bizid", id);
			this.getModel().setValue(BIZMODEL, id);
		}else{
			this.getView().setVisible(false, BIZMODEL);
		}
		this.fillEntryEntity();
	}


	private void fillEntryEntity(){
		String modelId = this.getPageCache().get(MODEL);
		// Reached only after `afterCreateNewData` has cached a non-empty model id; `Long.valueOf`
		// still throws on a non-numeric value.
		QFilter qFilter = new QFilter(MODEL, "=",Long.valueOf(modelId));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_applicationscenario",
				"id,number,name,description", new QFilter[] {qFilter}, "createtime");
		if (dynamicObjects != null && dynamicObjects.size() > 0) {
			// Rows are created in one batch, and the result is walked with a separate index so
			// each query row fills the matching new row.
			int[] rows = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dynamicObjects.size());
			int index = 0;
			for ( DynamicObject dynamicObject : dynamicObjects) {
				int row = rows[index];
				this.getModel().setValue("number", dynamicObject.getString("number"), row);
				// `scenarioname` receives the scenario id, and confirm later reads its id and name
				// from this field.
				this.getModel().setValue("scenarioname", dynamicObject.getString("id"), row);
				this.getModel().setValue("description", dynamicObject.getString("description"), row);
				index++;
			}
		}
		this.getView().updateView(ENTRYENTITY);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (CONFIRM.equals(key)) {
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			int[] rows = entryGrid.getSelectRows();
			// An empty selection shows a tip and keeps the dialog open.
			if (rows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择应用场景。",
						"AppScenarioSelectPlugin_1", "epm-eb-formplugin"));
				return;
			}
			// Keyed by scenario id, so selecting the same scenario twice yields one entry, for
			// example rows 0 and 2 with id 7 give {"7": name}.
			Map<String, String> map = new HashMap<>(rows.length);
			for (int row : rows) {
				DynamicObject rowData = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
				map.put(rowData.getString("scenarioname.id"), rowData.getString("scenarioname.name"));
			}
			this.getView().returnDataToParent(map);
			this.getView().close();
		}
	}
}
