/*
 * Exposes GET endpoints under /config that control a streaming media server and page through a
 * configuration table. The restartServer and setServerConfig endpoints both read every config row
 * through VideoMapper and pick out api.secret, system.vhost and system.port. They use those three
 * values to build a GET to the server's /index/api path with OkHttpUtils, then read the JSON reply
 * with fastjson2. setServerConfig writes the new value into the table through ConfigMapper only
 * after the server reports a change. showConfig pages rows with PageHelper and ConfigMapper.
 */
package com.zentenor.video.controller;

import com.alibaba.fastjson2.JSONObject;
import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Config;
import com.zentenor.video.mapper.ConfigMapper;
import com.zentenor.video.mapper.VideoMapper;
import com.zentenor.video.util.OkHttpUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/config")
public class ConfigController {
    @Autowired
    private VideoMapper videoMapper;

    @Autowired
    private ConfigMapper configMapper;

    // 重启拉流服务
    @GetMapping(value = "/restartServer")
    public ResponseResult restartServer() {
        // Each value starts as an empty string, so an empty string after the loop means its row
        // was absent or held an empty value.
        String secret_table = "";
        String vhost = "";
        String port = "";
        List<Config> return_config = videoMapper.getConfig();
        if (return_config.size() == 0) {
            return ResponseResult.failed("配置表中没有数据，请与管理员进行联系！");
        } else {
            // Rows are not assumed unique; if several rows match the same class and name, the last
            // one read wins.
            for (Config cfg : return_config) {
                if ("api".equals(cfg.getCfgClass()) && "secret".equals(cfg.getCfgName())) {
                    secret_table = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                    vhost = cfg.getCfgValue();
                }
                if ("system".equals(cfg.getCfgClass()) && "port".equals(cfg.getCfgName())) {
                    port = cfg.getCfgValue();
                }
            }
            if ("".equals(secret_table)) {
                return ResponseResult.failed("配置表中没有配置秘钥：secret");
            }
            if ("".equals(vhost)) {
                return ResponseResult.failed("配置表中没有配置主机：vhost");
            }
            if ("".equals(port)) {
                return ResponseResult.failed("配置表中没有配置拉流主机端口：port");
            }
        }
        // 重启拉流服务
        try {
            String uri = "http://" + vhost + ":" + port + "/index/api/restartServer?secret=" + secret_table;
            OkHttpUtils okHttpUtils = new OkHttpUtils();
            String s = okHttpUtils.get(uri);
            JSONObject return_json = JSONObject.parse(s);
            int code = return_json.getIntValue("code");
            // Success needs both code 0 and a msg holding one of the two reboot phrases; code 0
            // with any other msg falls through to the generic failure.
            if (code == 0) {
                String msg = return_json.getString("msg");
                if (msg.contains("秒后自动重启") || msg.contains("MediaServer will reboot in on")) {
                    return ResponseResult.success(msg);
                }
            }
            return ResponseResult.failed("重启拉流服务失败！");
        } catch (Exception e) {
            // Network errors and reply parsing errors are all reported here with the exception's
            // message.
            return ResponseResult.failed("重启拉流服务异常：" + e.getMessage());
        }
    }

    // 修改配置文件参数并更新到配置表，调用拉流流媒体接口
    @GetMapping(value = "/setServerConfig")
    public ResponseResult setServerConfig(@RequestParam Map<String, String> parameters) {
        // Exactly one query parameter is accepted: its name names the setting in class.name form
        // and its value is the new setting.
        if (parameters.size() == 0) {
            return ResponseResult.failed("每次至少修改1项配置");
        } else if (parameters.size() > 1) {
            return ResponseResult.failed("每次只能修改1项配置");
        } else {
            String paramName = "";
            String paramValue = "";
            // Takes the only entry and stops.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                paramName = entry.getKey();
                paramValue = entry.getValue();
                break;
            }
            if (paramName.isEmpty() || paramValue.isEmpty()) {
                return ResponseResult.failed("【配置名称】或【配置的值】为空！");
            }

            String secret = "";
            String vhost = "";
            String port = "";
            boolean configName = false;
            List<Config> return_config = videoMapper.getConfig();
            if (return_config.size() == 0) {
                return ResponseResult.failed("配置表中没有数据，请与管理员进行联系！");
            } else {
                // Here an empty secret, vhost or port is rejected as soon as its row is read; a
                // row that is absent leaves the value as an empty string.
                for (Config cfg : return_config) {
                    if ("api".equals(cfg.getCfgClass()) && "secret".equals(cfg.getCfgName())) {
                        secret = cfg.getCfgValue();
                        if ("".equals(secret)) {
                            return ResponseResult.failed("配置表中没有配置秘钥：secret");
                        }
                    }
                    if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                        vhost = cfg.getCfgValue();
                        if ("".equals(vhost)) {
                            return ResponseResult.failed("配置表中没有配置主机：vhost");
                        }
                    }
                    if ("system".equals(cfg.getCfgClass()) && "port".equals(cfg.getCfgName())) {
                        port = cfg.getCfgValue();
                        if ("".equals(port)) {
                            return ResponseResult.failed("配置表中没有配置拉流主机端口：port");
                        }
                    }
                    // The parameter name is matched against class plus '.' plus name, so a row
                    // with class "api" and name "secret" matches parameter "api.secret".
                    if ((cfg.getCfgClass() + '.' + cfg.getCfgName()).equals(paramName)) {
                        configName = true;
                        // An allowUpdate of "0" blocks the change even though the item exists.
                        if ("0".equals(cfg.getAllowUpdate())) {
                            return ResponseResult.failed("此配置项暂未开放修改");
                        }
                    }
                }
                if (!configName) {
                    return ResponseResult.failed("配置表中没有该配置项！");
                }
            }
            // 修改配置信息、更新到配置表中，调用流媒体服务器接口
            try {
                // The value is URL-encoded as UTF-8, so "a b" is sent as "a+b"; the parameter name
                // is appended as given.
                String uri = "http://" + vhost + ":" + port + "/index/api/setServerConfig?secret=" + secret + "&" + paramName + "=" + URLEncoder.encode(paramValue, "UTF-8");
                OkHttpUtils okHttpUtils = new OkHttpUtils();
                String s = okHttpUtils.get(uri);
                JSONObject return_json = JSONObject.parse(s);
                int code = return_json.getIntValue("code");
                if (code == 0) {
                    String changed = return_json.getString("changed");
                    // Only a "changed" count above 0 leads to the table update; 0 means the server
                    // already held that value.
                    if (Integer.parseInt(changed) > 0) {
                        Config config = new Config();
                        // paramName equals some class + '.' + name from the loop above, so it
                        // holds a dot; "api.secret" splits into class "api" and name "secret".
                        config.setCfgClass(paramName.split("\\.")[0]);
                        config.setCfgName(paramName.split("\\.")[1]);
                        config.setCfgValue(paramValue);
                        int i = configMapper.updateConfig(config);
                        // updateConfig returns the affected row count; anything other than 1 is
                        // still reported as success, because the server's configuration has
                        // already changed.
                        if (i == 1) {
                            return ResponseResult.success("配置文件修改成功！配置表修改成功！");
                        } else {
                            return ResponseResult.success("配置文件修改成功！配置表修改失败！");
                        }
                    }
                    return ResponseResult.failed("配置无需修改，配置修改失败！");
                }
                // A non-zero code gets the same message as an unchanged value.
                return ResponseResult.failed("配置无需修改，配置修改失败！");
            } catch (Exception e) {
                return ResponseResult.failed("配置修改异常：" + e.getMessage());
            }
        }
    }

    // 显示配置信息
    @GetMapping("/showCfg")
    public ResponseResult showConfig(Config config) {
        // The Config argument is bound from request parameters and carries both the paging values
        // and the filter fields.
        if (config.getPageNum() == null || config.getPageSize() == null) {
            return ResponseResult.failed("请输入【页码】 或 【每页记录数】！");
        }
        int pageNum = config.getPageNum();
        int pageSize = config.getPageSize();
        // A value filter on its own is rejected; giving either class or name lets it through.
        if (config.getCfgValue() != null && config.getCfgClass() == null && config.getCfgName() == null) {
            return ResponseResult.failed("【配置类别】和【配置名称】都不能为空");
        }
        try {
            // PageHelper applies only to the next query on this thread, so startPage must come
            // right before listConfig.
            PageHelper.startPage(pageNum, pageSize);
            List<Config> list = configMapper.listConfig(config);
            // PageInfo wraps the page of rows together with totals and page counts.
            PageInfo<Config> configs = new PageInfo<>(list);
            return ResponseResult.success(configs);
        } catch (Exception e) {
            return ResponseResult.failed("获取配置信息异常：" + e.getMessage());
        }
    }
}
