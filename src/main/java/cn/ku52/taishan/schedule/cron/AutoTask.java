/*
 * Spring-scheduled triggers that each call one TaskService batch job on a fixed cron whose first
 * field is seconds.
 */
package cn.ku52.taishan.schedule.cron;

import cn.ku52.taishan.schedule.service.TaskService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class AutoTask {
    private static final Logger log = LoggerFactory.getLogger(AutoTask.class);

    @Autowired
    TaskService taskService;

    @Scheduled(cron = "0 */2 * * * ?")
    public void autoOffWork() {
        taskService.autoWorkOvertime();
    }

    /**
     * Fires at second 30 of every even minute, so it runs thirty seconds after autoOffWork in each
     * cycle, e.g. 10:02:00 then 10:02:30.
     */
    @Scheduled(cron = "30 */2 * * * ?")
    public void autoOnWork() {
        taskService.autoGoWork();
    }

    @Scheduled(cron = "0 */1 * * * ?")
    public void assign() {
        taskService.autoAssign();
    }
    /**
     * Runs at second 0 of minutes divisible by three, e.g. 10:00, 10:03, 10:06.
     */
    @Scheduled(cron = "0 */3 * * * ?")
    public void autoEmployeeBookingHandle() {
        taskService.autoEmployeeBookingHandle();
    }
}
