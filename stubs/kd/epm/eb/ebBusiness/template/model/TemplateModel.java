// Stand-in, not the real class: only what this project calls; loadDynaObj2Model reads a template record's `data` JSON
// (the format of the spread stand-in FixtemplateSerializerUtil): its page and viewpoint dimensions, and per area the
// dimensions of its rows and columns.
package kd.epm.eb.ebBusiness.template.model;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;

public class TemplateModel {

    private final List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();

    private final List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>();

    private final List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>();

    public TemplateModel() {
    }

    public void loadDynaObj2Model(DynamicObject doc) {
        ITemplateModel model = FixtemplateSerializerUtil.read(doc.get("data"));
        model.getPagemembentry().forEach(e -> pageDimensionEntries.add(new PageDimensionEntry(dimension(e.getDimension().getNumber(), e.getDimension().getName()))));
        model.getViewpointmembentry().forEach(e -> viewPointDimensionEntries.add(new ViewPointDimensionEntry(dimension(e.getDimension().getNumber(), e.getDimension().getName()))));
        model.getAreaRanges().forEach(a -> {
            AreaRangeEntry area = new AreaRangeEntry();
            a.getRowdims().forEach(d -> area.getRowDimEntries().add(new RowDimensionEntry(dimension(d, d))));
            a.getColdims().forEach(d -> area.getColDimEntries().add(new ColDimensionEntry(dimension(d, d))));
            areaRangeEntries.add(area);
        });
    }

    static kd.epm.eb.ebSpread.model.IDimension dimension(String number, String name) {
        return new kd.epm.eb.ebSpread.model.IDimension() {
            @Override
            public String getNumber() {
                return number;
            }

            @Override
            public String getName() {
                return name;
            }
        };
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }
}
