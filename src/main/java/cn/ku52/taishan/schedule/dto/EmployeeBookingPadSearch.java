/*
 * Query filters for the pad booking list. Paging, search text and status come in as given, while
 * initParams fills the store and operator ids from the current Operator.
 */
package cn.ku52.taishan.schedule.dto;

import cn.ku52.taishan.common.auth.Operator;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务pad 技师预约列表查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EmployeeBookingPadSearch {

    @Builder.Default
    @Min(value = 1, message = "传入的页码必须大于0")
    private int page = 1;

    /**
     * Builder.Default keeps 20 when the builder leaves it unset; validation, when run, bounds it
     * to 1 to 100.
     */
    @Builder.Default
    @Min(value = 1, message = "每页展示条数必须大于0")
    @Max(value = 100, message = "每页展示条数不能超过100")
    private int page_size = 20;

    /**
     * 预约人名字、手机号或技师编号
     */
    private String search_name;

    /**
     * 10 我的预约(未到店), 20 已到店, 30 已取消, 40 我接受的, 50 我的取消
     */
    private Integer status;

    /**
     * 店铺id
     */
    private long userId;

    /**
     * 当前操作人员工id
     */
    private long operatorId;

    /**
     * search_name 是技师编号时, 对应的技师id
     */
    private Long employeeId;

    /**
     * 预约时间下限 (秒)
     */
    private long bookingTime;

    /**
     * 用当前操作人填充店铺id与操作人员工id
     *
     * @param operator 当前操作人
     */
    public void initParams(Operator operator) {
        // Overwrites any incoming values, so after this call both ids come from the caller's
        // Operator.
        this.userId = operator.getUserId();
        this.operatorId = operator.getEmployeeId();
    }
}
