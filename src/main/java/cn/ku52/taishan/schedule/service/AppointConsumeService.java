/*
 * Looks up the links between appointment orders and consume records through AppointConsumeMapper,
 * and removes duplicates from each result with a stream distinct pass. The class keeps no state
 * beyond the injected mapper, and each method makes one mapper call.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.mapper.AppointConsumeMapper;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AppointConsumeService {
    @Resource
    AppointConsumeMapper appointConsumeMapper;

    public List<String> findAppointOrderIdsByConsumeIds(List<String> consumeIds) {
        return appointConsumeMapper.findAppointIdsByConsumeIds(consumeIds).stream().distinct().collect(Collectors.toList());
    }

    public List<String> findConsumeIdsByAppointIds(List<String> appointIds) {
        return appointConsumeMapper.findConsumeIdsByAppointIds(appointIds).stream().distinct().collect(Collectors.toList());
    }

    /**
     * Distinct uses AppointConsumeDto.equals, so two rows count as duplicates only when that
     * method treats them as equal.
     */
    public List<AppointConsumeDto> findListByConsumeIds(List<String> consumeIds) {
        return appointConsumeMapper.findListByConsumeIds(consumeIds).stream().distinct().collect(Collectors.toList());
    }
}
