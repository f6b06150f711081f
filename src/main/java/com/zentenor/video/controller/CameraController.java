/*
 * Serves the camera HTTP endpoints under /camera: paged and regex listing, grouping of camera rows
 * by spot, add, update and delete, and Excel export, import and template download. Requests come
 * in from Spring, go through CameraMapper for table access, and return a ResponseResult whose
 * failure path carries a message; most handlers catch every exception and turn it into such a
 * failure. Add and update share checkColumn for required fields and one uniqueness query, then
 * replace the spot name with the spot's id before writing. The import reads the first sheet in the
 * same column layout the export writes, checks each IP against the table and against earlier rows,
 * and inserts only after the whole sheet has been read. A private helper asks a media server's
 * getMediaList API, configured through VideoMapper rows, whether a stream exists locally or
 * remotely.
 */
package com.zentenor.video.controller;

import com.alibaba.fastjson2.JSONObject;
import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Camera;
import com.zentenor.video.entity.CameraRelationship;
import com.zentenor.video.entity.Config;
import com.zentenor.video.entity.Spot;
import com.zentenor.video.mapper.CameraMapper;
import com.zentenor.video.mapper.VideoMapper;
import com.zentenor.video.util.JwtUtil;
import com.zentenor.video.util.OkHttpUtils;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Holds no state besides the two injected mappers; every handler builds its own local objects, so
 * concurrent requests share nothing mutable in the controller.
 */
@RestController
@RequestMapping("/camera")
public class CameraController {

    /**
     * Table access for cameras and spots; every endpoint except the template download goes through
     * it.
     */
    @Autowired
    private CameraMapper cameraMapper;

    /**
     * Used only by getMediaList, to read the config rows and to delete a stream record.
     */
    @Autowired
    private VideoMapper videoMapper;

    /**
     * Page number, page size and spot are required, and a sort order without a sort field is
     * rejected before any query runs; the whole Camera is passed to the mapper as its query
     * parameter.
     */
    @GetMapping("/queryCamera")
    public ResponseResult list(Camera camera){
        try {
            if (camera.getPageNum() == null || camera.getPageSize() == null || camera.getSpot() == null){
                return ResponseResult.failed("请输入【页码】、【每页记录数】、【景点名称】！");
            }
            int pageNum = camera.getPageNum();
            int pageSize = camera.getPageSize();
            String orderField = camera.getOrderField();
            String order = camera.getOrder();
            if (order != null && orderField == null){
                return ResponseResult.failed("请指定【排序字段】！");
            }
            // PageHelper pages the next query run on this thread, so startPage must come directly
            // before cameraMapper.list; PageInfo then reads the total and the page content from
            // the returned list.
            PageHelper.startPage(pageNum, pageSize);
            List<Camera> list = cameraMapper.list(camera);
            PageInfo<Camera> cameras = new PageInfo<>(list);
            return ResponseResult.success(cameras);
        }catch (Exception e){
            return ResponseResult.failed("列表失败：" + e.getMessage());
        }
    }

    /**
     * Groups camera rows by spot name into a list of {spotName, items}, keeping spots in the order
     * they first appear in the query result.
     */
    @GetMapping("/queryCameraRelationship")
    public ResponseResult listCameraRelationship(){
        try {
            List<CameraRelationship> list  = cameraMapper.list_camera_relationship();
            // An empty table is reported as a failure, not as a success with an empty list.
            if (list.isEmpty()){
                return ResponseResult.failed("列表为空");
            }
            // save_key records spots already emitted, so each spot yields exactly one group even
            // though it appears on many rows.
            List<String> save_key = new ArrayList<String>();
            List<Object> return_list = new ArrayList<>();
            // Example: rows for spots A, B, A give [{spotName A, items [row1, row3]}, {spotName B,
            // items [row2]}]; the inner loop rescans the whole list for each new spot, so the cost
            // grows with the square of the row count.
            for (var cameraRelationship : list){
                String spotName = cameraRelationship.getSpotName();
                if (!save_key.contains(spotName)){
                    save_key.add(spotName);
                    List<Object> tmp_list = new ArrayList<>();
                    //根据spotName遍历
                    for (var cr : list){
                        String sn = cr.getSpotName();
                        if (sn.equals(spotName)){
                            String installationSite = cr.getInstallationSite();
                            String channel = cr.getChannel();
                            String d = cr.getD();
                            // Each item keeps only installationSite, channel and d; other Camera
                            // fields are left out of the response.
                            Map<String, String> tmpMap = new HashMap<>();
                            tmpMap.put("installationSite", installationSite);
                            tmpMap.put("channel", channel);
                            tmpMap.put("d", d);
                            tmp_list.add(tmpMap);
                        }
                    }

                    Map<String, Object> tmap = new HashMap<>();
                    tmap.put("spotName", spotName);
                    tmap.put("items", tmp_list);
                    return_list.add(tmap);
                }
            }

            return ResponseResult.success(return_list);
        }catch (Exception e){
            return ResponseResult.failed("列表失败：" + e.getMessage());
        }
    }

    //查询指定的流
    private ResponseResult getMediaList(@RequestBody String json) {
        // Expects a JSON body with a stream field; a missing body or an empty stream returns a
        // failure before any config read or network call.
        if (json != null && !json.isEmpty()) {
            JSONObject urlObj = JSONObject.parseObject(json);
            String stream = urlObj.getString("stream");
            if (stream != null && !stream.isEmpty()){
                String secret = "";
                String vhost = "";
                String port = "";
                // Scans every config row; if a class and name pair appears more than once, the
                // last row read supplies the value.
                List<Config> return_config = videoMapper.getConfig();
                if (return_config.size() > 0) {
                    for (Config cfg : return_config) {
                        if ("api".equals(cfg.getCfgClass())  && "secret".equals(cfg.getCfgName())) {
                            secret = cfg.getCfgValue();
                        }
                        if ("system".equals(cfg.getCfgClass()) && "vhost".equals(cfg.getCfgName())) {
                            vhost = cfg.getCfgValue();
                        }
                        if ("system".equals(cfg.getCfgClass())  && "port".equals(cfg.getCfgName())) {
                            port = cfg.getCfgValue();
                        }
                    }
                }
                // Each of secret, vhost and port must be configured, and the first missing one
                // stops the request with its own message.
                if ("".equals(secret)){
                    return ResponseResult.failed("配置表中没有配置秘钥：secret");
                }
                if ("".equals(vhost)){
                    return ResponseResult.failed("配置表中没有配置主机：vhost");
                }
                if ("".equals(port)){
                    return ResponseResult.failed("配置表中没有配置拉流主机端口：port");
                }
                try {
                    // The query always uses app=live; vhost and port address the media server, and
                    // the stream name is appended to the URL as given.
                    String base_uri =  "http://" + vhost + ":" + port + "/index/api/getMediaList?secret=" + secret + "&app=live&stream=" + stream;
                    // The first lookup uses the default virtual host; the configured vhost is
                    // tried only if this one returns no data.
                    String local_uri = base_uri + "&vhost=__defaultVhost__";
                    OkHttpUtils okHttpUtils = new OkHttpUtils();
                    String s = okHttpUtils.get(local_uri);
                    var return_json = JSONObject.parse(s);
                    // A non-zero code from the server is passed back as the raw JSON inside a
                    // success result, not as a failure.
                    int code = return_json.getIntValue("code");
                    if (code == 0) {
                        var data = return_json.getJSONArray("data");
                        // A code of 0 with no data array means the stream is absent locally, which
                        // triggers the second lookup against the configured vhost.
                        if (data == null) {
                            String remote_uri = base_uri + "&vhost=" + vhost;
                            okHttpUtils = new OkHttpUtils();
                            s = okHttpUtils.get(remote_uri);
                            return_json = JSONObject.parse(s);
                            code = return_json.getIntValue("code");
                            if (code == 0) {
                                data = return_json.getJSONArray("data");
                                if (data == null) {
                                    //从数据表中删除指定的流
                                    int i = videoMapper.deleteByKey(stream);
                                    if (i > 0){
                                        return ResponseResult.success("本地、远程都不存在指定的流！更新数据表成功！");
                                    }else {
                                        return ResponseResult.success("本地、远程都不存在指定的流！数据表不存在流信息！");
                                    }
                                } else {
                                    if (data.size() > 0) {
                                        // Example: two entries whose schema values are x and y
                                        // give num 2 and the text x,y; size is above 0 here, so
                                        // the builder is never empty when its last comma is cut.
                                        StringBuilder stringBuilder = new StringBuilder();
                                        int num = 0;
                                        for (int i = 0; i < data.size(); i++) { // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                                            var jsonObject = data.getJSONObject(i);
                                            String schema = jsonObject.getString("schema");
                                            stringBuilder.append(schema).append(",");
                                            num++;
                                        }
                                        stringBuilder.setLength(stringBuilder.length() - 1); // 在循环结束后去掉最后一个逗号
                                        return ResponseResult.success("远程存在指定的流，有" + num + "协议：" + stringBuilder);
                                    } else {
                                        return ResponseResult.success("远程不存在指定的流");
                                    }
                                }
                            }else {
                                // As with the first lookup, a non-zero code from the remote lookup
                                // returns the raw JSON as a success.
                                return ResponseResult.success(return_json);
                            }
                        } else {
                            if (data.size() > 0) {
                                // Same protocol listing as the remote branch, reported under the
                                // local message.
                                StringBuilder stringBuilder = new StringBuilder();
                                int num = 0;
                                for (int i = 0; i < data.size(); i++) { // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                                    var jsonObject = data.getJSONObject(i);
                                    String schema = jsonObject.getString("schema");
                                    stringBuilder.append(schema).append(",");
                                    num++;
                                }
                                stringBuilder.setLength(stringBuilder.length() - 1); // 在循环结束后去掉最后一个逗号
                                return ResponseResult.success("本地存在指定的流，有" + num + "协议：" + stringBuilder);
                            } else {
                                return ResponseResult.success("本地不存在指定的流");
                            }
                        }
                    }else {
                        return ResponseResult.success(return_json);
                    }
                } catch (Exception e) {
                    // Network, parse and mapper errors all end here as a failure carrying the
                    // exception message.
                    return ResponseResult.failed("查询指定流异常：" + e.getMessage());
                }
            }else {
                return ResponseResult.failed("【stream】参数为空！");
            }
        }else {
            return ResponseResult.failed("请传参数！");
        }
    }

    @PostMapping("/queryCameraByRegexp")
    public ResponseResult listByRegexp(Camera camera){
        try {
            int pageNum = camera.getPageNum();
            int pageSize = camera.getPageSize();
            // A page size below 1 is rejected; the page number is passed on unchecked.
            if (pageSize < 1){
                return ResponseResult.failed("每页显示记录数必须大于0！");
            }
            String orderField = camera.getOrderField();
            String order = camera.getOrder();
            if (order != null && orderField == null){
                return ResponseResult.failed("请指定排序字段！");
            }
            String reg = camera.getRegularExpression();
            // A null or empty pattern is rejected, so the mapper never receives an absent regular
            // expression.
            if (reg == null || reg.isEmpty()){
                return ResponseResult.failed("【正则表达式】为空！");
            }
            // As in list, startPage must come immediately before the mapper query it pages.
            PageHelper.startPage(pageNum, pageSize);
            List<Camera> list = cameraMapper.listByRegexp(camera);
            PageInfo<Camera> cameras = new PageInfo<>(list);
            return ResponseResult.success(cameras);
        }catch (Exception e){
            return ResponseResult.failed("列表失败：" + e.getMessage());
        }
    }


    /**
     * Validates required fields, rejects duplicates, resolves the spot name to its id, stamps the
     * creator from the token, and then inserts.
     */
    @PostMapping("/addCamera")
    public ResponseResult addCamera(@RequestBody Camera camera, HttpServletRequest request){
        try {
            //检查必要字段并获取结果
            Object object = checkColumn(camera);
            // checkColumn returns either a ResponseResult describing the first missing field or
            // Boolean true, so only the instanceof test decides whether to stop.
            if (object instanceof ResponseResult){
                return (ResponseResult) object;
            }
            // The same uniqueness query is used for add and update; update leaves the record's own
            // row out of the result.
            List<Camera> cameras = cameraMapper.queryByIpOrinstallationSite(camera);
            // On add, any returned row is a conflict, because no record of this camera exists yet.
            if (cameras.size() > 0){
                return ResponseResult.failed("【安装位置】或【IP】或【频道】或【通道】经存在！");
            }
            List<Spot> spots = cameraMapper.querySpotIdBySpotName(camera.getSpot());
            if (spots.size() == 0){
                return ResponseResult.failed("【楼栋】不存在！请在【景点管理】中添加！");
            }
            // If several spots share the name, the first one returned is used; from here on the
            // spot field holds the id as a string, not the name.
            int id = spots.get(0).getId();
            camera.setSpot(String.valueOf(id));
            String authHeader = request.getHeader("admin_token");
            // The token must start with the five-character prefix VIDEO, which substring(5)
            // strips. Without such a header, creater keeps whatever value the request body sent.
            if (authHeader != null && authHeader.startsWith("VIDEO")){
                JwtUtil jwtUtil = new JwtUtil();
                String usernameFromToken = jwtUtil.getUsernameFromToken(authHeader.substring(5));
                camera.setCreater(usernameFromToken);
            }
            int i = cameraMapper.add(camera);
            // Success requires exactly one inserted row; any other count is reported as a failure.
            if(i == 1){
                return ResponseResult.success("监控摄像头添加成功！");
            }else{
                return ResponseResult.failed("监控摄像头添加失败！");
            }
        }catch (Exception e){
            return ResponseResult.failed("监控摄像头添加失败：" + e.getMessage());
        }
    }

    /**
     * Checks nine fields in a fixed order and reports only the first that is null; a blank value
     * counts as present.
     */
    private Object checkColumn(Camera camera) {
        String unitType = camera.getUnitType();
        if (unitType == null){
            return ResponseResult.failed("【设备型号】为空！");
        }
        String vendor = camera.getVendor();
        if (vendor == null){
            return ResponseResult.failed("【厂商】为空！");
        }
        String agreement = camera.getAgreement();
        if (agreement == null){
            return ResponseResult.failed("【协议】为空！");
        }
        String installationSite = camera.getInstallationSite();
        if (installationSite == null){
            return ResponseResult.failed("【安装位置】为空！");
        }
        String spot = camera.getSpot();
        if (spot == null){
            return ResponseResult.failed("【景点名称】为空！");
        }
        String channel = camera.getChannel();
        if (channel == null){
            return ResponseResult.failed("【频道】为空！");
        }
        String d = camera.getD();
        if (d == null){
            return ResponseResult.failed("【通道】为空！");
        }
        String ip = camera.getIp();
        if (ip == null){
            return ResponseResult.failed("【IP】为空！");
        }
        String ipPassword = camera.getIpPassword();
        if (ipPassword == null){
            return ResponseResult.failed("【摄像头账号密码】为空！");
        }
        // The Boolean true is never read by callers; it only has to be something other than a
        // ResponseResult.
        return true;
    }

    /**
     * Follows the same steps as addCamera, but drops the record's own row from the duplicate check
     * and stamps lastUpdater instead of creater.
     */
    @PostMapping("/updateCamera")
    public ResponseResult updateCamera(@RequestBody Camera camera, HttpServletRequest request){
        try {
            //检查必要字段并获取结果
            Object object = checkColumn(camera);
            if (object instanceof ResponseResult){
                return (ResponseResult) object;
            }
            List<Camera> cameras = cameraMapper.queryByIpOrinstallationSite(camera);
            cameras.removeIf(c -> c.getId().equals(camera.getId()));//本记录自身不算重复
            if (cameras.size() > 0){
                return ResponseResult.failed("【安装位置】或【IP】或【频道】或【通道】与其它记录重复！！");
            }
            List<Spot> spots = cameraMapper.querySpotIdBySpotName(camera.getSpot());
            if (spots.size() == 0){
                return ResponseResult.failed("【楼栋】不存在！请在【景点管理】中添加！");
            }
            // The spot name is resolved to its id here too, so the mapper always receives the id
            // in the spot field.
            int id = spots.get(0).getId();
            camera.setSpot(String.valueOf(id));
            String authHeader = request.getHeader("admin_token");
            if (authHeader != null && authHeader.startsWith("VIDEO")){
                JwtUtil jwtUtil = new JwtUtil();
                String usernameFromToken = jwtUtil.getUsernameFromToken(authHeader.substring(5));
                camera.setLastUpdater(usernameFromToken);
            }
            // A count other than 1, for example when no row has the given id, is reported as a
            // failure.
            int i = cameraMapper.update(camera);
            if(i == 1){
                return ResponseResult.success("监控摄像头修改成功！");
            }else{
                return ResponseResult.failed("监控摄像头修改失败！");
            }
        }catch (Exception e){
            return ResponseResult.failed("监控摄像头修改失败：" + e.getMessage());
        }
    }

    /**
     * The id comes from the query string; a null id fails before the mapper is called.
     */
    @GetMapping("/delete")
    public ResponseResult delete(String id){
        try {
            if (id == null){
                return ResponseResult.failed("【id】为空！");
            }
            int i = cameraMapper.delete(id);
            // Success only when exactly one row was removed, so an unknown id falls into the
            // failure message.
            if (i == 1){
                return ResponseResult.success("删除监控摄像头成功！");
            }else{
                return ResponseResult.failed("可能没有对应的id，删除监控摄像头失败！");
            }
        }catch (Exception e){
            return ResponseResult.failed("删除监控摄像头失败：" + e.getMessage());
        }
    }

    /**
     * Streams an .xlsx file straight to the response instead of returning a ResponseResult. A
     * missing body becomes an empty Camera, and the query is not paged here because startPage is
     * not called.
     */
    @PostMapping("/download")
    public void exportToExcel(@RequestBody(required = false) Camera camera, HttpServletResponse response) throws IOException {
        if (camera == null){
            camera = new Camera();
        }
        List<Camera> data = cameraMapper.list(camera);

        // XSSFWorkbook produces the .xlsx format that the content type and the file name below
        // declare.
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("监控信息表");

        Row headerRow = sheet.createRow(0);
        CellStyle headerCellStyle = workbook.createCellStyle();
        headerCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        headerCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerCellStyle.setFont(headerFont);
        // These fifteen names fix the column count that the styling and auto-size loops iterate
        // over.
        String[] columnNames = {"id", "unitType", "vendor", "agreement", "installationSite", "ip", "ipPassword",
                "cameraCoding", "online", "statu", "remark", "creater", "createTime", "lastUpdater", "lastUpdateTime"};


        for (int i = 0; i < columnNames.length; i++) {
            Cell cell = headerRow.createCell(i);
            cell.setCellValue(columnNames[i]);
            cell.setCellStyle(headerCellStyle);
        }

        // 创建数据行
        CellStyle dataCellStyle = workbook.createCellStyle();
        dataCellStyle.setAlignment(HorizontalAlignment.CENTER);
        dataCellStyle.setWrapText(false);

        CreationHelper createHelper = workbook.getCreationHelper();
        CellStyle dateCellStyle = workbook.createCellStyle();
        dateCellStyle.cloneStyleFrom(dataCellStyle);
        dateCellStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy-MM-dd HH:mm:ss"));

        for (int i = 0; i < data.size(); i++) {
            Row dataRow = sheet.createRow(i + 1);
            var entity = data.get(i);
            // Column 0 holds the row's 1-based position in the export, so the first data row gets
            // 1.
            dataRow.createCell(0).setCellValue(i + 1);
            dataRow.createCell(1).setCellValue(entity.getUnitType());
            dataRow.createCell(2).setCellValue(entity.getVendor());
            dataRow.createCell(3).setCellValue(entity.getAgreement());
            dataRow.createCell(4).setCellValue(entity.getInstallationSite());
            dataRow.createCell(5).setCellValue(entity.getIp());
            dataRow.createCell(6).setCellValue(entity.getIpPassword());
            dataRow.createCell(7).setCellValue(entity.getCameraCoding());
            dataRow.createCell(8).setCellValue(entity.getOnline());
            dataRow.createCell(9).setCellValue(entity.getStatu());
            dataRow.createCell(10).setCellValue(entity.getRemark());
            dataRow.createCell(11).setCellValue(entity.getCreater());
            Cell createTimeCell = dataRow.createCell(12);
            // Removes the last two characters of the time's string form and stores the result as
            // text; for example, a form ending in ".0" after the seconds is cut back to whole
            // seconds.
            createTimeCell.setCellValue(entity.getCreateTime().toString().substring(0, entity.getCreateTime().toString().length() - 2));
            createTimeCell.setCellStyle(dateCellStyle);
            dataRow.createCell(13).setCellValue(entity.getLastUpdater());
            Cell lastUpdateTimeCell = dataRow.createCell(14);
            // A missing update time is written through the null Date overload, which leaves the
            // cell blank.
            if (entity.getLastUpdateTime() == null){
                lastUpdateTimeCell.setCellValue((Date) null);
            }else{
                String tmpDate = entity.getLastUpdateTime().toString();
                lastUpdateTimeCell.setCellValue(tmpDate.substring(0, tmpDate.length() - 2));
            }
            lastUpdateTimeCell.setCellStyle(dateCellStyle);
            // This runs after the time cells got dateCellStyle, so all fifteen cells in the row
            // end up with the centred data style.
            for (int j = 0; j < columnNames.length; j++) {
                dataRow.getCell(j).setCellStyle(dataCellStyle);
            }
        }

        // 设置列宽自适应
        for (int i = 0; i < columnNames.length; i++) {
            // Auto-sizing runs after every row is written, so the widths fit the widest content
            // rather than just the header.
            sheet.autoSizeColumn(i);
        }

        // The timestamp keeps repeated exports from sharing a name, and URL-encoding lets the
        // non-ASCII file name pass through the header.
        String filename = "监控信息_导出_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))    + ".xlsx";
        String encodedFilename = URLEncoder.encode(filename, "UTF-8");
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + encodedFilename + "\"");
        // The workbook is written before it is closed; the response stream itself is left for the
        // container to close.
        workbook.write(response.getOutputStream());
        workbook.close();
    }

    /**
     * Turns text in the form Date.toString prints into yyyy-MM-dd HH:mm:ss, and returns null for a
     * null input or a parse failure. New formatter instances are built on every call because
     * SimpleDateFormat is not thread-safe.
     */
    public String getDateOfString(String val){
        SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat2 = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyy", Locale.US);
        if (val != null){
            try {
                return dateFormat1.format(dateFormat2.parse(val));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Parses the first sheet into Camera objects, tallies rows with a missing site or IP and
     * duplicate IPs by row number, inserts the accepted rows, and returns the counts together with
     * the elapsed time.
     */
    @PostMapping("/importByExcel")
    public ResponseResult importExcel(@RequestParam("file") MultipartFile file) {
        try {
            // 记录程序执行开始时间
            long startTime = System.currentTimeMillis();
            String fileName = file.getOriginalFilename();
            // The extension test ignores case. A null file name skips the check and is then read
            // as .xls, because isExcel2003 stays true.
            if (fileName != null && (!fileName.matches("^.+\\.(?i)(xls)$")) && (!fileName.matches("^.+\\.(?i)(xlsx)$"))) {
                return ResponseResult.failed("上传文件格式不正确");
            }
            boolean isExcel2003 = true;
            if (fileName != null && fileName.matches("^.+\\.(?i)(xlsx)$")) {
                isExcel2003 = false;
            }
            InputStream is = file.getInputStream();
            Workbook workbook = null;
            if (isExcel2003) {
                //创建2003版本的wookbook 操作.xls结尾的excel
                workbook = new HSSFWorkbook(is);
            } else {
                //创建2007 版本的wookbook 操作.xlsx结尾的excel
                workbook = new XSSFWorkbook(is);
            }
            // All keys are seeded with zero or an empty string, so the response always carries
            // every counter even when nothing is flagged.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("importTotal", 0);
            returnData.put("repetitionTotal", 0);
            returnData.put("repetitionLineNumber", "");
            returnData.put("installationSiteIsNullTotal", 0);
            returnData.put("installationSiteIsNullLineNumber", "");
            returnData.put("ipIsNullTotal", 0);
            returnData.put("ipIsNullLineNumber", "");
            StringBuilder repetitionLineNumber = new StringBuilder();//安装位置或IP重复行号
            StringBuilder installationSiteIsNullLineNumber = new StringBuilder();//安装位置为空
            StringBuilder ipIsNullLineNumber = new StringBuilder();//IP为空

            Sheet sheet = workbook.getSheetAt(0);
            Iterator<Row> rows = sheet.iterator();
            List<Camera> objects = new ArrayList<>();
            Set<String> fileIps = new HashSet<>();//本文件已读到的IP
            DataFormatter formatter = new DataFormatter();
            // line holds the 0-based sheet row index; the iterator skips undefined rows, so
            // getRowNum keeps the reported numbers right where a counter would drift.
            int line = -1;
            while (rows.hasNext()) {
                Row row = rows.next();
                line = row.getRowNum();
                // Only physical row 0 is treated as the header, so data must start on the second
                // row.
                if (line == 0) {//标题行
                    continue;
                }
                // Only an undefined cell counts as missing; a cell holding a blank string passes.
                // A row lacking both cells is counted in both tallies but skipped once.
                if (row.getCell(4) == null) {//安装位置为空
                    returnData.put("installationSiteIsNullTotal", (int) returnData.get("installationSiteIsNullTotal") + 1);
                    installationSiteIsNullLineNumber.append(line).append(",");
                }
                if (row.getCell(5) == null) {//IP为空
                    returnData.put("ipIsNullTotal", (int) returnData.get("ipIsNullTotal") + 1);
                    ipIsNullLineNumber.append(line).append(",");
                }
                if (row.getCell(4) == null || row.getCell(5) == null) {//已记录的空行跳过
                    continue;
                }

                for (Cell cell : row) {//数字单元格按显示的文本读取，getStringCellValue 读数字单元格会抛异常
                    // setCellValue with a String changes the cell to a string cell, so a numeric
                    // 123 becomes the text 123 and the later getStringCellValue calls succeed.
                    if (cell.getCellType() == CellType.NUMERIC) cell.setCellValue(formatter.formatCellValue(cell));
                }
                // The site is stored but not checked for duplicates here; the probe below matches
                // on IP only.
                String position = row.getCell(4).getStringCellValue().trim();//安装位置
                String ip = row.getCell(5).getStringCellValue().trim();//IP
                Camera camera = new Camera();
                camera.setIp(ip);
                // Only the IP is set on the probe; an IP is a repeat when a row already in the
                // table or an earlier row of the same file has it.
                List<Camera> cameras = cameraMapper.queryByIpOrinstallationSite(camera);
                // Because of short-circuiting, an IP already in the table is never added to
                // fileIps, so a later row with that IP is rejected by the table query again.
                if (cameras.size() > 0 || !fileIps.add(ip)) {//重复了
                    returnData.put("repetitionTotal", (int) returnData.get("repetitionTotal") + 1);
                    repetitionLineNumber.append(line).append(",");
                    continue;
                }
                // Optional columns follow the export layout; an undefined cell becomes null on the
                // Camera.
                Camera object = new Camera();
                if (row.getCell(1) == null) {
                    object.setUnitType(null);
                } else {
                    object.setUnitType(row.getCell(1).getStringCellValue().trim());
                }
                if (row.getCell(2) == null) {
                    object.setVendor(null);
                } else {
                    object.setVendor(row.getCell(2).getStringCellValue().trim());
                }
                if (row.getCell(3) == null) {
                    object.setAgreement(null);
                } else {
                    object.setAgreement(row.getCell(3).getStringCellValue().trim());
                }
                object.setInstallationSite(position);
                object.setIp(ip);
                if (row.getCell(6) == null) {
                    object.setIpPassword(null);
                } else {
                    object.setIpPassword(row.getCell(6).getStringCellValue().trim());
                }

                if (row.getCell(7) == null) {
                    object.setCameraCoding(null);
                } else {
                    object.setCameraCoding(row.getCell(7).getStringCellValue().trim());
                }
                if (row.getCell(8) == null) {
                    object.setOnline(null);
                } else {
                    object.setOnline(row.getCell(8).getStringCellValue().trim());
                }
                if (row.getCell(9) == null) {
                    object.setStatu(null);
                } else {
                    object.setStatu(row.getCell(9).getStringCellValue().trim());
                }
                if (row.getCell(10) == null) {
                    object.setRemark(null);
                } else {
                    object.setRemark(row.getCell(10).getStringCellValue().trim());
                }
                if (row.getCell(11) == null) {
                    object.setCreater(null);
                } else {
                    object.setCreater(row.getCell(11).getStringCellValue().trim());
                }
                // Column 12, the export's creation time, is not read back.
                if (row.getCell(13) == null) {
                    object.setLastUpdater(null);
                } else {
                    object.setLastUpdater(row.getCell(13).getStringCellValue());
                }
                // Rows are only collected here; nothing is inserted until the whole sheet is read,
                // so an exception while reading inserts no rows.
                objects.add(object);
            }
            workbook.close();
            is.close();

            // Each list is built as "n," per row, so the last comma is removed, turning "3,7,"
            // into "3,7"; the map stores the StringBuilder itself.
            if (repetitionLineNumber.length() > 0) {//安装位置或IP重复行号
                returnData.put("repetitionLineNumber", repetitionLineNumber.deleteCharAt(repetitionLineNumber.length() - 1));
            }
            if (installationSiteIsNullLineNumber.length() > 0) {//安装位置为空
                returnData.put("installationSiteIsNullLineNumber", installationSiteIsNullLineNumber.deleteCharAt(installationSiteIsNullLineNumber.length() - 1));
            }
            if (ipIsNullLineNumber.length() > 0) {//IP为空
                returnData.put("ipIsNullLineNumber", ipIsNullLineNumber.deleteCharAt(ipIsNullLineNumber.length() - 1));
            }

            //保存数据表
            for (Camera object : objects) {
                // importTotal adds the mapper's return value for each row rather than counting
                // calls, so a row the mapper reports as not inserted adds nothing.
                int i = cameraMapper.importExcelToTable(object);
                returnData.put("importTotal", (int) returnData.get("importTotal") + i);
            }
            // 记录程序执行结束时间
            long endTime = System.currentTimeMillis();
            // 计算执行时间
            long executionTime = endTime - startTime;

            // 返回结果
            long milliseconds = executionTime % 1000;
            // Example: 3,723,456 ms gives hours 1, minutes 2, seconds 3 and milliseconds 456,
            // reported as 1:2:3:456 without zero padding.
            long seconds = (executionTime / 1000) % 60;
            long minutes = (executionTime / (1000 * 60)) % 60;
            long hours = (executionTime / (1000 * 60 * 60)) % 24;
            returnData.put("executionTime", hours + ":" + minutes + ":" + seconds + ":" + milliseconds);
            return ResponseResult.success("导入成功！", returnData);
        } catch (IOException e) {
            return ResponseResult.failed("错误的文件：" + e.getMessage());
        }
    }

    /**
     * Copies the import template from the classpath to the response in 1024-byte chunks, with
     * headers set before the first write.
     */
    @GetMapping("/downloadTemp")
    public void reactionDownload(HttpServletResponse response) throws Exception {
        //类路径下的模板文件
        String path = "static/监控信息导入格式要求.xls";
        //声明输入流
        InputStream inputStream = null;
        //设置返回的类型  这些都是xls文件对应的类型
        response.setContentType("application/vnd.ms-excel; charset=utf-8");
        //设置导出下载的文件名
        response.setHeader("Content-Disposition", "attachment; filename=" + URLEncoder.encode("监控信息导入格式要求.xls", "UTF-8"));
        //用classPathResource读取类路径下的文件
        ClassPathResource resource = new ClassPathResource(path);
        //获取输入流
        inputStream = resource.getInputStream();
        //声明一个数组
        byte[] buffer = new byte[1024];
        //声明长度
        int len = 0;
        //循环获取文件
        while ((len = inputStream.read(buffer)) != -1) {
            //写出文件
            response.getOutputStream().write(buffer, 0, len);
        }
        // Only the template's input stream is closed here; the response stream is left open.
        inputStream.close();
    }
}
