/*
 * Read-only lookups on expected-technician records of appointment orders. One lists the records
 * for a set of appoint order IDs and maps them to inner DTOs; the other returns a single ID for a
 * technician after checking both IDs.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.schedule.dto.inner.ExpectAppointInnerDto;
import cn.ku52.taishan.schedule.mapper.ExpectAppointMapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpectAppointService {

    @Autowired
    ModelMapper modelMapper;

    @Resource
    ExpectAppointMapper expectAppointMapper;

    /**
     * 期望技师列表
     *
     * @param userId          门店ID
     * @param appointOrderIds 预约排钟ID
     */
    public List<ExpectAppointInnerDto> findListByAppointOrderIds(long userId, List<String> appointOrderIds) {
        // No argument checks are made; each row is mapped to an inner DTO in the order the mapper
        // returns them.
        return expectAppointMapper.findListByAppointOrderIds(userId, appointOrderIds)
                .stream()
                .map(item -> modelMapper.map(item, ExpectAppointInnerDto.class))
                .collect(Collectors.toList());
    }

    /**
     * 查询ID by技师
     *
     * @param userId     门店ID
     * @param employeeId 技师ID
     * @return ID
     */
    public Long findIdByEmployeeId(long userId, long employeeId) {
        // Both IDs must be positive; a zero or negative value fails before the query runs.
        if (userId <= 0) {
            throw new ValidationException("门店ID不合法");
        }
        if (employeeId <= 0) {
            throw new ValidationException("技师ID不合法");
        }
        // The result is a boxed Long, so callers should allow for null.
        return expectAppointMapper.findIdByEmployeeId(userId, employeeId);
    }
}
