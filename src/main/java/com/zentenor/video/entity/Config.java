/*
 * Holds one row of the video_config table, with Lombok generating getters, setters, equals and
 * toString. ConfigMapper reads and writes it. The fields from pageNum on are not columns; they
 * carry paging and time-range filters into queries.
 */
package com.zentenor.video.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;

import java.math.BigInteger;
import java.sql.Timestamp;

@Data
public class Config {

    @TableId(value = "id")
    private BigInteger id;

    private String cfgClass;

    private String cfgName;

    private String cfgValue;

    private String cfgDescription;

    private String allowUpdate;

    private String createdTime;

    private String updatedTime;

    @TableField(exist = false)
    private Integer pageNum;
    @TableField(exist = false)
    private Integer pageSize;
    @TableField(exist = false)
    private Timestamp startCreateTime;
    @TableField(exist = false)
    private Timestamp endCreateTime;
    @TableField(exist = false)
    private Timestamp startLastUpdateTime;
    @TableField(exist = false)
    private Timestamp endLastUpdateTime;

}
