/*
 * Backs a list page of currency conversion log records, limited to the model chosen in the "model"
 * field. Each list query gets a model filter from getModelId. A model change saves the user's
 * choice, caches the id under KEY_MODEL_ID and refreshes the list. The toolbar "download" item
 * loads every selected log record and turns its "convertlog" text into a temporary .txt file. The
 * client then receives one "download" action per record.
 */
package kd.epm.eb.formplugin.currencyconvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

public class CurrencyConvertLogPlugin extends AbstractListPlugin implements BeforeF7SelectListener  {
	/**
	 * Used only when building the temporary file fails; the error is logged before it is rethrown
	 * as a KDBizException.
	 */
	private static final Log log = LogFactory.getLog(CurrencyConvertLogPlugin.class);

	@Override
	public void initialize() {
		super.initialize();
		BillList billlist = this.getControl("billlistap");
		// The listener runs on every list query, so the model filter is rebuilt from the current
		// field value each time. With no model chosen the filter compares "model" with 0.
		billlist.addSetFilterListener(new SetFilterListener() {


			@Override
			public void setFilter(SetFilterEvent e) {
				e.getQFilters().add(getBillListQFilter());
			}
		});
	}

	private QFilter getBillListQFilter() {
		long modelId = getModelId();
		return new QFilter("model", "=", modelId);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes the model field's F7 through beforeF7Select so the model choices are narrowed by
		// PluginUtils.
		BasedataEdit modelBaseData = (BasedataEdit) getView().getControl("model");
		modelBaseData.addBeforeF7SelectListener(this);
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		// Only "refresh" and "download" are handled; any other toolbar key falls through with no
		// effect here.
		switch (key) {
			case "refresh":
				refreshBilllist();
				break;
			case "download":
				download();
				break;
		}
	}

	private void download() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
		// One or more rows may be selected; each selected record produces its own download action,
		// while the operation log is written once for the whole batch.
		if (selectedRows != null && selectedRows.size() >= 1) {
			Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
			// Loads the full records by primary key with the list's own entity type, since the
			// selected-row collection holds only keys.
			DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, billlist.getEntityType());
			for (DynamicObject dynamicObject : load) {
				downloadLog(dynamicObject);
			}
			writeLog("download",new MultiLangEnumBridge("下载",  "CurrencyConvertLogPlugin_1","epm-eb-formplugin"),
					new MultiLangEnumBridge("下载成功",  "CurrencyConvertLogPlugin_2","epm-eb-formplugin"));
		} else {
			getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "CurrencyConvertLogPlugin_0", "epm-eb-formplugin"));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		if ("model".equals(key)) {
			//设置业务模型
			PluginUtils.setModelFilter(e, getView());
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The form's model field and cache are set only when a non-null id comes back; otherwise
		// both are left as they are.
		Long model = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
		if (IDUtils.isNotNull(model)) {
			getModel().setValue("model", model);
			getPageCache().put("KEY_MODEL_ID", model.toString());
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
			case "model":
				// Only the first change-set entry is read. When the field is cleared the new value
				// is null, so the cache keeps the old id, but the list is still refreshed.
				Object newValue = e.getChangeSet()[0].getNewValue();
				if (newValue != null) {
					Long id = ((DynamicObject) newValue).getLong("id");
					UserSelectUtil.saveUserSelectWhenModelChange(getView(), id);
					getPageCache().put("KEY_MODEL_ID", id.toString());
				}
				refreshBilllist();
				break;
		}
	}

	private void refreshBilllist() {
		BillList control = this.getControl("billlistap");
		// Clearing the selection first means rows picked before the refresh do not stay selected
		// for a later download.
		control.clearSelection();
		control.refresh();
	}

	@Override
	public Long getModelId() {
		Object model = getModel().getValue("model");
		// An empty field, or any value that is not a DynamicObject, yields 0, and the list filter
		// then compares against 0.
		if (model instanceof DynamicObject) {
			return ((DynamicObject) model).getLong("id");
		}

		return 0L;
	}

	/**
	 * 下载函数，download为前台方法标识，createfileurl为自定义方法，用于构造文件url地址
	 */
	private void downloadLog(DynamicObject billLog) {
		String convertrange = billLog.getString("convertrange");
		Date executedate = billLog.getDate("executedate");
		// The file name is the record's convertrange followed by its execute date as four-digit
		// year, month and day separated by slashes. For example, range "R1" gives "R1" plus that
		// date plus ".txt".
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		String date = format.format(executedate);
		convertrange += date;
		String fileUrl = createFileUrl(billLog.getString("convertlog"), convertrange);
		// Each call queues a separate "download" action on the client proxy with the temporary
		// file URL.
		this.getClientViewProxy().addAction("download", fileUrl);
	}

	private IClientViewProxy getClientViewProxy() {
		return (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
	}

	/**
	 * 根据文件内容，构造文件url地址
	 *
	 * @param log 文件内容
	 * @param fileName 文件名（不含扩展名）
	 * @return 临时文件url
	 */
	private String createFileUrl(String log, String fileName) {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;

		try {
			outStream = new ByteArrayOutputStream();
			// getBytes uses the platform default charset. Any failure while copying into the
			// in-memory streams is logged and rethrown as a KDBizException carrying only the
			// message.
			outStream.write(log.getBytes());
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
		} catch (Throwable ex) {
			CurrencyConvertLogPlugin.log.error(ex);
			throw new KDBizException(ex.getMessage());
		}

		// 构造url，文件名为传入的fileName加上.txt后缀
		return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt",
				inStream, 10000);
	}
}
