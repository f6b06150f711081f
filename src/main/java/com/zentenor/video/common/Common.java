/*
 * Checks whether a live stream exists on a media server and deletes its database record when
 * neither lookup finds it. The single method reads the secret, host and port from the
 * configuration table through the mapper, then builds a getMediaList query for app live. It asks
 * first under the default virtual host and then under the configured host. A zero reply code with
 * a data array becomes a message listing the stream's protocols, while a nonzero code is passed
 * back unchanged. Every outcome, including missing input and exceptions, is returned as a
 * ResponseResult rather than thrown.
 */
package com.zentenor.video.common;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Config;
import com.zentenor.video.mapper.VideoMapper;
import com.zentenor.video.util.OkHttpUtils;

import java.net.URLEncoder;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestBody;

@Component
public class Common {
    /**
     * Supplies both the configuration rows and the deletion of a stream's record.
     */
    @Autowired
    private VideoMapper videoMapper;

    //判断该流在本地、远程是否存在
    public ResponseResult getMediaList(@RequestBody String jsonString) {
        // A null or empty body skips all work and falls through to the final missing-parameter
        // failure.
        if (jsonString != null && !jsonString.isEmpty()) {
            JSONObject urlObj = JSONObject.parseObject(jsonString);
            String stream = urlObj.getString("stream");
            if (stream == null || stream.isEmpty()) {
                return ResponseResult.failed("【stream】参数为空！");
            }

            String secret = ""; //查询流使用的秘钥
            String vhost = ""; //主机
            String port = ""; //拉流主机端口
            // Each matching row overwrites the value found before it, so with duplicate keys the
            // last row returned wins; rows of other classes or names are ignored.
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
            // Checked in the order secret, vhost, port, so when several are missing only the first
            // of them is reported.
            if ("".equals(secret)) {
                return ResponseResult.failed("配置表中没有配置秘钥：secret");
            }
            if ("".equals(vhost)) {
                return ResponseResult.failed("配置表中没有配置主机：vhost");
            }
            if ("".equals(port)) {
                return ResponseResult.failed("配置表中没有配置拉流主机端口：port");
            }

            try {
                // Only the stream is URL-encoded; with vhost h, port 80 and stream a b, the query
                // targets h:80/index/api/getMediaList and ends with app=live&stream=a+b.
                String base_uri = "http://" + vhost + ":" + port + "/index/api/getMediaList?secret=" + secret + "&app=live&stream=" + URLEncoder.encode(stream, "UTF-8");

                //判断本地流是否存在
                String local_uri = base_uri + "&vhost=__defaultVhost__";

                OkHttpUtils okHttpUtils = new OkHttpUtils();
                String s = okHttpUtils.get(local_uri);
                JSONObject return_json = JSONObject.parse(s);
                int code = return_json.getIntValue("code");
                JSONArray data;
                if (code == 0) {
                    data = return_json.getJSONArray("data");
                    // Only a missing data field sends the lookup on to the configured virtual
                    // host; an empty array is answered at once as not found locally.
                    if (data == null) {
                        //判断远程流是否存在
                        String remote_uri = base_uri + "&vhost=" + vhost;

                        okHttpUtils = new OkHttpUtils();
                        s = okHttpUtils.get(remote_uri);
                        return_json = JSONObject.parse(s);
                        code = return_json.getIntValue("code");
                        if (code == 0) {
                            data = return_json.getJSONArray("data");
                            // The record is deleted by stream key only when the second reply also
                            // has no data field; the result is still a success when no row was
                            // removed, and only the message text differs.
                            if (data == null) {
                                //本地、远程都不存在，删除该流的记录
                                int i = videoMapper.deleteByKey(stream);
                                if (i > 0) {
                                    return ResponseResult.success("本地、远程都不存在指定的流！更新数据表成功！");
                                }
                                return ResponseResult.success("本地、远程都不存在指定的流！更新数据表失败！");
                            } else {
                                if (data.size() > 0) {
                                    StringBuilder stringBuilder = new StringBuilder();
                                    int num = 0;
                                    for (int i = 0; i < data.size(); i++) {
                                        JSONObject jsonObject = data.getJSONObject(i);
                                        String schema = jsonObject.getString("schema");
                                        stringBuilder.append(schema).append(",");

                                        num += 1;
                                    }
                                    // Drops the trailing comma, so schemas rtmp and rtsp give num
                                    // 2 and the text rtmp,rtsp; the size check above guarantees
                                    // the builder is not empty here.
                                    stringBuilder.setLength(stringBuilder.length() - 1);

                                    return ResponseResult.success("远程存在指定的流，有" + num + "协议：" + stringBuilder);
                                }
                                return ResponseResult.success("远程不存在指定的流");
                            }
                        } else {
                            // A nonzero server code is wrapped in a success result, so the caller
                            // must read the code from the raw reply.
                            return ResponseResult.success(return_json);
                        }
                    } else {
                        if (data.size() > 0) {
                            StringBuilder stringBuilder = new StringBuilder();
                            int num = 0;
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject jsonObject = data.getJSONObject(i);
                                String schema = jsonObject.getString("schema");
                                stringBuilder.append(schema).append(",");

                                num += 1;
                            }
                            stringBuilder.setLength(stringBuilder.length() - 1);

                            return ResponseResult.success("本地存在指定的流，有" + num + "协议：" + stringBuilder);
                        }
                        return ResponseResult.success("本地不存在指定的流");
                    }
                } else {
                    return ResponseResult.success(return_json);
                }
            } catch (Exception e) {
                // Network, JSON parse and encoding errors all end here with the exception message
                // attached.
                return ResponseResult.failed("查询指定流异常：" + e.getMessage());
            }
        }
        return ResponseResult.failed("请传参数！");
    }
}
