/*
 * Serializable state for the unallocate confirmation dialog. It carries a count, the records
 * currently targeted, the full record list kept for refilling the selection, and the ids of
 * records that may be removed. The two record lists start as empty lists, while the count and the
 * id list stay null until their setters run.
 */
package kd.epm.eb.formplugin.reportscheme.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

/**
 * description: 取消分配需要确认事宜 对话框的处理DTO
 */
public class UnAllocateConfirmDto implements Serializable {

    private static final long serialVersionUID = -8450450956474331918L;

    /**
     * 可取消分配的数据
     */
    private Integer rows_temp;

    /**
     * 行选中的数量
     */
    private Integer selectCount;

    /**
     * 当前指定数据项
     */
    private List<TemplateEntityDto> needUnAllocateRecords = new ArrayList<>(16);

    /**
     * 全部指定数据项-用于反选回填
     */
    private List<TemplateEntityDto> needUnAllocate = new ArrayList<>(10);

    /**
     * 可取消分配的数据
     */
    private List<Long> needDeleteRecordIds;

    /**
     * Returns a boxed Integer that stays null until setRows_temp is called, so unboxing it without
     * a check can throw.
     */
    public Integer getRows_temp() {
        return rows_temp;
    }

    public void setRows_temp(Integer rows_temp) {
        this.rows_temp = rows_temp;
    }

    public List<TemplateEntityDto> getNeedUnAllocateRecords() {
        return needUnAllocateRecords;
    }

    public void setNeedUnAllocateRecords(List<TemplateEntityDto> needUnAllocateRecords) {
        this.needUnAllocateRecords = needUnAllocateRecords;
    }

    public List<TemplateEntityDto> getNeedUnAllocate() {
        return needUnAllocate;
    }

    public void setNeedUnAllocate(List<TemplateEntityDto> needUnAllocate) {
        this.needUnAllocate = needUnAllocate;
    }

    /**
     * Null until setNeedDeleteRecordIds is called.
     */
    public List<Long> getNeedDeleteRecordIds() {
        return needDeleteRecordIds;
    }

    public void setNeedDeleteRecordIds(List<Long> needDeleteRecordIds) {
        this.needDeleteRecordIds = needDeleteRecordIds;
    }
}
