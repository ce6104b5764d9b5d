-- schedule: tables of the clock-scheduling service (MariaDB), created at start when missing

CREATE TABLE IF NOT EXISTS `pre_appoint_order` (
    `id` VARCHAR(64) NOT NULL COMMENT '门店ID + UUID_SHORT()',
    `batch_id` VARCHAR(64) NULL DEFAULT '',
    `appoint_sort` BIGINT NULL DEFAULT NULL,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `room_id` BIGINT NOT NULL DEFAULT 0,
    `room_number` VARCHAR(255) NULL DEFAULT '',
    `room_name` VARCHAR(255) NULL DEFAULT '',
    `type` INT NOT NULL DEFAULT 0 COMMENT '10 手工指定技师, 20 自动排钟',
    `employee_tag_id` BIGINT NOT NULL DEFAULT 0,
    `employee_sex` INT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `employee_number` VARCHAR(255) NULL DEFAULT '',
    `employee_name` VARCHAR(255) NULL DEFAULT '',
    `clock_type` INT NOT NULL DEFAULT 0,
    `project_content` TEXT NULL DEFAULT '' COMMENT 'JSON',
    `remark` TEXT NULL DEFAULT '',
    `source` BIGINT NOT NULL DEFAULT 0,
    `service_time` BIGINT NOT NULL DEFAULT 0,
    `status` INT NOT NULL DEFAULT 10 COMMENT '10 待处理, 20 服务, 30 取消, 90 删除',
    `operator` BIGINT NOT NULL DEFAULT 0,
    `sell_employee_id` BIGINT NOT NULL DEFAULT 0,
    `employee_time` BIGINT NOT NULL DEFAULT 0,
    `create_source` INT NOT NULL DEFAULT 0,
    `cancel_employee_id` BIGINT NOT NULL DEFAULT 0,
    `cancel_source` INT NOT NULL DEFAULT 0,
    `cancel_position` BIGINT NOT NULL DEFAULT 0,
    `man` INT NOT NULL DEFAULT 0,
    `woman` INT NOT NULL DEFAULT 0,
    `sort` INT NOT NULL DEFAULT 0,
    `version` BIGINT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_status` (`user_id`, `status`),
    KEY `idx_user_employee` (`user_id`, `employee_id`),
    KEY `idx_user_room` (`user_id`, `room_id`),
    KEY `idx_user_created` (`user_id`, `created_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '排钟';

CREATE TABLE IF NOT EXISTS `pre_appoint_consume` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `appoint_id` VARCHAR(64) NOT NULL DEFAULT '',
    `consume_id` VARCHAR(64) NOT NULL DEFAULT '',
    PRIMARY KEY (`id`),
    KEY `idx_appoint_id` (`appoint_id`),
    KEY `idx_consume_id` (`consume_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '排钟与消费单关联';

CREATE TABLE IF NOT EXISTS `pre_appoint_order_remark` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `appoint_order_id` VARCHAR(64) NULL DEFAULT '',
    `type` INT NOT NULL DEFAULT 0,
    `content` TEXT NULL DEFAULT '' COMMENT 'JSON',
    `operator` BIGINT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_appoint_order` (`user_id`, `appoint_order_id`),
    KEY `idx_user_created` (`user_id`, `created_at`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '排钟备注';

CREATE TABLE IF NOT EXISTS `pre_appoint_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `appoint_order_id` VARCHAR(64) NULL DEFAULT '',
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `employee_clock` INT NOT NULL DEFAULT 0,
    `clock_type` BIGINT NOT NULL DEFAULT 0,
    `date` DATE NULL DEFAULT NULL,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_appoint_order` (`user_id`, `appoint_order_id`),
    KEY `idx_user_employee_date` (`user_id`, `employee_id`, `date`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '排钟记录';

CREATE TABLE IF NOT EXISTS `pre_appoint_skip` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `room_id` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `duration` INT NOT NULL DEFAULT 0,
    `skip_time` BIGINT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_room_employee` (`user_id`, `room_id`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '跳过记录';

CREATE TABLE IF NOT EXISTS `pre_arrange_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `date` DATE NULL DEFAULT NULL,
    `tag_id` BIGINT NOT NULL DEFAULT 0,
    `type` INT NOT NULL DEFAULT 0,
    `num` INT NOT NULL DEFAULT 0,
    `appoint_order_id` VARCHAR(64) NULL DEFAULT '',
    `status` INT NOT NULL DEFAULT 10,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_employee_date` (`user_id`, `employee_id`, `date`),
    KEY `idx_user_appoint_order` (`user_id`, `appoint_order_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '排班记录';

CREATE TABLE IF NOT EXISTS `pre_clock_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `clock_type` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `date` DATE NULL DEFAULT NULL,
    `type` INT NOT NULL DEFAULT 0,
    `tag_id` BIGINT NOT NULL DEFAULT 0,
    `num` INT NOT NULL DEFAULT 0,
    `sort` INT NOT NULL DEFAULT 0,
    `appoint_order_id` VARCHAR(64) NULL DEFAULT '',
    `status` INT NOT NULL DEFAULT 10,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_employee_date` (`user_id`, `employee_id`, `date`),
    KEY `idx_user_appoint_order` (`user_id`, `appoint_order_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '轮钟记录';

CREATE TABLE IF NOT EXISTS `pre_employee_booking` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `booking_employee_id` BIGINT NOT NULL DEFAULT 0,
    `name` VARCHAR(255) NULL DEFAULT '',
    `mobile` VARCHAR(255) NULL DEFAULT '',
    `booking_time` BIGINT NOT NULL DEFAULT 0,
    `remark` TEXT NULL DEFAULT '',
    `status` INT NOT NULL DEFAULT 10 COMMENT '10 未到店, 20 已取消, 30 已到店',
    `employee_booking` INT NOT NULL DEFAULT 10 COMMENT '10 未置技师预约状态, 20 已置',
    `action_source` INT NOT NULL DEFAULT 0 COMMENT '10 PC, 20 服务pad',
    `operator` BIGINT NOT NULL DEFAULT 0,
    `cancel_employee_id` BIGINT NOT NULL DEFAULT 0,
    `cancel_at` BIGINT NOT NULL DEFAULT 0,
    `store_employee_id` BIGINT NOT NULL DEFAULT 0,
    `store_at` BIGINT NOT NULL DEFAULT 0,
    `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`),
    KEY `idx_user_booking_time` (`user_id`, `booking_time`),
    KEY `idx_user_booking_employee` (`user_id`, `booking_employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '技师预约';

CREATE TABLE IF NOT EXISTS `pre_employee_clock` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `clock_type` INT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `tag_id` BIGINT NOT NULL DEFAULT 0,
    `num` INT NOT NULL DEFAULT 0,
    `sort` INT NOT NULL DEFAULT 0,
    `date` DATE NULL DEFAULT NULL,
    `prev_sort` INT NOT NULL DEFAULT 0,
    `prev_num` INT NOT NULL DEFAULT 0,
    `total_num` INT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_date_clock_type` (`user_id`, `date`, `clock_type`, `tag_id`),
    KEY `idx_user_employee` (`user_id`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '技师轮钟';

CREATE TABLE IF NOT EXISTS `pre_employee_normal_clock` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `clock_type` INT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `num` INT NOT NULL DEFAULT 0,
    `sort` INT NOT NULL DEFAULT 0,
    `date` DATE NULL DEFAULT NULL,
    `prev_sort` INT NOT NULL DEFAULT 0,
    `prev_num` INT NOT NULL DEFAULT 0,
    `total_num` INT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_date_clock_type` (`user_id`, `date`, `clock_type`),
    KEY `idx_user_employee` (`user_id`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '技师普通轮钟';

CREATE TABLE IF NOT EXISTS `pre_employee_status` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `attendance_status` INT NOT NULL DEFAULT 0,
    `operation_status` INT NOT NULL DEFAULT 0,
    `booking_status` INT NOT NULL DEFAULT 0,
    `appoint_order_status` INT NOT NULL DEFAULT 0,
    `clock_status` INT NOT NULL DEFAULT 0,
    `clock_type` INT NOT NULL DEFAULT 0,
    `version` INT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_employee` (`user_id`, `employee_id`),
    KEY `idx_user_attendance` (`user_id`, `attendance_status`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '技师状态';

CREATE TABLE IF NOT EXISTS `pre_expect_appoint` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `appoint_order_id` VARCHAR(64) NULL DEFAULT '',
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `end_time` BIGINT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_appoint_order` (`user_id`, `appoint_order_id`),
    KEY `idx_user_employee` (`user_id`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '预排技师';

CREATE TABLE IF NOT EXISTS `pre_original_arrange` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `tag_id` BIGINT NOT NULL DEFAULT 0,
    `sort` INT NOT NULL DEFAULT 0,
    `created_at` BIGINT NOT NULL DEFAULT 0,
    `updated_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    KEY `idx_user_tag_employee` (`user_id`, `tag_id`, `employee_id`),
    KEY `idx_user_employee` (`user_id`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '原始排位';

CREATE TABLE IF NOT EXISTS `pre_punch_record` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `employee_id` BIGINT NOT NULL DEFAULT 0,
    `type` INT NOT NULL DEFAULT 0 COMMENT '10 上班, 20 下班',
    `date` DATE NULL DEFAULT NULL,
    `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    `updated_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`),
    KEY `idx_user_date_employee` (`user_id`, `date`, `employee_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '员工打卡记录';

CREATE TABLE IF NOT EXISTS `pre_lock` (
    `id` BIGINT NOT NULL,
    `lock_key` VARCHAR(191) NOT NULL,
    `expire_at` BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (`id`),
    UNIQUE KEY `uk_lock_key` (`lock_key`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '锁';

CREATE TABLE IF NOT EXISTS `pre_transfer` (
    `id` BIGINT NOT NULL AUTO_INCREMENT,
    `user_id` BIGINT NOT NULL DEFAULT 0,
    `business_type` VARCHAR(100) NULL DEFAULT '',
    `type` VARCHAR(100) NULL DEFAULT '',
    `data` LONGTEXT NULL DEFAULT NULL,
    `modify_data` LONGTEXT NULL DEFAULT NULL,
    `condition_data` LONGTEXT NULL DEFAULT NULL,
    `created_at` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (`id`),
    KEY `idx_user_id` (`user_id`)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '异动记录';
