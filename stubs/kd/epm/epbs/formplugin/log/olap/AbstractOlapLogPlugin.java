// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.epbs.formplugin.log.olap;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class AbstractOlapLogPlugin extends kd.bos.form.plugin.AbstractFormPlugin implements kd.bos.form.field.events.BeforeF7SelectListener {

    public AbstractOlapLogPlugin() {
    }

    protected void initData() {
    }

    protected boolean isCreateDimComponent() {
        return false;
    }

    public Long getModelId() {
        return null;
    }

    protected Optional<String> validate() {
        return null;
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    public MobileFormShowParameter getFormShowParameter() {
        return null;
    }

    public void switchPage(Consumer consumer) {
    }

    public List<Long> getMemberIdsFromCache(String f7Key) {
        return null;
    }

    public Map<String, String> getDimMapping() {
        return null;
    }

    public List<String> getMemberNumbersFromCache(String f7key) {
        return null;
    }

}
