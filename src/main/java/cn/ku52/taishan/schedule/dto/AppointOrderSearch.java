package cn.ku52.taishan.schedule.dto;

import cn.ku52.taishan.common.auth.Operator;

import javax.validation.constraints.Min;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 排钟数据分页查询条件
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AppointOrderSearch {

    @Builder.Default
    private int page = 1;

    @Builder.Default
    @Min(value = 1, message = "每页展示条数必须大于0")
    private int pageSize = 20;

    /**
     * 店铺id
     */
    private long user_id;

    /**
     * 当前操作人员工id (status 为 70 时按操作人筛选)
     */
    private long operator_employee_id;

    /**
     * 10 待处理, 20 已指定技师, 30 有预排技师, 40 手工指定技师, 50 无技师, 60 已取消, 70 我的操作, 80 已服务
     */
    private Integer status;

    /**
     * Numeric filters default to 0 when absent, and the string filters to null.
     */
    private long employee_id;

    private String employee_number;

    private String room_number;

    private long tag_id;

    private long operator;

    private long room_id;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private String start_date;

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    private String end_date;

    /**
     * 创建时间下限 (秒), 由 start_date 或营业日计算
     */
    private long start;

    /**
     * 创建时间上限 (秒), 由 end_date 或营业日计算
     */
    private long end;

    /**
     * 用当前操作人填充店铺id与操作人员工id
     *
     * @param operator 当前操作人
     */
    public void initParams(Operator operator) {
        // This overwrites any user_id and operator_employee_id already set. operator must not be
        // null.
        this.user_id = operator.getUserId();
        this.operator_employee_id = operator.getEmployeeId();
    }
}
