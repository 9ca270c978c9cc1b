// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.epm.eb.business.examinev2.cache;

import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineCache {

    public ExamineDto getExamineByNumber(Object examineNumber) {
        return null;
    }

    public Set<ExamineDto> getExamineByTempId(Object longValue) {
        return null;
    }
}
