/*
 * Holds the descriptions shown for each row sync status in the main/sub model lists. The map is
 * filled once, when the class is first loaded.
 */
package kd.epm.eb.formplugin.sonmodel.sync.constant;

import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;

/**
 * Constants of the main/sub model sync.
 */
public class BgmdMainSubModelSyncConstant {

    /** Row sync status (see BgmdMainSubModelSyncService.renderSyncInfoToBillList) to its description. */
    public static final Map<String, String> CHANGE_TYPE_DESC_MAP = new HashMap<>(8);

    static {
        // Only the codes "1", "2", "4" and "5" have entries, so get returns null for any other
        // code.
        CHANGE_TYPE_DESC_MAP.put("1", ResManager.loadKDString("已同步", "BgmdMainSubModelSyncConstant_0", "epm-eb-formplugin"));
        CHANGE_TYPE_DESC_MAP.put("2", ResManager.loadKDString("删除同步待处理", "BgmdMainSubModelSyncConstant_1", "epm-eb-formplugin"));
        CHANGE_TYPE_DESC_MAP.put("4", ResManager.loadKDString("新增同步待处理", "BgmdMainSubModelSyncConstant_2", "epm-eb-formplugin"));
        CHANGE_TYPE_DESC_MAP.put("5", ResManager.loadKDString("主数据编码变更", "BgmdMainSubModelSyncConstant_3", "epm-eb-formplugin"));
    }
}
