// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.common.gridfilter;

public interface CommonFilter {

    default java.util.List<java.util.Map<String, Object>> getFilterFields(kd.bos.entity.MainEntityType entityType) {
        return null;
    }
}
