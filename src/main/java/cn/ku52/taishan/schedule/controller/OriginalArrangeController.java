/*
 * Updates a technician's sort value within a tag of the original arrangement, through one
 * endpoint. It first takes a per-store lock from originalArrangeService.lockKey, then checks the
 * operator's permission through gateService.task, then calls updateSort, and releases the lock in
 * finally.
 */
package cn.ku52.taishan.schedule.controller;

import cn.ku52.taishan.common.api.JsonResult;
import cn.ku52.taishan.common.auth.AuthContext;
import cn.ku52.taishan.common.auth.Authorize;
import cn.ku52.taishan.common.lock.LockException;
import cn.ku52.taishan.common.lock.LockService;
import cn.ku52.taishan.common.service.GateService;
import cn.ku52.taishan.schedule.service.OriginalArrangeService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api("原始排钟")
@RestController
@RequestMapping("/app.php/front-api/original-arrange")
public class OriginalArrangeController {

    @Autowired
    OriginalArrangeService originalArrangeService;
    @Autowired
    GateService gateService;
    @Resource
    LockService lockService;

    @PostMapping("/update")
    @ApiOperation("原始排钟-更新排序值")
    @Authorize(value = {"gateway","operator"})
    public JsonResult<String> originalArrangeUpdate(@RequestParam Long employeeId,
                                            @RequestParam Long tagId, @RequestParam Integer sort) {
        long lockId = 0;
        // The key is built before the try, so a non-numeric user ID from AuthContext throws
        // NumberFormatException here. No lock has been acquired at that point, and release is
        // never reached.
        String key = originalArrangeService.lockKey(Long.parseLong(AuthContext.getUserId()));
        try {
            lockId = lockService.acquire(key,30,5000);
            // Permission is checked only after the lock is held, so a denied request still briefly
            // occupies the store's lock.
            boolean task = gateService.task(AuthContext.getOperator().getEmployeeId(), 144001L);
            if (!task) {
                // Not a LockException, so it escapes this handler after the finally block releases
                // the lock.
                throw new RuntimeException("您没有技师状态操作类拖动技师位置的权限");
            }
            try {
                originalArrangeService.updateSort(AuthContext.getOperator(),employeeId,tagId,sort);
            }catch (Exception e) {
                return new JsonResult(false,e.getMessage(),null);
            }
            return new JsonResult(true,"","操作成功");
        }catch (LockException e) {
            e.printStackTrace();
            return new JsonResult(false,"当前操作过于频繁，请重试");
        } finally {
            lockService.release(lockId);
        }
    }
}
