/*
 * Maps one row of video_player, which is one stream of a camera on one line. Rows are found by d
 * and nowLine, and removed by id or by the last segment of playerkey.
 */
package com.zentenor.video.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
* @description: 播放表，一条流一行
*/
@Data
@TableName(value = "video_player")
public class Player {

    /**
     * The database fills this in on insert, so it is null on a new Player.
     */
    @TableId(value = "id", type = IdType.AUTO)
    private Integer id;

    // 摄像头IP
    private String ip;

    // 频道
    private String channel;

    // 通道
    private String d;

    // 流媒体服务器返回的流key：vhost/app/stream
    private String playerkey;

    // 厂商
    private String vendor;

    // 当前线路（1,2）
    private String nowLine;

    // 协议访问链接
    private String videoLinks;

    // 点播数量
    private Integer playerCount;
}
