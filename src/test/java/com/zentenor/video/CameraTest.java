/*
 * Checks the camera endpoints from request to stored row. Add and update take the creator or last
 * updater from the admin_token header, and the spot is sent by name but stored as that spot's id.
 * A repeated installation site or IP is refused. Query tests build camera, spot and player rows,
 * then check filtering by spot name, regular expression and time bounds, the join that brings in
 * spotName and videoLinks, and the grouping of cameras by spot.
 */
package com.zentenor.video;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CameraTest extends ApiTest {

    /**
     * Sends its filters as request parameters on a POST rather than as a JSON body.
     */
    private JSONObject regexp(String... params) throws Exception {
        return call(MockMvcRequestBuilders.post("/camera/queryCameraByRegexp"), params);
    }

    @Test
    void addCameraStoresSpotIdAndCreatorFromToken() throws Exception {
        String token = token("t_alice");
        addSpot("t_楼", "127.0.0.21");
        // The body names someone as creater, yet the stored creator is the token's user.
        String body = "{'unitType':'DS-2CD','vendor':'海康','agreement':'rtsp','installationSite':'t_大门','spot':'t_楼','channel':'D1',"
                + "'d':'t_dev1','ip':'127.0.0.31','ipPassword':'admin:pw','creater':'someone'}";
        var request = MockMvcRequestBuilders.post("/camera/addCamera").header("admin_token", token)
                .contentType("application/json").content(body.replace('\'', '"'));
        assertEquals("监控摄像头添加成功！", call(request).getString("data"));
        var row = jdbc.queryForMap("SELECT spot, creater FROM video_camera WHERE d = 't_dev1'");
        // The spot column holds the id of t_楼, not its name.
        assertEquals(jdbc.queryForObject("SELECT id FROM video_spot WHERE spotName = 't_楼'", String.class), row.get("spot"));
        assertEquals("t_alice", row.get("creater"));
    }

    @Test
    void addCameraRefusesMissingFieldRepeatsAndUnknownSpot() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.31");
        // This camera shares only its IP with the first one.
        assertEquals("【安装位置】或【IP】或【频道】或【通道】经存在！", addCamera("t_后门", "D2", "t_dev2", "127.0.0.31").getString("msg"));
        // This camera shares only its installation site with the first one.
        assertEquals("【安装位置】或【IP】或【频道】或【通道】经存在！", addCamera("t_大门", "D2", "t_dev2", "127.0.0.32").getString("msg"));
        // Channel, d, ip and ipPassword are all missing, and the answer names only the channel.
        assertEquals("【频道】为空！", post("/camera/addCamera", "{'unitType':'a','vendor':'b','agreement':'c','installationSite':'d','spot':'t_楼'}").getString("msg"));
        String noSpot = "{'unitType':'a','vendor':'b','agreement':'c','installationSite':'t_侧门','spot':'t_无','channel':'D3','d':'t_dev3','ip':'127.0.0.33','ipPassword':'p'}";
        // A spot name that is not in video_spot is refused.
        assertEquals("【楼栋】不存在！请在【景点管理】中添加！", post("/camera/addCamera", noSpot).getString("msg"));
    }

    @Test
    void queryCameraFiltersBySpotNameAndJoinsSpotAndLinks() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.31");
        addSpot("t_另一楼", "127.0.0.22");
        // A line-1 player row for t_dev1 supplies the videoLinks that the list is expected to
        // show.
        jdbc.update("INSERT INTO video_player (ip, d, nowLine, playerkey, videoLinks, playerCount) VALUES ('127.0.0.31', 't_dev1', '1', 'k', 'hls:x', 1)");
        JSONObject page = get("/camera/queryCamera", "pageNum", "1", "pageSize", "10", "spot", "t_楼").getJSONObject("data");
        assertEquals(1, page.getIntValue("total"));
        JSONObject camera = page.getJSONArray("list").getJSONObject(0);
        assertEquals("t_楼", camera.getString("spotName"));
        assertEquals("hls:x", camera.getString("videoLinks"));
        // The camera-less t_另一楼 is the only spot matching t_另一, so the total is 0.
        assertEquals(0, get("/camera/queryCamera", "pageNum", "1", "pageSize", "10", "spot", "t_另一").getJSONObject("data").getIntValue("total"));
        // The spot parameter is required along with the two paging values.
        assertEquals("请输入【页码】、【每页记录数】、【景点名称】！", get("/camera/queryCamera", "pageNum", "1", "pageSize", "10").getString("msg"));
        // An order given without a sort field is refused.
        assertEquals("请指定【排序字段】！", get("/camera/queryCamera", "pageNum", "1", "pageSize", "10", "spot", "t_", "order", "asc").getString("msg"));
    }

    @Test
    void queryCameraByRegexpMatchesSiteAndNeedsAnExpression() throws Exception {
        addCamera("t_东门", "D1", "t_dev1", "127.0.0.31");
        addCamera("t_西门", "D2", "t_dev2", "127.0.0.32");
        // ^t_东 anchors at the start of the installation site, so only t_dev1 matches.
        JSONArray list = regexp("pageNum", "1", "pageSize", "10", "regularExpression", "^t_东").getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.size());
        assertEquals("t_dev1", list.getJSONObject(0).getString("d"));
        // A far-future end time keeps both cameras.
        assertEquals(2, regexp("pageNum", "1", "pageSize", "10", "regularExpression", "^t_", "endCreateTime", "2999-01-01 00:00:00")
                .getJSONObject("data").getIntValue("total"));
        // A far-future lower bound, on creation time here and on last update time next, leaves
        // nothing.
        assertEquals(0, regexp("pageNum", "1", "pageSize", "10", "regularExpression", "^t_", "startCreateTime", "2999-01-01 00:00:00")
                .getJSONObject("data").getIntValue("total"));
        assertEquals(0, regexp("pageNum", "1", "pageSize", "10", "regularExpression", "^t_", "startLastUpdateTime", "2999-01-01 00:00:00")
                .getJSONObject("data").getIntValue("total"));
        assertEquals("【正则表达式】为空！", regexp("pageNum", "1", "pageSize", "10").getString("msg"));
        assertEquals("每页显示记录数必须大于0！", regexp("pageNum", "1", "pageSize", "0", "regularExpression", "^t_").getString("msg"));
        // Without pageNum and pageSize the request fails, and its message starts with 列表失败.
        assertTrue(regexp("regularExpression", "^t_").getString("msg").startsWith("列表失败"));
    }

    @Test
    void relationshipGroupsCamerasBySpot() throws Exception {
        addCamera("t_东门", "D1", "t_dev1", "127.0.0.31");
        addCamera("t_西门", "D2", "t_dev2", "127.0.0.32");
        addSpot("t_空楼", "127.0.0.22");
        // The answer may include spots left by other data, so the two that matter are picked out
        // by name.
        JSONArray groups = get("/camera/queryCameraRelationship").getJSONArray("data");
        JSONObject spot = null, empty = null;
        for (int i = 0; i < groups.size(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if ("t_楼".equals(group.getString("spotName"))) spot = group;
            if ("t_空楼".equals(group.getString("spotName"))) empty = group;
        }
        // Both cameras sit under t_楼, and t_dev2 appears among its items.
        assertEquals(2, spot.getJSONArray("items").size());
        assertTrue(spot.getJSONArray("items").toString().contains("\"d\":\"t_dev2\""));
        // A spot with no camera still yields one item.
        assertEquals(1, empty.getJSONArray("items").size());
    }

    @Test
    void updateCameraSetsLastUpdaterFromToken() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.31");
        String id = cameraId("t_dev1");
        // The id goes in unquoted, as a number.
        String body = "{'id':" + id + ",'unitType':'DS-2CD','vendor':'海康','agreement':'rtsp','installationSite':'t_大门',"
                + "'spot':'t_楼','channel':'D1','d':'t_dev1','ip':'127.0.0.31','ipPassword':'admin:pw'}";
        // remark is appended before the quotes are converted. The token belongs to t_bob, who is
        // not the camera's creator.
        var request = MockMvcRequestBuilders.post("/camera/updateCamera").header("admin_token", token("t_bob")).contentType("application/json")
                .content(body.replace("}", ",'remark':'t_新备注'}").replace('\'', '"'));
        assertEquals("监控摄像头修改成功！", call(request).getString("data"));
        var row = jdbc.queryForMap("SELECT remark, lastUpdater, lastUpdateTime FROM video_camera WHERE id = ?", id);
        assertEquals("t_新备注", row.get("remark"));
        assertEquals("t_bob", row.get("lastUpdater"));
        // The update also stamps a last update time.
        assertNotNull(row.get("lastUpdateTime"));
        addCamera("t_后门", "D2", "t_dev2", "127.0.0.32");
        // Moving to the second camera's IP clashes with another record. This post sends no token.
        assertEquals("【安装位置】或【IP】或【频道】或【通道】与其它记录重复！！", post("/camera/updateCamera", body.replace(".31", ".32")).getString("msg"));
    }

    @Test
    void deleteRemovesCameraAndReportsUnknownId() throws Exception {
        addCamera("t_大门", "D1", "t_dev1", "127.0.0.31");
        String id = cameraId("t_dev1");
        assertEquals("删除监控摄像头成功！", get("/camera/delete", "id", id).getString("data"));
        // The camera is already gone, so the second delete finds no row.
        assertEquals("可能没有对应的id，删除监控摄像头失败！", get("/camera/delete", "id", id).getString("msg"));
        // A delete without an id is refused before any lookup.
        assertEquals("【id】为空！", get("/camera/delete").getString("msg"));
    }
}
