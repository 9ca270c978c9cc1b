// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.ebBusiness.template.model;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;

public class TemplateModel {

    public TemplateModel() {
    }

    public void loadDynaObj2Model(DynamicObject doc) {
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return null;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return null;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return null;
    }
}
