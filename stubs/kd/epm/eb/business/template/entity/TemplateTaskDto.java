// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.template.entity;

import java.util.Map;
import java.util.Set;

public class TemplateTaskDto {

    public TemplateTaskDto() {
    }

    public TemplateTaskDto(long value, Object string, Map memberInfo) {
    }

    public Set<Long> getRuleIds() {
        return null;
    }
}
