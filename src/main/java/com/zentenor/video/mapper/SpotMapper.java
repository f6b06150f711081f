/*
 * MyBatis mapper for video_spot. Unlike the admin mapper, insert and update write all three stored
 * columns unconditionally, so a null field is written as NULL. List, clash and no-change queries
 * follow the admin pattern, and every write returns its row count.
 */
package com.zentenor.video.mapper;

import com.zentenor.video.entity.Spot;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface SpotMapper {

    /**
     * Text fields match as substrings; the time bounds include both ends and apply to the creation
     * time.
     */
    @Select({
            "<script>",
            "SELECT id, spotName, nvrIp, ipPassword ",
            "FROM video_spot ",
            "<where>",
            "<if test='spotName != null'>AND spotName like CONCAT('%', #{spotName}, '%')</if>",
            "<if test='nvrIp != null'>AND nvrIp like CONCAT('%', #{nvrIp}, '%')</if>",
            "<if test='ipPassword != null'>AND ipPassword like CONCAT('%', #{ipPassword}, '%')</if>",
            "<if test='startTime != null'>AND createTime &gt;= #{startTime}</if>",
            "<if test='endTime != null'>AND createTime &lt;= #{endTime}</if>",
            "</where>",
            "</script>"
    })
    List<Spot> list(Spot spot);

    /**
     * A row with the same name or the same NVR ip is a clash. The tests show each of the two
     * refused on its own.
     */
    @Select("SELECT id FROM video_spot WHERE spotName = #{spotName} OR nvrIp = #{nvrIp}")
    List<Spot> queryBySpotNameOrNvrIp(Spot spot);

    /**
     * Returns the row with this id when it already holds the name, nvr ip and password sent.
     */
    @Select("SELECT id FROM video_spot WHERE id = #{id} AND spotName = #{spotName} AND nvrIp = #{nvrIp} AND ipPassword = #{ipPassword}")
    List<Spot> queryBySpotnameOrNvrIpOrOthers(Spot spot);

    /**
     * Returns 1 for the inserted row, and the database sets its id.
     */
    @Insert("INSERT INTO video_spot (spotName, nvrIp, ipPassword) VALUES (#{spotName}, #{nvrIp}, #{ipPassword})")
    int add(Spot spot);

    /**
     * Returns 0 when no row has the id, which the tests see as a failed update.
     */
    @Update("UPDATE video_spot SET spotName = #{spotName}, nvrIp = #{nvrIp}, ipPassword = #{ipPassword} WHERE id = #{id}")
    int update(Spot spot);

    /**
     * Returns the number of rows removed, so deleting the same id a second time gives 0.
     */
    @Delete("DELETE FROM video_spot WHERE id = #{id}")
    int delete(String id);
}
