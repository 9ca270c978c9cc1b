// Stand-in, not the real class: writes a FixSpreadManager as JSON ({"areaManager": the areas' indexes, "templateModel": its template
// model as FixtemplateSerializerUtil writes it, "formulaMap", "outAreaHyperLink": as set}) and reads it back, a manager of that
// template model with those maps (no spreadsheet engine).
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.stream.Collectors;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

public class FixSpreadManagerSerializerUtil {

    public static IEbSpreadManager read(String serial) {
        if (serial == null || serial.trim().isEmpty()) {
            return null;
        }
        FixSpreadManager manager = new FixSpreadManager();
        JSONObject json = JSON.parseObject(serial);
        manager.initModelObj(FixtemplateSerializerUtil.read(json.getString("templateModel")));
        manager.setFormulaMap(json.getJSONObject("formulaMap"));
        manager.setOutAreaHyperLink(json.getJSONObject("outAreaHyperLink"));
        return manager;
    }

    public static String toJson(Object ebSpreadManager) {
        if (!(ebSpreadManager instanceof FixSpreadManager)) {
            return null;
        }
        FixSpreadManager manager = (FixSpreadManager) ebSpreadManager;
        JSONObject json = new JSONObject(true);
        json.put("areaManager", manager.getMultiAreaManager().stream().map(MultiAreaManager::getAreaIndex).collect(Collectors.toList()));
        json.put("templateModel", FixtemplateSerializerUtil.toJson(manager.getTemplateModel()));
        json.put("formulaMap", manager.getFormulaMap());
        json.put("outAreaHyperLink", manager.getOutAreaHyperLink());
        return json.toJSONString();
    }
}
