// Stand-in, not the real class: only what this project calls, with plain defaults; the examine rules of a model (its
// eb_examine records) by number and by the templates they check (a rule's "templates" rows).
package kd.epm.eb.business.examinev2.cache;

import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineCache {

    private final Long modelId;

    public ExamineCache() {
        this(null);
    }

    public ExamineCache(Long modelId) {
        this.modelId = modelId;
    }

    private java.util.List<kd.bos.dataentity.entity.DynamicObject> rules() {
        return kd.bos.runner.Store.find("eb_examine", new kd.bos.orm.query.QFilter("model", "=", modelId), null, 0);
    }

    private static ExamineDto dto(kd.bos.dataentity.entity.DynamicObject rule) {
        ExamineDto dto = new ExamineDto();
        dto.setId(rule.getLong("id"));
        dto.setNumber(rule.getString("number"));
        dto.setName(rule.getString("name"));
        return dto;
    }

    public ExamineDto getExamineByNumber(Object examineNumber) {
        return rules().stream().filter(r -> String.valueOf(examineNumber).equals(r.getString("number"))).findFirst().map(ExamineCache::dto).orElse(null);
    }

    public Set<ExamineDto> getExamineByTempId(Object longValue) {
        Set<ExamineDto> found = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject rule : rules()) {
            if (rule.getDynamicObjectCollection("templates").stream().anyMatch(t -> String.valueOf(longValue).equals(String.valueOf(t.get("fbasedataid_id"))))) {
                found.add(dto(rule));
            }
        }
        return found;
    }
}
