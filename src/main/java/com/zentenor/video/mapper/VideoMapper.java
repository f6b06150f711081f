/*
 * MyBatis mapper for video_config and video_player. Player rows are found by a camera's d and
 * line, inserted or updated field by field with null fields left out, and removed by id or by
 * stream name. For a key such as vhost/live/s1, SUBSTRING_INDEX with -1 yields s1, so
 * deleteByKey("s1") removes every row whose key ends in that segment, whatever its vhost or app.
 */
package com.zentenor.video.mapper;

import com.zentenor.video.entity.Config;
import com.zentenor.video.entity.Player;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface VideoMapper {

    /**
     * Returns every row of video_config with all of its columns.
     */
    @Select("SELECT * FROM video_config")
    List<Config> getConfig();

    /**
     * The player row of one stream: the camera's d on one line.
     */
    @Select("SELECT * FROM video_player WHERE d = #{d} AND nowLine = #{nowLine}")
    List<Player> queryPlayer(Player player);

    /**
     * Only non-null fields appear in the column list, so the database supplies any column that is
     * left out, playerCount included. Both trim blocks test the same fields in the same order,
     * which keeps columns and values aligned.
     */
    @Insert({
            "<script>",
            "INSERT INTO video_player",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='ip != null'>ip,</if>",
            "<if test='channel != null'>channel,</if>",
            "<if test='d != null'>d,</if>",
            "<if test='playerkey != null'>playerkey,</if>",
            "<if test='vendor != null'>vendor,</if>",
            "<if test='nowLine != null'>nowLine,</if>",
            "<if test='videoLinks != null'>videoLinks,</if>",
            "<if test='playerCount != null'>playerCount,</if>",
            "</trim>",
            "VALUES",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='ip != null'>#{ip},</if>",
            "<if test='channel != null'>#{channel},</if>",
            "<if test='d != null'>#{d},</if>",
            "<if test='playerkey != null'>#{playerkey},</if>",
            "<if test='vendor != null'>#{vendor},</if>",
            "<if test='nowLine != null'>#{nowLine},</if>",
            "<if test='videoLinks != null'>#{videoLinks},</if>",
            "<if test='playerCount != null'>#{playerCount},</if>",
            "</trim>",
            "</script>"
    })
    int add(Player player);

    /**
     * Partial update by id: null fields are left as they are.
     */
    @Update({
            "<script>",
            "UPDATE video_player",
            "SET",
            "<trim suffixOverrides=','>",
            "<if test='ip != null'>ip = #{ip},</if>",
            "<if test='channel != null'>channel = #{channel},</if>",
            "<if test='d != null'>d = #{d},</if>",
            "<if test='playerkey != null'>playerkey = #{playerkey},</if>",
            "<if test='vendor != null'>vendor = #{vendor},</if>",
            "<if test='nowLine != null'>nowLine = #{nowLine},</if>",
            "<if test='videoLinks != null'>videoLinks = #{videoLinks},</if>",
            "<if test='playerCount != null'>playerCount = #{playerCount},</if>",
            "</trim>",
            "WHERE id = #{id}",
            "</script>"
    })
    int updatePlayer(Player player);

    /**
     * Returns the count of deleted rows, 0 when the id is unknown.
     */
    @Delete("DELETE FROM video_player WHERE id = #{id}")
    int delete(String id);

    /**
     * Deletes the player rows of a stream: those whose key (vhost/app/stream) ends in this stream.
     */
    @Delete("DELETE FROM video_player WHERE SUBSTRING_INDEX(playerkey, '/', -1) = #{stream}")
    int deleteByKey(String stream);
}
