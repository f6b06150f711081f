/*
 * Base class for the API tests. It loads the whole application and sends requests through MockMvc
 * without starting a server. Every answer body is parsed into a fastjson2 JSONObject. The helpers
 * create users, spots and cameras through the same endpoints under test, so their rows stay inside
 * each test's transaction.
 */
package com.zentenor.video;

import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.transaction.annotation.Transactional;


/**
 * The service as it runs, on the MariaDB database of application.yml; each test's rows are rolled back.
 * JSON in the tests is written with single quotes.
 */
@SpringBootTest
@AutoConfigureMockMvc
@Transactional
public abstract class ApiTest {
    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;

    /** Sends the request with name, value, name, value ... as parameters. */
    protected JSONObject call(MockHttpServletRequestBuilder request, String... params) throws Exception {
        // params are read in name and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        // The body is read as UTF-8 so that the Chinese messages compare equal to the test
        // strings.
        return JSONObject.parseObject(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    protected JSONObject post(String url, String json) throws Exception {
        // Every single quote becomes a double quote, so no value in the test JSON can contain an
        // apostrophe.
        return call(MockMvcRequestBuilders.post(url).contentType(MediaType.APPLICATION_JSON).content(json.replace('\'', '"')));
    }

    protected JSONObject get(String url, String... params) throws Exception {
        return call(MockMvcRequestBuilders.get(url), params);
    }

    /**
     * Adds a user whose phone equals its username and whose password is pw, then logs in.
     */
    protected String token(String username) throws Exception {
        post("/videoAdmin/add", "{'username':'" + username + "','password':'pw','phone':'" + username + "','adminType':'1'}");
        // The token gets a VIDEO prefix, the form the admin_token header carries in CameraTest.
        return "VIDEO" + post("/videoAdmin/login", "{'username':'" + username + "','password':'pw'}").getJSONObject("data").getString("token");
    }

    protected void addSpot(String spotName, String nvrIp) throws Exception {
        post("/videoSpot/add", "{'spotName':'" + spotName + "','nvrIp':'" + nvrIp + "','ipPassword':'admin:pw'}");
    }

    /** Adds a camera of spot t_楼 (made first when missing) and returns the answer. */
    protected JSONObject addCamera(String site, String channel, String d, String ip) throws Exception {
        // addCamera refuses an unknown spot, so t_楼 must exist first. The count check stops a
        // second camera from adding t_楼 again and hitting the name clash.
        if (jdbc.queryForObject("SELECT COUNT(*) FROM video_spot WHERE spotName = 't_楼'", Integer.class) == 0) {
            addSpot("t_楼", "127.0.0.21");
        }
        // Each camera gets password admin:pw, and only site, channel, d and ip vary between calls.
        return post("/camera/addCamera", "{'unitType':'DS-2CD','vendor':'海康','agreement':'rtsp','installationSite':'" + site
                + "','spot':'t_楼','channel':'" + channel + "','d':'" + d + "','ip':'" + ip + "','ipPassword':'admin:pw'}");
    }

    protected String cameraId(String d) {
        // Throws unless exactly one camera has this d.
        return jdbc.queryForObject("SELECT id FROM video_camera WHERE d = ?", String.class, d);
    }
}
