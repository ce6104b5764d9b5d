/*
 * Lombok-generated value holder pairing an appoint id with a consume id. JSON uses snake_case
 * names, so `appointId` maps to `appoint_id`.
 */
package cn.ku52.taishan.schedule.model;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy.class)
public class AppointConsume {

    private String appointId;

    private String consumeId;

}
