/*
 * Reads and updates rows of video_config through MyBatis annotation SQL, using a Config object
 * both as the filter and as the carrier of the new value.
 */
package com.zentenor.video.mapper;

import com.zentenor.video.entity.Config;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface ConfigMapper {

    /**
     * Writes cfgValue to the rows whose cfgClass and cfgName equal the given ones; the SET list
     * holds only cfgValue. With both keys null, <where> emits nothing and every row gets the new
     * value. Returns the number of rows changed.
     */
    @Update({
            "<script>",
            "UPDATE video_config",
            "SET",
            "<trim suffixOverrides=','>",
            "<if test='cfgValue != null'>cfgValue = #{cfgValue},</if>",
            "</trim>",
            "<where>",
            "<if test='cfgClass != null'>AND cfgClass = #{cfgClass}</if>",
            "<if test='cfgName != null'>AND cfgName = #{cfgName}</if>",
            "</where>",
            "</script>"
    })
    int updateConfig(Config config);

    /**
     * Searches configuration rows. Class, name and description match as substrings, value and
     * allowUpdate match exactly, and the time bounds include their end points. Results are sorted
     * by cfgClass and then cfgName. pageNum and pageSize play no part here.
     */
    @Select({
            "<script>",
            "   SELECT * FROM video_config",
            "   <where>",
            "       <if test='cfgClass != null'>AND cfgClass like CONCAT('%', #{cfgClass}, '%')</if>",
            "       <if test='cfgName != null'>AND cfgName like CONCAT('%', #{cfgName}, '%')</if>",
            "   <if test='cfgValue != null'>AND cfgValue = #{cfgValue}</if>",
            "   <if test='cfgDescription != null'>AND cfgDescription like CONCAT('%', #{cfgDescription}, '%')</if>",
            "   <if test='allowUpdate != null'>AND allowUpdate = #{allowUpdate}</if>",
            "   <if test='startCreateTime != null'>AND createdTime &gt;= #{startCreateTime}</if>",
            "   <if test='endCreateTime != null'>AND createdTime &lt;= #{endCreateTime}</if>",
            "   <if test='startLastUpdateTime != null'>AND updatedTime &gt;= #{startLastUpdateTime}</if>",
            "   <if test='endLastUpdateTime != null'>AND updatedTime &lt;= #{endLastUpdateTime}</if>",
            "   </where>",
            "       ORDER BY cfgClass, cfgName",
            "</script>"
    })
    List<Config> listConfig(Config config);

}
