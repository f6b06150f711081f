/*
 * Maps one row of video_admin. The last four fields are not columns: they carry a list request's
 * paging and its creation-time bounds.
 */
package com.zentenor.video.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.sql.Timestamp;

/**
* @description: 系统用户表
*/
@Data
@TableName(value = "video_admin")
public class Admin {

    /**
     * The database assigns the key on insert, but it is held as text, and the tests pass ids
     * around as strings.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private String id;

    // 用户名
    private String username;

    // 密码（md5(sha256)）
    private String password;

    // 姓名
    private String name;

    // 手机
    private String phone;

    // 用户类型
    private String adminType;

    /* ---------------请求参数 */
    @TableField(exist = false)
    private Integer pageNum;
    @TableField(exist = false)
    private Integer pageSize;
    /**
     * These bound createTime inclusively in AdminMapper.list, although the row's own creation time
     * is not a field here.
     */
    @TableField(exist = false)
    private Timestamp startTime;
    @TableField(exist = false)
    private Timestamp endTime;
}
