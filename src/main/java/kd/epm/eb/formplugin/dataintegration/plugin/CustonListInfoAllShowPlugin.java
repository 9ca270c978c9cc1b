/*
 * Shows a full list of results in the "listresults" entry grid. The list arrives as a JSON string
 * in the "infoList" parameter, which the short list dialog passes on. Each element becomes one row
 * with name, dimension name and view columns. The OK button closes the dialog.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * description: 静默成功错误信息展示, 长度无限制
 */
public class CustonListInfoAllShowPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		// The OK button is the only click this form handles.
		addClickListeners("btnok");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter param = this.getView().getFormShowParameter();
		String infoListStr = (String) param.getCustomParam("infoList");
		// A blank or missing list leaves the grid empty.
		if (!StringUtils.isBlank(infoListStr)) {
			// The JSON is expected to be an array of objects; each object is read as a string map.
			List<Map<String, String>> infoList = (List<Map<String, String>>) SerializationUtils.fromJsonString(infoListStr, List.class);
			
			// Fields are added in the same order as the values in each row below: name, dimname,
			// view.
			TableValueSetter tableValueSetter = new TableValueSetter();
			tableValueSetter.addField("name");
			tableValueSetter.addField("dimname");
			tableValueSetter.addField("view");
			
			Iterator<Map<String, String>> infoIterator = infoList.iterator();
			while (infoIterator.hasNext()) {
				Map<String, String> info = infoIterator.next();
				// A key missing from an object yields a null cell rather than an error.
				tableValueSetter.addRow(new Object[] {info.get("name"), info.get("dimname"), info.get("view")});
			}
			((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("listresults", tableValueSetter);
		}	
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String key =  control.getKey();
		// OK only closes the view and returns no data to the parent.
		if ("btnok".equals(key)) {
			IFormView view = this.getView();
			view.close();
		}
	}
	
}
