/*
 * Mutex over the pre_lock table. Each pass of acquire deletes the key's expired row and tries an
 * INSERT IGNORE of a row with a fresh snowflake id; release deletes the row by that id. Each
 * attempt commits in its own REQUIRES_NEW transaction, so other nodes see the lock at once, and a
 * rollback in the caller does not undo it.
 */
package cn.ku52.taishan.common.lock;

import cn.ku52.taishan.common.mapper.LockMapper;
import cn.ku52.taishan.common.util.SnowUtil;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 数据库锁(pre_lock): 每次加锁、解锁都在独立事务中提交, 不受调用方事务影响
 */
@Service
public class LockService {
    @Resource
    LockMapper lockMapper;

    private final TransactionTemplate transactionTemplate;

    public LockService(PlatformTransactionManager transactionManager) {
        transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    /**
     * 加锁
     *
     * @param key           锁名
     * @param expireSeconds 锁的有效秒数(过期的锁可被他人取得)
     * @param waitMillis    取不到锁时最多等待的毫秒数
     * @return 锁ID, 用于 release
     */
    public long acquire(String key, int expireSeconds, long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (true) {
            long id = SnowUtil.snowId();
            Boolean got = transactionTemplate.execute(status -> {
                long now = System.currentTimeMillis();
                lockMapper.deleteExpired(key, now);
                // A row count of 0 means INSERT IGNORE skipped the row, so the loop retries. For
                // example, expireSeconds 30 stores now + 30000 ms.
                return lockMapper.insert(id, key, now + expireSeconds * 1000L) > 0;
            });
            if (Boolean.TRUE.equals(got)) {
                return id;
            }
            // Checked only after a failed attempt, so at least one attempt runs even when
            // waitMillis is 0 or negative.
            if (System.currentTimeMillis() >= deadline) {
                throw new LockException("获取锁超时: " + key);
            }
            try {
                // Polls every 50 ms, so waitMillis 1000 allows roughly 20 attempts before
                // LockException.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new LockException("获取锁被中断: " + key);
            }
        }
    }

    /**
     * 解锁, lockId 为 0 时不做任何事
     */
    public void release(long lockId) {
        if (lockId == 0) {
            return;
        }
        transactionTemplate.execute(status -> lockMapper.deleteById(lockId));
    }
}
