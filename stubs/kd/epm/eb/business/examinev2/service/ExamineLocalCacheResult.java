// Stand-in, not the real class: what listExamineFromLocalCache hands back (its real name is unknown), with plain defaults.
package kd.epm.eb.business.examinev2.service;

import java.util.List;
import kd.epm.eb.business.examinev2.cache.ExamineCache;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineLocalCacheResult {

    public ExamineCache getExamineCache() {
        return null;
    }

    public List<ExamineDto> getExamineDtoList() {
        return null;
    }
}
