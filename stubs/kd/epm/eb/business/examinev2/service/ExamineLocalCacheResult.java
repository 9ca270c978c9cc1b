// Stand-in, not the real class: what listExamineFromLocalCache hands back (its real name is unknown), with plain defaults;
// its cache is the model's examine rules, getExamineDtoList their enabled ones (status "1").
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
        List<ExamineDto> examineDtos = new java.util.ArrayList<>();
        for (ExamineDto examineDto : ExamineServiceImpl.getInstance().listExamineFromDB(modelId, "", null)) {
            if ("1".equals(kd.bos.runner.Store.byId("eb_examine", examineDto.getId()).getString("status"))) {
                examineDtos.add(examineDto);
            }
        }
        return examineDtos;
    }
}
