/*
 * Exposes setup.service-can-use as a boolean, true when the property is absent, read once when the
 * bean is created.
 */
package cn.ku52.taishan.common.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 系统初始化状态: 初始化期间定时任务暂停
 */
@Service
public class SetupCommonService {
    @Value("${setup.service-can-use:true}")
    boolean serviceCanUse;

    public boolean serviceCanUse() {
        return serviceCanUse;
    }
}
