/*
 * Links an appointment order to an employee and an endTime. Jackson serializes it under snake_case
 * names such as appoint_order_id.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Data
public class ExpectAppoint {
    private long id;
    private long userId;
    /**
     * A String, unlike the long ids around it.
     */
    private String appointOrderId;
    private long employeeId;
    private long endTime;

    private long createdAt;
    private long updatedAt;
}
