/*
 * Numeric store and employee ids that AuthContext.getOperator builds from the current thread's
 * values.
 */
package cn.ku52.taishan.common.auth;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 当前操作人: 门店ID 与 员工ID
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Operator {
    private long userId;
    private long employeeId;
}
