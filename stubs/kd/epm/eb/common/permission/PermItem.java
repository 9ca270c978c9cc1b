// Stand-in, not the real class: only what this project calls, with plain defaults; getPermItemsMap gives the eb_permitem
// records (form, item, name) by form and item as "<form>@<item>@<name>", what doEBCheckPermission takes.
package kd.epm.eb.common.permission;

import java.util.Map;

public class PermItem {

    public Map<String, Map<String, String>> getPermItemsMap() {
        Map<String, Map<String, String>> items = new java.util.HashMap<>();
        kd.bos.runner.Store.find("eb_permitem", null, null, 0).forEach(p -> items.computeIfAbsent(p.getString("form"), k -> new java.util.HashMap<>())
                .put(p.getString("item"), p.getString("form") + "@" + p.getString("item") + "@" + p.getString("name")));
        return items;
    }
}
