// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;

public class ItemService {

    public static ItemService getInstance(Object type) {
        return null;
    }

    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem evtItem, List filterItemList, JSONObject jSONObject, Object view) {
        return null;
    }
}
