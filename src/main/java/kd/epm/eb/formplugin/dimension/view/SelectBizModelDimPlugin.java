/*
 * Backs a dimension selection list that shows only rows of one model, and on confirm logs the
 * picked dimensions and returns their primary keys to the parent view. The model id and optional
 * Base64-serialized extra filters are copied from the show parameters into the page cache at
 * creation. Every refresh, pager click and filter event rebuilds the same filter from that cache.
 * When the parent is the control-dimension entity, the number of rows picked plus the "size"
 * passed in must not exceed six.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * desc: 选择业务模型维度类.
 */
public class SelectBizModelDimPlugin extends AbstractFormPlugin {

	/**
	 * Serves as the page-cache key, the show-parameter key and the filtered field name.
	 */
	private static final String MODEL = "model";
	private static final String BILLLIST = "billlistap";

	/**
	 * 注册监听事件.
	 *
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(new String[]{"toolbarap"});

		BillList billList = this.getControl(BILLLIST);
		// Paging re-applies the cache-based filter so the model restriction is kept on every page.
		billList.addPagerClickListener(new PagerClickListener() {
			@Override
			public void pagerClick(PagerClickEvent pagerClickEvent) {
				refreshBillList();
			}
		});
		billList.addSetFilterListener(new SetFilterListener() {
			@Override
			public void setFilter(SetFilterEvent setFilterEvent) {
				// The combined filter is appended to the list's own filters, so user-set filters
				// still stay within the model.
				QFilter qFilter=getqFilter();
				setFilterEvent.getQFilters().add(qFilter);
			}
		});
	}

	/**
	 * With no cached model the filter matches model -1 rather than leaving the list unrestricted;
	 * the cached id must parse as a long.
	 */
	private QFilter getqFilter() { QFilter qFilter = null;
		 if (getPageCache().get(MODEL) != null) {
			 qFilter = new QFilter(MODEL, "=", Long.parseLong(getPageCache().get(MODEL)));
		 } else {
			 qFilter = new QFilter(MODEL, "=", -1);
		 }
		 // Each deserialized filter is ANDed onto the model filter, narrowing the result further.
		 if (getPageCache().get("Qflters") != null) {
			 List<QFilter> qFilters1 = SerializationUtils.deSerializeFromBase64(getPageCache().get("Qflters"));
			 for (QFilter qf : qFilters1) {
				 qFilter.and(qf);
			 }
		 }
		 return qFilter;
	}

	/**
	 * 页面初始化.
	 *
	 * @param e 事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView view = getView();
		String modelId = (String) view.getFormShowParameter().getCustomParam(MODEL);
		this.getPageCache().put(MODEL, modelId);

		String qfs = (String) view.getFormShowParameter().getCustomParam("Qflters");
		// Empty filter strings are not cached, so only the model filter applies in that case.
		if (StringUtils.isNotEmpty(qfs)) {
			this.getPageCache().put("Qflters", qfs);
		}

		refreshBillList();
	}

	/**
	 * 刷新维度列表.
	 */
	private void refreshBillList() {
		BillList billList = this.getControl(BILLLIST);
		QFilter qFilter = getqFilter();
		billList.setFilter(qFilter);
		// Clearing the selection stops rows chosen under an earlier filter from being confirmed.
		billList.setClearSelection(true);
		billList.refresh();
		billList.setOrderBy("dseq");
	}

	/**
	 * 按钮点击事件监听.
	 *
	 * @param evt 事件对象
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_confirm".equals(key)) {
			BillList billList = this.getControl(BILLLIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (selectedRows == null || selectedRows.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "SelectBizModelDimPlugin_0", "epm-eb-formplugin", new Object[0]));
				return;
			}
			List<Long> ids = new ArrayList<>(selectedRows.size());
			List<String> dimInfo = new ArrayList<>(selectedRows.size());
			for (ListSelectedRow row : selectedRows) {
				// The cast requires Long primary keys in the listed entity.
				ids.add((Long) row.getPrimaryKeyValue());
				// Entries become "name-number" and are joined with commas for the log text, e.g.
				// "A-01,B-02".
				dimInfo.add(row.getName() + '-' + row.getNumber());
			}

			// The six-dimension limit is only enforced for the control-dimension parent.
			if (isControlDimPage()) {
				// Throws before logging or returning, so an over-limit pick leaves the dialog
				// open.
				maxSize(ids);
			}

			MultiLangEnumBridge opName = new MultiLangEnumBridge("业务模型增加维度", "SelectBizModelDimPlugin_2", "epm-eb-formplugin");
			MultiLangEnumBridge opDescription = new MultiLangEnumBridge("业务模型增加维度(%1$s)", "SelectBizModelDimPlugin_3", "epm-eb-formplugin");
			this.writeLog(null, "save", opName, opDescription, new String[]{StringUtils.join(dimInfo, ',')});

			this.getView().returnDataToParent(ids);
			this.getView().close();
		}
	}

	/**
	 * 校验所选维度数量不超过上限.
	 */
	private void maxSize(List<Long> ids) {
		Object size = this.getView().getFormShowParameter().getCustomParam("size");
		int maxSize = ids.size();
		if (size != null) {
			// With size 4, picking 3 rows gives 7 and fails; picking 2 gives 6 and passes.
			maxSize = maxSize + (Integer) size;
		}
		if (maxSize > 6) {
			throw new KDBizException(ResManager.loadKDString("最多允许选择6个自定义维度，请重新选择。", "SelectBizModelDimPlugin_1", "epm-eb-formplugin", new Object[0]));
		}
	}

	/**
	 * 判断控制维度页面.
	 */
	public boolean isControlDimPage() {
		if ("eb_bgmcontroldimension".equals(getView().getParentView().getEntityId())) {
			return true;
		}
		return false;
	}

}
