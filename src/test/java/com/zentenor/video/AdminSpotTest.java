/*
 * Drives the admin and spot endpoints through MockMvc and checks both the JSON answer and the rows
 * it leaves behind. Test rows use a t_ prefix so that filters can isolate them. Results are read
 * from data on success and from msg on failure, matching ResponseResult. Ids are read straight
 * from the tables because the add endpoints answer only with a message.
 */
package com.zentenor.video;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AdminSpotTest extends ApiTest {

    /**
     * Every admin added here gets password pw1, and the login checks below rely on that value.
     */
    private JSONObject addAdmin(String username, String phone, String name, String adminType) throws Exception {
        return post("/videoAdmin/add", "{'username':'" + username + "','password':'pw1','name':'" + name
                + "','phone':'" + phone + "','adminType':'" + adminType + "'}");
    }

    private JSONObject login(String username, String password) throws Exception {
        return post("/videoAdmin/login", "{'username':'" + username + "','password':'" + password + "'}");
    }

    /**
     * queryForObject throws if no row, or more than one row, has this username.
     */
    private String adminId(String username) {
        return jdbc.queryForObject("SELECT id FROM video_admin WHERE username = ?", String.class, username);
    }

    @Test
    void addedUserLogsInAndWrongPasswordIsRefused() throws Exception {
        // A new user can log in at once. A wrong password and an unknown user get the same
        // message, and a body without a password gets the empty-field message instead.
        assertEquals("添加用户成功！", addAdmin("t_alice", "t_139001", "甲", "1").getString("data"));
        assertNotNull(login("t_alice", "pw1").getJSONObject("data").getString("token"));
        assertEquals("【用户名】或【密码】错误！", login("t_alice", "pw2").getString("msg"));
        assertEquals("【用户名】或【密码】错误！", login("t_nobody", "pw1").getString("msg"));
        assertEquals("【用户名】或【密码】为空！", post("/videoAdmin/login", "{'username':'t_alice'}").getString("msg"));
    }

    @Test
    void addRefusesMissingFieldsAndTakenUsernameOrPhone() throws Exception {
        // Each of the next two adds shares exactly one of username or phone with t_alice, and both
        // are refused, so one match is enough for a clash.
        addAdmin("t_alice", "t_139001", "甲", "1");
        assertEquals("【用户名】或【手机】已被注册！", addAdmin("t_alice", "t_139002", "乙", "1").getString("msg"));
        assertEquals("【用户名】或【手机】已被注册！", addAdmin("t_bob", "t_139001", "乙", "1").getString("msg"));
        // One message covers username, password, phone and user type, so leaving any of them out
        // gets the same answer.
        assertEquals("【用户名】、【密码】、【手机】和【用户类型】为空！", post("/videoAdmin/add", "{'username':'t_bob'}").getString("msg"));
    }

    @Test
    void listPagesAndFilters() throws Exception {
        // Both names contain t_测试, so the substring filter keeps both users. With pageSize 1,
        // total stays 2 while the page holds one entry.
        addAdmin("t_alice", "t_139001", "t_测试甲", "1");
        addAdmin("t_bob", "t_139002", "t_测试乙", "2");
        JSONObject page = get("/videoAdmin/list", "name", "t_测试", "pageSize", "1").getJSONObject("data");
        assertEquals(2, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("list").size());
        // adminType matches exactly, so adding 2 narrows the two users down to t_bob.
        page = get("/videoAdmin/list", "name", "t_测试", "adminType", "2").getJSONObject("data");
        assertEquals("t_bob", page.getJSONArray("list").getJSONObject(0).getString("username"));
        assertEquals(1, page.getIntValue("total"));
        // Both phones contain t_1390. A start time far in the future excludes the new rows, while
        // an end time far in the future keeps both, which shows the bounds apply to creation time.
        assertEquals(0, get("/videoAdmin/list", "phone", "t_1390", "startTime", "2999-01-01 00:00:00").getJSONObject("data").getIntValue("total"));
        assertEquals(2, get("/videoAdmin/list", "phone", "t_1390", "endTime", "2999-01-01 00:00:00").getJSONObject("data").getIntValue("total"));
        // A page size of zero is refused before any query.
        assertEquals("每页显示记录数必须大于0！", get("/videoAdmin/list", "pageSize", "0").getString("msg"));
    }

    @Test
    void updateChangesUserButNotAnUnchangedOne() throws Exception {
        addAdmin("t_alice", "t_139001", "甲", "1");
        String id = adminId("t_alice");
        // same repeats every stored value but sends a different password. Because the no-change
        // query ignores the password, the first post below is refused as unchanged.
        String same = "{'id':'" + id + "','username':'t_alice','password':'pw9','name':'甲','phone':'t_139001','adminType':'1'}";
        assertEquals("用户未修改任何内容！", post("/videoAdmin/update", same).getString("msg"));
        // Changing only the name lets the update through, and it stores pw9 as well, as the next
        // login shows.
        assertEquals("修改用户成功！", post("/videoAdmin/update", same.replace("'甲'", "'乙'")).getString("data"));
        assertEquals("乙", jdbc.queryForObject("SELECT name FROM video_admin WHERE id = ?", String.class, id));
        assertNotNull(login("t_alice", "pw9").getJSONObject("data"));
        // With id 0 no row is updated, so the answer is the failure message.
        assertEquals("修改用户失败！", post("/videoAdmin/update", same.replace(id, "0")).getString("msg"));
        // With an id and nothing else, the update is refused by the same empty-field check that
        // add uses.
        assertEquals("【用户名】、【密码】、【手机】和【用户类型】为空！", post("/videoAdmin/update", "{'id':'" + id + "'}").getString("msg"));
    }

    @Test
    void updatedPasswordIsTheOneLoginTakes() throws Exception {
        addAdmin("t_alice", "t_139001", "甲", "1");
        // Only id and password are sent, and the new password replaces the old one at login.
        assertEquals("修改密码成功！", post("/videoAdmin/updatePassword", "{'id':'" + adminId("t_alice") + "','password':'new'}").getString("data"));
        assertEquals("【用户名】或【密码】错误！", login("t_alice", "pw1").getString("msg"));
        assertNotNull(login("t_alice", "new").getJSONObject("data").getString("token"));
        // Both id and password are required here.
        assertEquals("【id】或【密码】为空！", post("/videoAdmin/updatePassword", "{'password':'new'}").getString("msg"));
        // An id that matches no row reports failure rather than success.
        assertEquals("修改密码失败！", post("/videoAdmin/updatePassword", "{'id':'0','password':'new'}").getString("msg"));
    }

    @Test
    void deleteRemovesUserAndReportsUnknownId() throws Exception {
        addAdmin("t_alice", "t_139001", "甲", "1");
        // After the delete, login answers exactly as it does for an unknown user.
        assertEquals("删除用户成功！", get("/videoAdmin/delete", "id", adminId("t_alice")).getString("data"));
        assertEquals("【用户名】或【密码】错误！", login("t_alice", "pw1").getString("msg"));
        // The delete answers with a failure message when no row has the id.
        assertEquals("可能没有对应的id，删除用户失败！", get("/videoAdmin/delete", "id", "0").getString("msg"));
    }

    @Test
    void spotAddRefusesMissingFieldsAndRepeatedNameOrNvrIp() throws Exception {
        // The first add succeeds, and each of the next two repeats only the name or only the NVR
        // ip.
        assertEquals("添加【楼栋】成功！", post("/videoSpot/add", "{'spotName':'t_一号楼','nvrIp':'127.0.0.21','ipPassword':'admin:pw'}").getString("data"));
        assertEquals("【景点名称】或【nvr的ip】已存在！", post("/videoSpot/add", "{'spotName':'t_一号楼','nvrIp':'127.0.0.22','ipPassword':'admin:pw'}").getString("msg"));
        assertEquals("【景点名称】或【nvr的ip】已存在！", post("/videoSpot/add", "{'spotName':'t_二号楼','nvrIp':'127.0.0.21','ipPassword':'admin:pw'}").getString("msg"));
        assertEquals("【景点名称】、【nvr的ip】或【nvr的账号密码】为空！", post("/videoSpot/add", "{'spotName':'t_二号楼'}").getString("msg"));
    }

    @Test
    void spotListPagesAndFilters() throws Exception {
        // Both spots are added with password admin:pw by the ApiTest helper.
        addSpot("t_一号楼", "127.0.0.21");
        addSpot("t_二号楼", "127.0.0.22");
        // spotName matches as a substring, so t_ keeps both spots.
        JSONObject page = get("/videoSpot/list", "spotName", "t_", "pageSize", "1").getJSONObject("data");
        assertEquals(2, page.getIntValue("total"));
        assertEquals(1, page.getJSONArray("list").size());
        // nvrIp also matches as a substring, so .22 picks out the second building.
        page = get("/videoSpot/list", "spotName", "t_", "nvrIp", ".22").getJSONObject("data");
        assertEquals("t_二号楼", page.getJSONArray("list").getJSONObject(0).getString("spotName"));
        // A start time far in the future excludes the spots that were just made.
        assertEquals(0, get("/videoSpot/list", "spotName", "t_", "startTime", "2999-01-01 00:00:00").getJSONObject("data").getIntValue("total"));
        assertEquals("每页显示记录数必须大于0！", get("/videoSpot/list", "pageSize", "0").getString("msg"));
    }

    @Test
    void spotUpdateAndDelete() throws Exception {
        addSpot("t_一号楼", "127.0.0.21");
        String id = jdbc.queryForObject("SELECT id FROM video_spot WHERE spotName = 't_一号楼'", String.class);
        // The id goes in unquoted because Spot.id is an Integer. same equals the stored row
        // exactly, so the next post is refused as unchanged.
        String same = "{'id':" + id + ",'spotName':'t_一号楼','nvrIp':'127.0.0.21','ipPassword':'admin:pw'}";
        assertEquals("未修改任何内容！请修改后再提交！", post("/videoSpot/update", same).getString("msg"));
        // Swapping .21 for .23 changes only the NVR ip, and the row then holds 127.0.0.23.
        assertEquals("修改【楼栋】成功！", post("/videoSpot/update", same.replace(".21", ".23")).getString("data"));
        assertEquals("127.0.0.23", jdbc.queryForObject("SELECT nvrIp FROM video_spot WHERE id = ?", String.class, id));
        assertEquals("修改【楼栋】失败！", post("/videoSpot/update", same.replace(id, "0")).getString("msg"));
        assertEquals("删除【楼栋】成功！", get("/videoSpot/delete", "id", id).getString("data"));
        // The row is already gone, so the second delete of the same id reports failure.
        assertEquals("可能没有对应的id，删除【楼栋】失败！", get("/videoSpot/delete", "id", id).getString("msg"));
    }
}
