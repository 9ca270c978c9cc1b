/*
 * Builds the text of an error dialog from custom parameters set by the opener. After new data is
 * created, it reads errorInfo, an optional title and the simpleMessage and showseq flags. It then
 * writes one line per message into errortextarea.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.epm.eb.common.utils.convert.Convert;

public class ErrorInfoFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin{
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        //获取错误信息
        List<String> errorInfo = (List<String>) view.getFormShowParameter().getCustomParam("errorInfo");
        String title = (String) view.getFormShowParameter().getCustomParam("title");
        // The title area is shown only when a title was passed; otherwise its visibility is left
        // as it was.
        if(null!=title){
            view.setVisible(Boolean.TRUE, "titleap");
            this.getModel().setValue("title",title);
        }
        // A missing errorInfo becomes an empty list, so the text area is set to an empty string.
        if (errorInfo == null) {
            errorInfo = new ArrayList<>(16);
        }

        boolean isSimpleMassage = Convert.toBool(view.getFormShowParameter().getCustomParam("simpleMessage"), false);
        boolean isShowSeq = Convert.toBool(view.getFormShowParameter().getCustomParam("showseq"), true);

        StringBuilder info = new StringBuilder();
        int index = 1;
        // With defaults and ["a","b"] the text is "1、[a]\n2、[b]\n"; with simpleMessage true and
        // showseq false it is "a\nb\n".
        for (String errorItem : errorInfo) {
            if (isShowSeq) {
                info.append(index++);
                info.append('、');
            }
            if (!isSimpleMassage) {
                info.append('[');
            }
            info.append(errorItem);
            if (!isSimpleMassage) {
                info.append(']');
            }
            info.append('\n');
        }

        this.getModel().setValue("errortextarea", info.toString());
    }
}
