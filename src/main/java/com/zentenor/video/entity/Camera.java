/*
 * Holds one row of the video_camera table for MyBatis-Plus, with Lombok generating accessors,
 * equals and hashCode over every field, the request fields included. When an insert leaves id
 * null, the ASSIGN_ID strategy fills it. Fields marked exist = false are not columns, so the SQL
 * that MyBatis-Plus generates skips them. They carry paging, time-range, sort and filter values on
 * the same object.
 */
package com.zentenor.video.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.math.BigInteger;
import java.sql.Timestamp;

/**
* @description: 总摄像头信息表
*/
@Data
@TableName(value = "video_camera")
public class Camera{

    /* ------------------实体参数 */
    // 摄像头唯一id
    @TableId(value = "id",type = IdType.ASSIGN_ID)
    private BigInteger id;

    // 单位类型
    private String unitType;

    // 摄像头制造厂商
    private String vendor;

    // 通信协议
    private String agreement;

    // 安装位置
    private String installationSite;

    // 关联点位(当、多)
    private String spot;

    // 摄像头通道号
    private String channel;

    // 设备号
    private String d;

    // IP地址
    private String ip;

    // IP密码
    private String ipPassword;

    // 摄像头编码
    private String cameraCoding;

    // 是否在线
    private String online;

    // 状态
    private String statu;

    // 备注
    private String remark;

    // 创建人ID
    private String creater;

    // 创建时间
    private Timestamp createTime;

    // 最后修改人ID
    private String lastUpdater;

    // 最后修改时间
    private Timestamp lastUpdateTime;

    /* ---------------请求参数 */
    @TableField(exist = false)
    private Integer pageNum;
    /**
     * Used with pageNum; both stay null unless the caller sets them, since the class gives no
     * defaults.
     */
    @TableField(exist = false)
    private Integer pageSize;
    /**
     * Lower bound of a creation-time range paired with endCreateTime; the class sets no order
     * between the two.
     */
    @TableField(exist = false)
    private Timestamp startCreateTime;
    @TableField(exist = false)
    private Timestamp endCreateTime;
    /**
     * Same pairing as the creation range, applied to lastUpdateTime.
     */
    @TableField(exist = false)
    private Timestamp startLastUpdateTime;
    @TableField(exist = false)
    private Timestamp endLastUpdateTime;
    @TableField(exist = false)
    private String orderField;
    @TableField(exist = false)
    private String order;
    /**
     * Pattern matched against installationSite with REGEXP; this class places no rule on its value.
     */
    @TableField(exist = false) // 是否有正则表达式
    private String regularExpression;
    @TableField(exist = false) // 当前线路（1,2）
    private String nowLine;
    @TableField(exist = false)
    private String  videoLinks;
    @TableField(exist = false) // 关联点位的名称，列表查询时联表得到
    private String spotName;


}
