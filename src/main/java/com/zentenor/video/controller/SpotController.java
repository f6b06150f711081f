/*
 * Exposes endpoints under /videoSpot to list, add, update and delete spot records, each holding a
 * spot name, an NVR IP and an NVR credential, through SpotMapper. The list endpoint turns optional
 * request parameters into a Spot filter and pages the result with PageHelper. The add and update
 * endpoints first require the three fields to be non-null, then run a mapper query whose non-empty
 * result blocks the write. Each handler catches exceptions and returns them as a failed
 * ResponseResult carrying the message.
 */
package com.zentenor.video.controller;

import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Spot;
import com.zentenor.video.mapper.SpotMapper;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/videoSpot")
public class SpotController {
    @Autowired
    private SpotMapper spotMapper;

    @GetMapping("/list")
    public ResponseResult list(@RequestParam(value = "pageNum", defaultValue = "1") int pageNum,
                               @RequestParam(value = "pageSize", defaultValue = "10") int pageSize,
                               @RequestParam(value = "spotName", required = false) String spotName,
                               @RequestParam(value = "nvrIp", required = false) String nvrIp,
                               @RequestParam(value = "ipPassword", required = false) String ipPassword,
                               @RequestParam(value = "startTime", required = false) Timestamp startTime,
                               @RequestParam(value = "endTime", required = false) Timestamp endTime) {
        // Only pageSize is range-checked; pageNum is passed on as given, and they default to 1 and
        // 10.
        if (pageSize < 1) {
            return ResponseResult.failed("每页显示记录数必须大于0！");
        }
        // The Spot object serves as both the filter and the holder of the paging values for the
        // mapper query.
        Spot spot = new Spot(); //启用分页，默认一页显示10条
        spot.setPageNum(pageNum);
        spot.setPageSize(pageSize);
        // A parameter that was not sent is never set on the filter, so it stays unset.
        if (spotName != null) spot.setSpotName(spotName);
        if (nvrIp != null) spot.setNvrIp(nvrIp);
        if (ipPassword != null) spot.setIpPassword(ipPassword);
        if (startTime != null) spot.setStartTime(startTime);
        if (endTime != null) spot.setEndTime(endTime);
        try {
            // startPage must come directly before spotMapper.list, because PageHelper pages only
            // the next query.
            PageHelper.startPage(spot.getPageNum(), spot.getPageSize());
            List<Spot> spots = spotMapper.list(spot);
            PageInfo<Spot> spotPageInfo = new PageInfo<>(spots);
            return ResponseResult.success(spotPageInfo);
        } catch (Exception e) {
            return ResponseResult.failed("列表失败：" + e.getMessage());
        }
    }

    @PostMapping("/add")
    public ResponseResult add(@RequestBody Spot spot) {
        try {
            // Only null values are rejected; empty strings pass this check.
            if (checkColumn(spot)) {
                return ResponseResult.failed("【景点名称】、【nvr的ip】或【nvr的账号密码】为空！");
            }
            // Any row returned for this name or NVR IP blocks the insert.
            List<Spot> spots = spotMapper.queryBySpotNameOrNvrIp(spot);
            if (spots.size() > 0) {
                return ResponseResult.failed("【景点名称】或【nvr的ip】已存在！");
            } else {
                // add returns the affected row count, and only exactly 1 counts as success.
                int i = spotMapper.add(spot);
                if (i == 1) {
                    return ResponseResult.success("添加【楼栋】成功！");
                } else {
                    return ResponseResult.failed("添加【楼栋】失败！");
                }
            }
        } catch (Exception e) {
            return ResponseResult.failed("添加【楼栋】失败：" + e.getMessage());
        }
    }

    /**
     * Returns true when at least one of name, NVR IP or credential is null.
     */
    private Boolean checkColumn(Spot spot) {
        String spotName = spot.getSpotName();
        String nvrIp = spot.getNvrIp();
        String ipPassword = spot.getIpPassword();
        return spotName == null || nvrIp == null || ipPassword == null;
    }

    @PostMapping("/update")
    public ResponseResult update(@RequestBody Spot spot) {
        try {
            if (checkColumn(spot)) {
                return ResponseResult.failed("【景点名称】、【nvr的ip】或【nvr的账号密码】为空！");
            }
            // A non-empty result here is treated as "nothing was changed" and stops the update.
            List<Spot> spots = spotMapper.queryBySpotnameOrNvrIpOrOthers(spot);
            if (spots.size() > 0) {
                return ResponseResult.failed("未修改任何内容！请修改后再提交！");
            } else {
                int i = spotMapper.update(spot);
                if (i == 1) {
                    return ResponseResult.success("修改【楼栋】成功！");
                } else {
                    return ResponseResult.failed("修改【楼栋】失败！");
                }
            }
        } catch (Exception e) {
            return ResponseResult.failed("修改【楼栋】失败：" + e.getMessage());
        }
    }

    @GetMapping("/delete")
    public ResponseResult delete(@RequestParam("id") String id) {
        try {
            if (id == null) {
                return ResponseResult.failed("【id】为空！");
            }
            // delete returns the affected row count; 0 means no row had this id.
            int i = spotMapper.delete(id);
            if (i == 1) {
                return ResponseResult.success("删除【楼栋】成功！");
            } else {
                return ResponseResult.failed("可能没有对应的id，删除【楼栋】失败！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("删除【楼栋】失败：" + e.getMessage());
        }
    }
}
