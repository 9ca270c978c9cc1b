/*
 * Dialog that shows a title, a numbered list of messages and an optional subtitle, all taken from
 * the form's custom parameters. The "more" button opens a modal "eb_showlistinfo" form and passes
 * on this form's "errorTitle" and "infoList" parameters, so the full list can be shown there.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * description: 静默成功错误信息展示, 长度有限制
 */
public class CustomListInfoShowPlugin extends AbstractFormPlugin {
	private static final String BTN_MORE = "btnmore";
	private static final String BTN_CLOSE = "btn_close";
	
	@Override
	public void initialize() {
		// Both buttons are registered, but click reacts only to the "more" button.
		addClickListeners(BTN_MORE, BTN_CLOSE);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Label label = this.getControl("ftitle");
		label.setText((String) parameter.getCustomParam("title"));
		Object errObj = parameter.getCustomParam("errorMsg");
		// Content, the "more" button and the subtitle are set only when an error message parameter
		// exists; otherwise the form keeps its defaults.
		if (errObj != null) {
			StringBuilder sb = new StringBuilder();
			// A message parameter that is not a List leaves the content empty.
			if (errObj instanceof List) {
				List<String> list = (List<String>) errObj;
				int i = 1;
				for (String str : list) {
					// Numbering starts at 1, so ["a","b"] becomes "1.a" and "2.b", each on its own
					// line.
					sb.append(i).append(".").append(str).append(System.lineSeparator());
					i++;
				}
			}
			this.getModel().setValue("content", sb.toString());
			// This is a reference comparison with Boolean.TRUE, so the "more" button stays visible
			// only when hasMore is that object; a missing or false value hides it.
			if (Boolean.TRUE != parameter.getCustomParam("hasMore")) {
				this.getView().setVisible(false, BTN_MORE);
			}
			Label subtitle = this.getControl("fsubtitle");
			String message = (String) parameter.getCustomParam("message");
			// A blank or missing message hides the subtitle label.
			if (StringUtils.isBlank(message))
				this.getView().setVisible(false, "fsubtitle");
			else {
				this.getView().setVisible(true, "fsubtitle");
				subtitle.setText(message);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String key =  control.getKey();
		if (BTN_MORE.equals(key)) {
			FormShowParameter param = this.getView().getFormShowParameter();
			IFormView view = this.getView();
			// A new modal parameter set carries the list on to the full-list form.
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("eb_showlistinfo");
			parameter.setCustomParam("errorTitle", param.getCustomParam("errorTitle"));
			parameter.setCustomParam("infoList", param.getCustomParam("infoList"));
			view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			view.showForm(parameter);
		}
	}
}
