package com.zentenor.video.entity;

import lombok.Data;

/**
* @description: 关联情况表
*/
@Data
public class CameraRelationship{

    // 安装位置
    private String installationSite;

    // 点位名
    private String spotName;

    // 通道号
    private String channel;

    // 设备号
    private String d;
}
