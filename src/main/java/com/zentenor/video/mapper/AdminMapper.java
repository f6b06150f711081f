/*
 * MyBatis mapper for video_admin, with its SQL written in annotations. The script statements test
 * each field of the Admin argument, so null fields drop out of the WHERE, column and SET lists.
 * Login selects by username alone and returns the stored password with the row. Two id-only
 * queries back the checks made before writes: one finds rows that share a username or phone, the
 * other finds a row that already holds the values sent.
 */
package com.zentenor.video.mapper;

import com.zentenor.video.entity.Admin;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * MyBatis builds the implementation of this interface, and Spring injects it wherever it is
 * needed.
 */
@Mapper
public interface AdminMapper {

    /**
     * The password is not in the WHERE, so the caller gets the stored value to compare against. An
     * unknown username gives an empty list, not an exception.
     */
    @Select("SELECT id, username, password, name, phone, adminType FROM video_admin WHERE username = #{username}")
    List<Admin> login(Admin admin);

    /**
     * Name and phone match as substrings, adminType exactly; the time bounds include both ends and
     * apply to the creation time. The password hash is not listed.
     */
    @Select({
            "<script>",
            "SELECT id, username, name, phone, adminType ",
            "FROM video_admin ",
            "<where>",
            "<if test='name != null'>AND name like CONCAT('%', #{name}, '%')</if>",
            "<if test='phone != null'>AND phone like CONCAT('%', #{phone}, '%')</if>",
            "<if test='adminType != null'>AND adminType = #{adminType}</if>",
            "<if test='startTime != null'>AND createTime &gt;= #{startTime}</if>",
            "<if test='endTime != null'>AND createTime &lt;= #{endTime}</if>",
            "</where>",
            "</script>"
    })
    List<Admin> list(Admin admin);

    /**
     * Sharing either value is a clash, so the list may hold two different users. A null phone
     * gives phone = NULL, which matches no row, so then only the username is checked.
     */
    @Select("SELECT id FROM video_admin WHERE username = #{username} OR phone = #{phone}")
    List<Admin> queryByUsernameOrPhone(Admin admin);

    /**
     * Returns the row with this id when it already holds every value sent; the password arrives
     * unhashed, so it is left out of the comparison.
     */
    @Select({
            "<script>",
            "SELECT id ",
            "FROM video_admin ",
            "WHERE id = #{id}",
            "<if test='username != null'>AND username = #{username}</if>",
            "<if test='name != null'>AND name = #{name}</if>",
            "<if test='phone != null'>AND phone = #{phone}</if>",
            "<if test='adminType != null'>AND adminType = #{adminType}</if>",
            "</script>"
    })
    List<Admin> queryByUsernameOrPhoneOrOthers(Admin admin);

    /**
     * Each trim block wraps its list in parentheses and drops the trailing comma. Both blocks test
     * the same fields in the same order, so columns and values stay aligned. The return value is
     * the count of inserted rows.
     */
    @Insert({
            "<script>",
            "INSERT INTO video_admin",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='username != null'>username,</if>",
            "<if test='password != null'>password,</if>",
            "<if test='name != null'>name,</if>",
            "<if test='phone != null'>phone,</if>",
            "<if test='adminType != null'>adminType,</if>",
            "</trim>",
            "VALUES",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='username != null'>#{username},</if>",
            "<if test='password != null'>#{password},</if>",
            "<if test='name != null'>#{name},</if>",
            "<if test='phone != null'>#{phone},</if>",
            "<if test='adminType != null'>#{adminType},</if>",
            "</trim>",
            "</script>"
    })
    int add(Admin admin);

    /**
     * Partial update by id: null fields are left as they are.
     */
    @Update({
            "<script>",
            "UPDATE video_admin",
            "SET",
            "<trim suffixOverrides=','>",
            "<if test='username != null'>username = #{username},</if>",
            "<if test='password != null'>password = #{password},</if>",
            "<if test='name != null'>name = #{name},</if>",
            "<if test='phone != null'>phone = #{phone},</if>",
            "<if test='adminType != null'>adminType = #{adminType},</if>",
            "</trim>",
            "WHERE id = #{id}",
            "</script>"
    })
    int update(Admin admin);

    /**
     * Returns the count of deleted rows, which is 0 for an unknown id. The tests show that case
     * reported as a failed delete.
     */
    @Delete("DELETE FROM video_admin WHERE id = #{id}")
    int delete(String id);
}
