/*
 * Runs LockService against the real application context and its pre_lock table. The first test
 * shows that a held key makes a second acquire wait at least its 300 ms and then throw
 * LockException. It also shows that after release the key can be taken again under a new id. The
 * second test shows that a row whose expire_at is 0 is treated as expired and replaced.
 */
package cn.ku52.taishan.common.lock;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.ku52.taishan.schedule.ScheduleApplication;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(classes = ScheduleApplication.class)
class LockServiceTest {
    @Autowired
    LockService lockService;
    @Autowired
    JdbcTemplate jdbcTemplate;

    @Test
    void heldKeyRefusesUntilReleased() {
        String key = "lock-test-held";
        long first = lockService.acquire(key, 30, 0);
        long started = System.currentTimeMillis();
        assertThatThrownBy(() -> lockService.acquire(key, 30, 300)).isInstanceOf(LockException.class);
        assertThat(System.currentTimeMillis() - started).isGreaterThanOrEqualTo(300);
        lockService.release(first);
        long second = lockService.acquire(key, 30, 0);
        assertThat(second).isNotEqualTo(first);
        lockService.release(second);
        // Releasing 0 is expected to complete without throwing.
        lockService.release(0);
    }

    @Test
    void expiredLockIsTakenOver() {
        String key = "lock-test-expired";
        long first = lockService.acquire(key, 30, 0);
        // Setting expire_at to 0 makes the held lock look expired at once, without waiting.
        jdbcTemplate.update("UPDATE `pre_lock` SET `expire_at` = 0 WHERE `id` = ?", first);
        long second = lockService.acquire(key, 30, 0);
        assertThat(jdbcTemplate.queryForObject("SELECT `id` FROM `pre_lock` WHERE `lock_key` = ?", Long.class, key))
                .isEqualTo(second);
        lockService.release(second);
    }
}
