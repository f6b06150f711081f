/*
 * Maps one row of video_spot: a building and the NVR that records its cameras. The four request
 * fields carry paging and creation-time bounds for the list query, and none of them is stored.
 */
package com.zentenor.video.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.sql.Timestamp;

/**
* @description: 景点（楼栋）表
*/
@Data
@TableName(value = "video_spot")
public class Spot {

    /**
     * The database assigns the id on insert, and the tests read it back by spotName.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    // 景点名称
    private String spotName;

    // nvr的ip
    private String nvrIp;

    // nvr的账号密码
    private String ipPassword;

    /* ---------------请求参数 */
    @TableField(exist = false)
    private Integer pageNum;
    @TableField(exist = false)
    private Integer pageSize;
    /**
     * In SpotMapper.list these bound createTime, with both ends included.
     */
    @TableField(exist = false)
    private Timestamp startTime;
    @TableField(exist = false)
    private Timestamp endTime;
}
