-- Stand-in data. Rows that the shop's other services keep in this service's tables for the stand-in's shop (user_id 1),
-- its technicians 11-16 (stubs/shop_data.json). Dates are today's business date: the shop opens at 00:00
-- (setting 2240 = 0), so the business date is CURDATE(). Loading it again replaces the shop's rows.

SET @today = CURDATE();
SET @now = UNIX_TIMESTAMP();

DELETE FROM `pre_employee_status` WHERE `user_id` = 1;
DELETE FROM `pre_employee_clock` WHERE `user_id` = 1;
DELETE FROM `pre_employee_normal_clock` WHERE `user_id` = 1;
DELETE FROM `pre_original_arrange` WHERE `user_id` = 1;

-- Technician states: 11-15 off work (attendance 30), free (operation 10), not booked, no appointment, normal clock;
-- 16 at work (attendance 10) and busy (operation 20) on a 轮钟 (clock_type 10): the stand-in holds its open consume.
INSERT INTO `pre_employee_status` (`user_id`, `employee_id`, `attendance_status`, `operation_status`, `booking_status`,
    `appoint_order_status`, `clock_status`, `clock_type`, `version`, `created_at`, `updated_at`) VALUES
    (1, 11, 30, 10, 10, 10, 10, 0, 0, @now, @now),
    (1, 12, 30, 10, 10, 10, 10, 0, 0, @now, @now),
    (1, 13, 30, 10, 10, 10, 10, 0, 0, @now, @now),
    (1, 14, 30, 10, 10, 10, 10, 0, 0, @now, @now),
    (1, 15, 30, 10, 10, 10, 10, 0, 0, @now, @now),
    (1, 16, 10, 20, 10, 10, 10, 10, 0, @now, @now);

-- Today's tag rotation (排钟方式 1): one row per technician, tag and clock type (0 = the big rotation,
-- 2 = the own rotation of project 502 泰式按摩, for the technicians who serve it); sort = place in the queue.
INSERT INTO `pre_employee_clock` (`user_id`, `clock_type`, `employee_id`, `tag_id`, `num`, `sort`, `date`,
    `prev_sort`, `prev_num`, `total_num`, `created_at`, `updated_at`) VALUES
    (1, 0, 11, 201, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 0, 12, 201, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 0, 14, 201, 0, 3, @today, 3, 0, 0, @now, @now),
    (1, 0, 16, 201, 0, 4, @today, 4, 0, 0, @now, @now),
    (1, 0, 11, 202, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 0, 13, 202, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 0, 15, 202, 0, 3, @today, 3, 0, 0, @now, @now),
    (1, 0, 14, 203, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 0, 15, 203, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 2, 11, 201, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 2, 11, 202, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 2, 13, 202, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 2, 15, 202, 0, 3, @today, 3, 0, 0, @now, @now),
    (1, 2, 15, 203, 0, 1, @today, 1, 0, 0, @now, @now);

-- Today's plain rotation (排钟方式 2/3): one row per technician and clock type.
INSERT INTO `pre_employee_normal_clock` (`user_id`, `clock_type`, `employee_id`, `num`, `sort`, `date`,
    `prev_sort`, `prev_num`, `total_num`, `created_at`, `updated_at`) VALUES
    (1, 0, 11, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 0, 12, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 0, 13, 0, 3, @today, 3, 0, 0, @now, @now),
    (1, 0, 14, 0, 4, @today, 4, 0, 0, @now, @now),
    (1, 0, 15, 0, 5, @today, 5, 0, 0, @now, @now),
    (1, 0, 16, 0, 6, @today, 6, 0, 0, @now, @now),
    (1, 2, 11, 0, 1, @today, 1, 0, 0, @now, @now),
    (1, 2, 13, 0, 2, @today, 2, 0, 0, @now, @now),
    (1, 2, 15, 0, 3, @today, 3, 0, 0, @now, @now);

-- Original places (原始排位) per tag.
INSERT INTO `pre_original_arrange` (`user_id`, `employee_id`, `tag_id`, `sort`, `created_at`, `updated_at`) VALUES
    (1, 11, 201, 1, @now, @now),
    (1, 12, 201, 2, @now, @now),
    (1, 14, 201, 3, @now, @now),
    (1, 16, 201, 4, @now, @now),
    (1, 11, 202, 1, @now, @now),
    (1, 13, 202, 2, @now, @now),
    (1, 15, 202, 3, @now, @now),
    (1, 14, 203, 1, @now, @now),
    (1, 15, 203, 2, @now, @now);
