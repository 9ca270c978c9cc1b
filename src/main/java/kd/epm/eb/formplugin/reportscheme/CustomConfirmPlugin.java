/*
 * Generic confirmation dialog driven by custom params. It shows a title, an optional subtitle and
 * error content, and picks its buttons: "moda"="select" gives skip/continue, while no moda gives a
 * single OK. Error content is either a numbered list or a markup string cut into lines. Each
 * action button returns "ok", "skip" or "continue" to the parent and closes. The more button opens
 * a detailed result form after copying the parent's cached "operationresult" into this page's
 * cache.
 */
package kd.epm.eb.formplugin.reportscheme;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class CustomConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_MORE = "btnmore";
    private static final String BTN_CLOSE = "btn_close";
    private static final String BTN_OK = "btn_ok";
    private static final String BTN_SKIP = "btn_skip";
    private static final String BTN_CONTINUE = "btn_continue";

    @Override
    public void initialize() {
        this.addClickListeners(new String[]{BTN_MORE,BTN_CLOSE,BTN_OK,BTN_SKIP,BTN_CONTINUE});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Label label = (Label) this.getControl("ftitle");
        label.setText((String) parameter.getCustomParam("title"));
        Object errObj = parameter.getCustomParam("errorMsg");
        Object moda=parameter.getCustomParam("moda");
        // A moda value other than "select" changes no button visibility, leaving the form's
        // designed defaults.
        if(moda!=null){
            //有跳过和继续按钮
            if(moda.equals("select")) {
                getView().setVisible(false, new String[]{"btn_ok"});
                getView().setVisible(true, new String[]{"btn_skip", "btn_continue"});
            }
        }else{
            getView().setVisible(false, new String[]{"btn_skip", "btn_continue"});
            getView().setVisible(true, new String[]{"btn_ok"});
        }


        // The more button and subtitle are adjusted only when errorMsg is given; otherwise both
        // keep their default visibility.
        if (errObj != null) {
            StringBuilder val = new StringBuilder();
            // List items are numbered from 1, one per line, with a trailing separator: ["a","b"]
            // gives "1.a", "2.b". Any non-List value is cast to String.
            if (errObj instanceof List) {
                List<String> list = (List<String>) errObj;
                int index=1;
                for (String text : list) {
                    val.append(index).append(".").append(text).append(System.lineSeparator());
                    index++;
                }
            } else {
                String errStr=(String) errObj;
                val.append(extractMesage(errStr));
            }

            this.getModel().setValue("content", val.toString());
            // 是否显示更多按钮
            if (Boolean.TRUE != parameter.getCustomParam("hasMore")) {
                this.getView().setVisible(false, new String[]{BTN_MORE});
            }
            Label subtitle = (Label) this.getControl("fsubtitle");
            String message =(String) parameter.getCustomParam("message");
            if(StringUtils.isBlank(message)){
                this.getView().setVisible(false,"fsubtitle");
            }
            else{
                this.getView().setVisible(true,"fsubtitle");
                subtitle.setText((String) parameter.getCustomParam("message"));
            }
        }
    }

    /**
     * If the text starts with '>', it is returned unchanged. Otherwise the text after the first
     * '>' (the whole string when there is none) is split on "<br/>", and every segment except the
     * last is joined with line separators. Example: "<p>one<br/>two<br/>three" gives "one" and
     * "two" on two lines. A single segment is returned as is.
     */
    private String extractMesage(String errStr){
        int index=errStr.indexOf('>');
        if(index==0){
            return errStr;
        }

        String content=StringUtils.substring(errStr,errStr.indexOf('>')+1);
        String[] lines=content.split("<br/>");

        StringBuilder val=new StringBuilder();
        val.append(lines[0]);
        for(int i=1;i<lines.length-1;i++){
            val.append(System.lineSeparator());
            val.append(lines[i]);
        }

        return val.toString();
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_MORE.equals(key)) {
            FormShowParameter param= this.getView().getFormShowParameter();
            IFormView thisView = this.getView();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("eb_showoperationresult");
            formShowParameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
            formShowParameter.setCustomParam("operateName", param.getCustomParam("operateName"));
            formShowParameter.setCustomParam("errorTitle", param.getCustomParam("errorTitle"));
            String parentPageId = thisView.getFormShowParameter().getParentPageId();
            // The parent's cached result is copied into this dialog's page cache. A result form
            // that reads "operationresult" from its parent page, as EbOperationResultPlugin does,
            // then finds it here.
            IFormView parentView = thisView.getViewNoPlugin(parentPageId);
            IPageCache pageCache = parentView.getPageCache();
            //在子界面获取parentView的参数
            this.getPageCache().put("operationresult", pageCache.get("operationresult"));
            thisView.showForm(formShowParameter);
        } else if (BTN_OK.equals(key)) {
            // These return values are what the parent's close callback receives to decide how to
            // proceed.
            this.getView().returnDataToParent("ok");
            getView().close();
        } else if (BTN_SKIP.equals(key)) {
            this.getView().returnDataToParent("skip");
            getView().close();
        } else if (BTN_CONTINUE.equals(key)) {
            this.getView().returnDataToParent("continue");
            getView().close();
        }
    }
}
