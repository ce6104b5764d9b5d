/*
 * Spring service bean holding injected CommonService, ModelMapper and BasicClient fields; it
 * declares no methods, so nothing here reads them.
 */
package cn.ku52.taishan.schedule.service;

import cn.ku52.taishan.basic.client.BasicClient;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RoomOccupyService {
    @Autowired
    CommonService commonService;
    @Autowired
    ModelMapper modelMapper;
    @Autowired
    BasicClient basicClient;


}
