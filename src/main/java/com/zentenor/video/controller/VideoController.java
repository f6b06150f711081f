/*
 * Exposes three POST endpoints under /stream that start, stop and check camera streams on a media
 * server through its HTTP API. On each call, secret, vhost, port and the other settings are read
 * fresh from the config table via videoMapper.getConfig(). Starting a stream looks up the camera
 * and its NVR spot and asks the server to proxy the camera's RTSP feed under a stream id of
 * lower-cased channel plus "_" plus line, then records it in the player table. The player row's
 * playerCount works as a viewer count: a start adds one, a stop removes one, and a stop with a
 * count of one or less asks the server to drop the proxy. The status endpoint queries the server's
 * media list and deletes the player row once the stream is found nowhere.
 */
package com.zentenor.video.controller;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Camera;
import com.zentenor.video.entity.Config;
import com.zentenor.video.entity.Player;
import com.zentenor.video.entity.Spot;
import com.zentenor.video.mapper.CameraMapper;
import com.zentenor.video.mapper.VideoMapper;
import com.zentenor.video.util.OkHttpUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/stream")
public class VideoController {
    /**
     * cameraMapper supplies camera rows and NVR spot details, while videoMapper supplies config
     * rows and reads and writes player rows.
     */
    @Autowired
    private CameraMapper cameraMapper;
    @Autowired
    private VideoMapper videoMapper;

    @PostMapping("/addStreamSource")
    public ResponseResult requestAddStreamSource(@RequestBody Camera camera) {
        // 通道（唯一标识）、线路（1,2）是空参数的返回
        String d = camera.getD();
        String tNowLine = camera.getNowLine();
        if (d == null || tNowLine == null) return ResponseResult.failed("【通道】或【当前线路】参数为空！");

        // The posted Camera is the filter; when several rows match, every later step reads only
        // list.get(0).
        List<Camera> list = cameraMapper.list(camera);
        if (list.size() < 1) return ResponseResult.failed("没有【通道】对应的监控！");
        if (list.get(0).getChannel() == null || list.get(0).getChannel().equals("")) return ResponseResult.failed("【频道】不存在！");
        // Only 1 or 2 pass, and the value becomes both the stream id suffix and the suffix of the
        // RTSP path.
        int nowLine = Integer.parseInt(tNowLine);
        if (nowLine != 1 && nowLine != 2) return ResponseResult.failed("【当前线路】只能为1或2！");

        String vendor = list.get(0).getVendor();
        String streamId = list.get(0).getChannel().toLowerCase() + "_" + nowLine;
        // Each value stays "" when no config row supplies it, which the checks below reject for
        // secret, vhost and port.
        String baseUrl = "", baseUrl_ws = "", secret = "", vhost = "", port = "";
        StringBuilder videoLinks = new StringBuilder(); // 保存协议访问链接：hls:http://127.0.0.1:8088/live/cctv5_2/hls.m3u8,flv:http://..,flv_ws:..
        List<Config> return_config = videoMapper.getConfig();
        Map<String, String> map = new HashMap<>(); // 存放协议访问链接
        if (return_config.size() > 0) {
            // Every row is tested against every rule, so row order does not matter except that a
            // later duplicate class and name wins; protocol rows store only relative paths because
            // baseUrl may not have been read yet.
            for (Config cfg : return_config) {
                if ("system".equals(cfg.getCfgClass()) && "baseUrl".equals(cfg.getCfgName())) {
                    baseUrl = cfg.getCfgValue();
                }
                if ("api".equals(cfg.getCfgClass()) && "secret".equals(cfg.getCfgName())) {
                    secret = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                    vhost = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "port".equals(cfg.getCfgName())) {
                    port = cfg.getCfgValue();
                }
                // 从【配置表】中获取当前所有开启的【协议】
                if ("protocol".equals(cfg.getCfgClass()) && "enable_hls".equals(cfg.getCfgName()) && "1".equals(cfg.getCfgValue())) {
                    String urlHls = "/live/" + streamId + "/hls.m3u8";
                    map.put("hls", urlHls);
                }
                if ("protocol".equals(cfg.getCfgClass()) && "enable_rtmp".equals(cfg.getCfgName()) && "1".equals(cfg.getCfgValue())) {
                    // flv and flv_ws share one path; only the base chosen later, by whether the
                    // key contains "ws", differs.
                    String urlFlv = "/live/" + streamId + ".live.flv";
                    String urlFlv_ws = "/live/" + streamId + ".live.flv";
                    map.put("flv", urlFlv);
                    map.put("flv_ws", urlFlv_ws);
                }
                if ("protocol".equals(cfg.getCfgClass()) && "enable_ts".equals(cfg.getCfgName()) && "1".equals(cfg.getCfgValue())) {
                    String urlTs = "/live/" + streamId + ".live.ts";
                    String urlTs_ws = "/live/" + streamId + ".live.ts";
                    map.put("ts", urlTs);
                    map.put("ts_ws", urlTs_ws);
                }
                if ("protocol".equals(cfg.getCfgClass()) && "enable_fmp4".equals(cfg.getCfgName()) && "1".equals(cfg.getCfgValue())) {
                    String urlMp4 = "/live/" + streamId + ".live.mp4";
                    String urlMp4_ws = "/live/" + streamId + ".live.mp4";
                    map.put("mp4", urlMp4);
                    map.put("mp4_ws", urlMp4_ws);
                }
            }

            if(baseUrl == null || "".equals(baseUrl.trim())) {
                baseUrl = "http://" + vhost + ":" + port;
                baseUrl_ws = "ws://" + vhost + ":" + port;
            } else {
                if (baseUrl.startsWith("https")) {
                    baseUrl_ws = "wss://" + baseUrl.substring(8);
                } else {
                    baseUrl_ws = "ws://" + baseUrl.substring(7);
                }
            }
            // 【协议】对应的播放【访问链接】
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey();
                String newValue;
                // "flv_ws", "ts_ws" and "mp4_ws" get the WebSocket base; "hls", "flv", "ts" and
                // "mp4" get the HTTP base.
                if (key.contains("ws")) {
                    newValue = baseUrl_ws + entry.getValue();
                } else {
                    newValue = baseUrl + entry.getValue();
                }
                entry.setValue(newValue); // 更新，非常巧妙
                videoLinks.append(key).append(":").append(newValue).append(",");
            }
        }
        // Cuts the trailing comma from the loop; skipped when no protocol is enabled, so an empty
        // builder is never shortened.
        if (videoLinks.length() > 0) {
            videoLinks.setLength(videoLinks.length() - 1);
        }

        // 拉流
        int spot = Integer.parseInt(list.get(0).getSpot());
        // The camera's spot number selects the NVR row whose IP and credentials go into the RTSP
        // URL.
        List<Spot> return_spot = cameraMapper.getSpotInfo(spot);
        String nvr_ip = return_spot.get(0).getNvrIp();
        String ipPassword = return_spot.get(0).getIpPassword();
        // These checks run after the links are built and the spot is read; any missing value ends
        // the request before the media server is called.
        if ("".equals(secret)) return ResponseResult.failed("配置表中没有配置秘钥：secret");
        if ("".equals(vhost)) return ResponseResult.failed("配置表中没有配置主机：vhost");
        if ("".equals(nvr_ip)) return ResponseResult.failed("配置表中没有配置nvr主机：nvr_ip");
        if ("".equals(port)) return ResponseResult.failed("配置表中没有配置拉流主机端口：port");

        String url;
        // The vendor string picks the RTSP path layout, and any vendor other than the one tested
        // gets the second layout.
        if ("华为".equals(vendor)) {
            url = "rtsp://" + ipPassword + "@" + nvr_ip +  "/LiveMedia/ch1/Media" + nowLine; // 华为
        } else {
            url = "rtsp://" + ipPassword + "@" + nvr_ip + "/Streaming/Channels/" + list.get(0).getChannel().substring(1) + "0" + nowLine + "?transportmode=unicast"; // 海康
        }
        try {
            // The RTSP URL is encoded because its "@", "/" and "?" would otherwise break the query
            // string; the proxy is registered under app "live" and streamId, matching the paths in
            // map.
            String uri = "http://" + vhost + ":" + port + "/index/api/addStreamProxy?secret=" + secret + "&vhost=" + vhost +"&app=live&stream=" + streamId + "&enable_audio=1&add_mute_audio=1&url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
            OkHttpUtils okHttpUtils = new OkHttpUtils();
            String s = okHttpUtils.get(uri);
            JSONObject return_json = JSONObject.parse(s);
            int code = return_json.getIntValue("code");
            // Code 0 means the proxy was created; data.key is the handle the stop endpoint later
            // sends to delStreamProxy, so it is saved as playerkey.
            if (code == 0) {
                JSONObject data = return_json.getJSONObject("data");
                String key = data.getString("key");

                // 操作数据表
                Player player = new Player();
                player.setIp(list.get(0).getIp());
                player.setChannel(list.get(0).getChannel());
                player.setD(list.get(0).getD());
                player.setPlayerkey(key);
                player.setVendor(list.get(0).getVendor());
                player.setNowLine(String.valueOf(nowLine));
                player.setVideoLinks(videoLinks.toString());

                // A matching row is reused with its count raised by one, otherwise a new row
                // starts at 1; the result is success either way, and the message tells whether the
                // table write took.
                List<Player> players = videoMapper.queryPlayer(player);
                if (players.size() > 0) {
                    player.setId(players.get(0).getId());
                    player.setPlayerCount(players.get(0).getPlayerCount() + 1);
                    int i = videoMapper.updatePlayer(player);
                    if (i == 1) {
                        return ResponseResult.success("拉流成功，更新播放表成功！", map);
                    } else {
                        return ResponseResult.success("拉流成功，更新播放表失败！", map);
                    }
                } else {
                    player.setPlayerCount(1);
                    int i = videoMapper.add(player);
                    if (i == 1) {
                        return ResponseResult.success("拉流成功，插入播放表成功！", map);
                    } else {
                        return ResponseResult.success("拉流成功，插入播放表失败！", map);
                    }
                }
            } else {
                // The server refuses a duplicate proxy with this message; it is treated as
                // success, and only the count of the row matching d and nowLine is raised, leaving
                // its playerkey as stored.
                if ("This stream already exists".equals(return_json.getString("msg"))) {
                    // 流媒体服务器里的视频流已经存在，播放表点播数量加一
                    Player player = new Player();
                    player.setD(list.get(0).getD());
                    player.setNowLine(String.valueOf(nowLine));
                    List<Player> players = videoMapper.queryPlayer(player);
                    if (players.size() > 0) {
                        player.setId(players.get(0).getId());
                        player.setPlayerCount(players.get(0).getPlayerCount() + 1);
                        videoMapper.updatePlayer(player);
                    }
                    // The response is success with the links even when no row matched.
                    return ResponseResult.success("视频流已存在!", map);
                } else {
                    return ResponseResult.failed("拉流失败：" + return_json.getString("msg"));
                }
            }
        } catch (Exception e) {
            // Catches failures from the HTTP call, JSON parsing or a missing data object inside
            // the try block.
            return ResponseResult.failed("拉流异常：" + e.getMessage());
        }
    }

    /**
     * Mirrors the start endpoint's count: with more than one viewer it only decrements, otherwise
     * it asks the server to delete the proxy and then deletes or updates the row.
     */
    @PostMapping("/delStreamSource")
    public ResponseResult requestDelStreamSource(@RequestBody Player player) {
        String d = player.getD();
        String tNowLine = player.getNowLine();
        if (d == null || tNowLine == null) return ResponseResult.failed("【通道】或【当前线路】参数为空！");

        // Same config scan as the start endpoint, limited to secret, vhost and port.
        String secret = "", vhost = "", port = "";
        List<Config> return_config = videoMapper.getConfig();
        if (return_config.size() > 0) {
            for (Config cfg : return_config) {
                if ("api".equals(cfg.getCfgClass()) && "secret".equals(cfg.getCfgName())) {
                    secret = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                    vhost = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "port".equals(cfg.getCfgName())) {
                    port = cfg.getCfgValue();
                }
            }
        }

        // 断流
        if ("".equals(secret)) return ResponseResult.failed("配置表中没有配置秘钥：secret");
        if ("".equals(vhost)) return ResponseResult.failed("配置表中没有配置主机：vhost");
        if ("".equals(port)) return ResponseResult.failed("配置表中没有配置拉流主机端口：port");
        String key = "";
        // The posted Player is the query filter, so its fields pick the row.
        List<Player> players = videoMapper.queryPlayer(player);
        // Without a row the key is rebuilt as vhost + "/live/" + stream id, e.g. vhost "media",
        // channel "CAM7", line "2" give "media/live/cam7_2".
        if (players.size() == 0) { // 播放表里没有记录，则直接用通道号+tNowLine拼
            Camera camera = new Camera();
            camera.setD(player.getD());
            List<Camera> cameras = cameraMapper.queryChannel(camera);
            key = vhost + "/live/" + cameras.get(0).getChannel().toLowerCase() + "_" + tNowLine;
        } else {
            key = players.get(0).getPlayerkey();
        }

        // With no row the count is taken as 0, which skips the decrement branch and goes to the
        // server call.
        int playerCount = players.isEmpty() ? 0 : players.get(0).getPlayerCount();
        try {
            // For example, a count of 3 becomes 2 and the stream keeps running without contacting
            // the server.
            if (playerCount > 1) { // 还有其他人在播放，不断流，播放表点播数量减一
                Player updatePlayer = new Player();
                updatePlayer.setId(players.get(0).getId());
                updatePlayer.setPlayerCount(playerCount - 1);
                if (videoMapper.updatePlayer(updatePlayer) > 0) return ResponseResult.success("还有其他播放者，未关闭流，更新数据表成功！");
                else return ResponseResult.success("还有其他播放者，未关闭流，更新数据表失败！");
            }
            // Reached with a count of 0 or 1; key is either the stored playerkey or the rebuilt
            // one.
            String uri = "http://" + vhost + ":" + port + "/index/api/delStreamProxy?secret=" + secret + "&key=" + key;
            OkHttpUtils okHttpUtils = new OkHttpUtils();
            String s = okHttpUtils.get(uri);
            JSONObject return_json = JSONObject.parse(s);
            int code = return_json.getIntValue("code");
            if (code == 0) {
                JSONObject data = return_json.getJSONObject("data");
                // flag false means the server had no proxy under this key, and the row is left
                // untouched.
                boolean flag = data.getBooleanValue("flag");
                if(flag) {
                    if (players.isEmpty()) return ResponseResult.success("关闭流成功，播放表没有记录！");
                    Player updatePlayer = new Player();
                    updatePlayer.setId(players.get(0).getId());
                    // 播放表点播数量减一
                    if (playerCount == 1) {
                        int i = videoMapper.delete(String.valueOf(players.get(0).getId()));
                        if (i > 0) return ResponseResult.success("关闭流成功，删除数据表成功！");
                        else return ResponseResult.success("关闭流成功，删除数据表失败！");
                    } else {
                        updatePlayer.setPlayerCount(playerCount - 1);
                        int i = videoMapper.updatePlayer(updatePlayer);
                        if (i > 0) return ResponseResult.success("关闭流成功，更新数据表成功！");
                        else return ResponseResult.success("关闭流成功，更新数据表失败！");
                    }
                } else {
                    return ResponseResult.success("关闭流失败！视频流已经不存在！");
                }
            } else {
                // A non-zero code is still reported as success, with the code in the message.
                return ResponseResult.success("关闭流失败！code=" + code);
            }
        } catch (Exception e) {
            return ResponseResult.failed("关闭流异常：" + e.getMessage());
        }
    }

    @PostMapping("/isOnline")
    public ResponseResult getMediaList(@RequestBody String json) {
        if (json == null || json.isEmpty()) return ResponseResult.failed("请传参数！");

        JSONObject urlObj = JSONObject.parseObject(json);
        String stream = urlObj.getString("stream"); // cctv7_1
        if(stream == null || stream.isEmpty()) return ResponseResult.failed("【stream】参数为空！");

        String secret = "", vhost = "", port = "";
        List<Config> return_config = videoMapper.getConfig();
        if (return_config.size() > 0) {
            for (Config cfg : return_config) {
                if ("api".equals(cfg.getCfgClass()) && "secret".equals(cfg.getCfgName())) {
                    secret = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                    vhost = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "port".equals(cfg.getCfgName())) {
                    port = cfg.getCfgValue();
                }
            }
        }

        if ("".equals(secret)) return ResponseResult.failed("配置表中没有配置秘钥：secret");
        if ("".equals(vhost)) return ResponseResult.failed("配置表中没有配置主机：vhost");
        if ("".equals(port)) return ResponseResult.failed("配置表中没有配置拉流主机端口：port");

        try {
            // base_uri leaves out vhost, so the two lookups differ only in the vhost parameter
            // appended to it.
            String base_uri = "http://" + vhost + ":" + port + "/index/api/getMediaList?secret=" + secret + "&app=live&stream=" + URLEncoder.encode(stream, StandardCharsets.UTF_8.name());
            String local_uri = base_uri + "&vhost=__defaultVhost__";
            OkHttpUtils okHttpUtils = new OkHttpUtils();
            String s = okHttpUtils.get(local_uri);
            JSONObject return_json = JSONObject.parse(s);
            int code = return_json.getIntValue("code");
            if (code == 0) {
                JSONArray data = return_json.getJSONArray("data");
                // A null data array sends the request on to the configured vhost; a present but
                // empty array falls out of this block to the final return without a second lookup.
                if (data != null) {
                    if (data.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        int num = 0;
                        for (int i = 0; i < data.size(); i++) {
                            JSONObject jsonObject = data.getJSONObject(i); // 单条媒体信息，含 schema 等字段
                            String schema = jsonObject.getString("schema");
                            // Each media entry adds its schema, so entries with schemas A and B
                            // give "A,B" and num 2 once the trailing comma is cut.
                            stringBuilder.append(schema).append(",");
                            num++;
                        }
                        stringBuilder.setLength(stringBuilder.length() - 1);
                        return ResponseResult.success("本地存在指定的流，有" + num + "协议", stringBuilder);
                    }
                } else {
                    // 本地没有，要查询远程，再来一次HTTP请求
                    String remote_uri = base_uri + "&vhost=" + vhost;
                    okHttpUtils = new OkHttpUtils();
                    s = okHttpUtils.get(remote_uri);
                    return_json = JSONObject.parse(s);
                    code = return_json.getIntValue("code");
                    if (code == 0) {
                        data = return_json.getJSONArray("data");
                        if (data != null) {
                            if (data.size() > 0) {
                                StringBuilder stringBuilder = new StringBuilder();
                                int num = 0;
                                for (int i = 0; i < data.size(); i++) {
                                    JSONObject jsonObject = data.getJSONObject(i); // 单条媒体信息，含 schema 等字段
                                    String schema = jsonObject.getString("schema");
                                    stringBuilder.append(schema).append(",");
                                    num++;
                                }
                                stringBuilder.setLength(stringBuilder.length() - 1);
                                return ResponseResult.success("远程存在指定的流，有" + num + "协议", stringBuilder);
                            } else {
                                return ResponseResult.success("远程不存在指定的流");
                            }
                        } else {
                            // 把数据表中的流信息删掉
                            int i = videoMapper.deleteByKey(stream);
                            if (i > 0) {
                                return ResponseResult.success("本地、远程都不存在指定的流！更新数据表成功！");
                            } else {
                                return ResponseResult.success("本地、远程都不存在指定的流！数据表不存在流信息！");
                            }
                        }
                    } else {
                        // A non-zero code from the second lookup returns the whole server response
                        // inside a success result.
                        return ResponseResult.success(return_json);
                    }
                }
            } else {
                // The same applies to a non-zero code from the first lookup.
                return ResponseResult.success(return_json);
            }
        } catch (Exception e) {
            return ResponseResult.failed("查询指定流异常：" + e.getMessage());
        }
        // Reached only when the first lookup returns code 0 with an empty data array.
        return ResponseResult.success("本地不存在指定的流");
    }
}
