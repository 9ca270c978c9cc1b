// Stand-in, not the real class: what listExamineFromLocalCache hands back (its real name is unknown), with plain defaults;
// its cache is the model's examine rules.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineLocalCacheResult {

    private final Long modelId;

    public ExamineLocalCacheResult() {
        this(null);
    }

    public ExamineLocalCacheResult(Long modelId) {
        this.modelId = modelId;
    }

    public ExamineCache getExamineCache() {
        return new ExamineCache(modelId);
    }

    public List<ExamineDto> getExamineDtoList() {
        return null;
    }
}
