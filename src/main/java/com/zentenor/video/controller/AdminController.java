/*
 * Serves HTTP endpoints under /videoAdmin for logging in and for listing, adding, editing and
 * deleting system users. Each handler checks its required fields, calls the admin mapper and wraps
 * the outcome in a ResponseResult; exceptions thrown inside the try blocks come back as failed
 * results with their message. Passwords are stored and compared only in the hashed form produced
 * by the private encryption helper, which login, add, update and updatePassword share. A
 * successful login returns a token from the JWT utility, and listing relies on PageHelper to page
 * the next mapper query.
 */
package com.zentenor.video.controller;

import com.zentenor.video.core.ResponseResult;
import com.zentenor.video.entity.Admin;
import com.zentenor.video.mapper.AdminMapper;
import com.zentenor.video.util.JwtUtil;
import com.zentenor.video.util.PasswordEncryptionUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/videoAdmin")
public class AdminController {
    @Autowired
    private JwtUtil jwtUtil;
    @Autowired
    private AdminMapper adminMapper;

    //用户登录
    @PostMapping("/login")
    public ResponseResult login(@RequestBody Admin admin) {
        try {
            String username = admin.getUsername();
            String password = admin.getPassword();

            if (username == null || password == null) {
                return ResponseResult.failed("【用户名】或【密码】为空！");
            }

            Admin u = new Admin();
            u.setUsername(username);
            // The lookup is by username alone; the password is compared in Java against the stored
            // hash of the first returned row.
            List<Admin> login = adminMapper.login(u);
            if (login.size() > 0) {
                // The submitted password goes through the same hashing used when the user was
                // added, so equal inputs produce equal strings.
                String s = encryption(password);
                if (s.equals(login.get(0).getPassword())) {
                    String token = jwtUtil.generateToken(username);

                    Map<String, String> strMap = new HashMap<>();
                    strMap.put("token", token);
                    return ResponseResult.success(strMap);
                } else {
                    return ResponseResult.failed("【用户名】或【密码】错误！");
                }
            } else {
                // An unknown user gets the same message as a wrong password, so the reply does not
                // show which of the two failed.
                return ResponseResult.failed("【用户名】或【密码】错误！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("登录失败：" + e.getMessage());
        }
    }

    //查询系统用户列表
    @GetMapping("/list")
    public ResponseResult list(@RequestParam(value = "pageNum", defaultValue = "1") int pageNum,
                               @RequestParam(value = "pageSize", defaultValue = "10") int pageSize,
                               @RequestParam(value = "name", required = false) String name,
                               @RequestParam(value = "phone", required = false) String phone,
                               @RequestParam(value = "adminType", required = false) String adminType,
                               @RequestParam(value = "startTime", required = false) Timestamp startTime,
                               @RequestParam(value = "endTime", required = false) Timestamp endTime) {
        // pageNum is not checked; only a page size below one is rejected.
        if (pageSize < 1) {
            return ResponseResult.failed("每页显示记录数必须大于0！");
        }

        Admin admin = new Admin();
        admin.setPageNum(pageNum);
        admin.setPageSize(pageSize);
        // Skips only the literal text null; an absent parameter arrives as a Java null and is set
        // as it is, so in both cases the filter holds no value.
        if (!"null".equals(name)) {
            admin.setName(name);
        }
        if (!"null".equals(phone)) {
            admin.setPhone(phone);
        }
        if (adminType != null) {
            admin.setAdminType(adminType);
        }
        if (startTime != null) {
            admin.setStartTime(startTime);
        }
        if (endTime != null) {
            admin.setEndTime(endTime);
        }

        try {
            // startPage must come directly before the mapper call, because PageHelper pages the
            // next query run on this thread; a query placed between them would be paged instead.
            PageHelper.startPage(admin.getPageNum(), admin.getPageSize());

            List<Admin> admins = adminMapper.list(admin);

            // 将查询结果封装到PageInfo对象中
            PageInfo<Admin> adminPageInfo = new PageInfo<>(admins);
            return ResponseResult.success(adminPageInfo);
        } catch (Exception e) {
            return ResponseResult.failed("列表失败：" + e.getMessage());
        }
    }

    //添加用户
    @PostMapping("/add")
    public ResponseResult add(@RequestBody Admin admin) {
        try {
            // checkColumn returns true when a required field is missing, so true means the request
            // is rejected.
            if (checkColumn(admin)) {
                return ResponseResult.failed("【用户名】、【密码】、【手机】和【用户类型】为空！");
            }

            //查询是否已存在用户
            List<Admin> admins = adminMapper.queryByUsernameOrPhone(admin);
            // Any row returned by the username-or-phone lookup blocks the insert.
            if (admins.size() > 0) {
                return ResponseResult.failed("【用户名】或【手机】已被注册！");
            }

            // The plain password is replaced by its hash before the insert, so the stored value
            // matches what login computes.
            admin.setPassword(encryption(admin.getPassword()));
            int i = adminMapper.add(admin);
            // Exactly one affected row counts as success; any other count is reported as failure.
            if (i == 1) {
                return ResponseResult.success("添加用户成功！");
            } else {
                return ResponseResult.failed("添加用户失败！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("添加用户失败：" + e.getMessage());
        }
    }

    /**
     * Returns true when username, password, phone or type is null; empty strings pass this check.
     */
    private Boolean checkColumn(Admin admin) {
        String username = admin.getUsername();
        String password = admin.getPassword();
        String phone = admin.getPhone();
        String adminType = admin.getAdminType();

        return username == null || password == null || phone == null || adminType == null;
    }

    //修改用户
    @PostMapping("/update")
    public ResponseResult update(@RequestBody Admin admin) {
        try {
            if (checkColumn(admin)) {
                return ResponseResult.failed("【用户名】、【密码】、【手机】和【用户类型】为空！");
            }

            //查询是否修改过用户
            List<Admin> admins = adminMapper.queryByUsernameOrPhoneOrOthers(admin);
            // Any row returned by this lookup is taken to mean the record is unchanged, and the
            // update is refused.
            if (admins.size() > 0) {
                return ResponseResult.failed("用户未修改任何内容！");
            }

            // The password is hashed again on every update, so callers must send the plain
            // password and not the stored hash.
            admin.setPassword(encryption(admin.getPassword()));
            int i = adminMapper.update(admin);
            if (i == 1) {
                return ResponseResult.success("修改用户成功！");
            } else {
                return ResponseResult.failed("修改用户失败！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("修改用户失败：" + e.getMessage());
        }
    }

    //删除用户
    @GetMapping("/delete")
    public ResponseResult delete(@RequestParam("id") String id) {
        try {
            // A required request parameter is already rejected by Spring before the method runs
            // when it is missing, so this check only matters for direct calls.
            if (id == null) {
                return ResponseResult.failed("【id】为空！");
            }

            int i = adminMapper.delete(id);
            if (i == 1) {
                return ResponseResult.success("删除用户成功！");
            } else {
                return ResponseResult.failed("可能没有对应的id，删除用户失败！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("删除用户失败：" + e.getMessage());
        }
    }

    //修改用户密码
    @PostMapping("/updatePassword")
    public ResponseResult updatePassword(@RequestBody Admin admin) {
        try {
            String id = admin.getId();
            String password = admin.getPassword();

            // Only id and password are required; the whole object, with any other fields the body
            // held, goes to the same update used for full edits.
            if (id == null || password == null) {
                return ResponseResult.failed("【id】或【密码】为空！");
            }

            admin.setPassword(encryption(admin.getPassword()));
            int i = adminMapper.update(admin);
            if (i == 1) {
                return ResponseResult.success("修改密码成功！");
            } else {
                return ResponseResult.failed("修改密码失败！");
            }
        } catch (Exception e) {
            return ResponseResult.failed("修改密码失败：" + e.getMessage());
        }
    }

    /**
     * Hashes with SHA-2 first and then MD5 over that result; login, add, update and updatePassword
     * all depend on this exact chain, so changing it leaves every stored password unmatched.
     */
    private String encryption(String password) {
        return PasswordEncryptionUtil.md5Hash(PasswordEncryptionUtil.sha2Hash(password));
    }
}
