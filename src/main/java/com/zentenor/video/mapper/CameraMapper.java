/*
 * Maps camera records in video_camera to SQL through MyBatis annotations, joining video_spot for
 * spot names and video_player for stream links. The query methods take a Camera as a filter
 * object: each non-null field adds one condition, and a Camera with every filter null returns all
 * rows. The write methods also use only non-null fields, so a null field is skipped rather than
 * written as NULL. The spot lookups read video_spot directly and share no state with the camera
 * queries.
 */
package com.zentenor.video.mapper;

import com.zentenor.video.entity.Camera;
import com.zentenor.video.entity.CameraRelationship;
import com.zentenor.video.entity.Spot;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * Each method's SQL is held in its annotation. Values written as #{...} are bound as JDBC
 * parameters, while ${...} text is pasted into the statement before it runs.
 */
@Mapper
public interface CameraMapper {

    /**
     * Searches cameras together with their spot name and stream links. Text fields match as
     * substrings through LIKE, d, online and statu must match exactly, and both time ranges
     * include their end points. The spot filter is compared with vs.spotName, so it takes a name
     * fragment rather than an id. A camera whose ip matches several video_player rows comes back
     * once per match, and one with no player row has null videoLinks. For example, orderField
     * createTime with order DESC gives ORDER BY createTime DESC, while an orderField containing a
     * space drops the ORDER BY.
     */
    @Select({
            "<script>",
            "SELECT vc.id, vc.unitType, vc.vendor, vc.agreement, vc.installationSite, vs.spotName, vc.spot, vc.channel, vc.d, vc.ip, vc.ipPassword, vc.cameraCoding, vc.online, vc.statu, vc.remark, vc.creater, vc.createTime, vc.lastUpdater, vc.lastUpdateTime, p.videoLinks ",
            "FROM video_camera vc",
            "LEFT JOIN video_spot vs ON vc.spot = vs.id",
            "LEFT JOIN video_player p ON vc.ip = p.ip",
            "<where>",
            "<if test='unitType != null'>AND vc.unitType like CONCAT('%', #{unitType}, '%')</if>",
            "<if test='vendor != null'>AND vc.vendor like CONCAT('%', #{vendor}, '%')</if>",
            "<if test='agreement != null'>AND vc.agreement like CONCAT('%', #{agreement}, '%')</if>",
            "<if test='installationSite != null'>AND vc.installationSite like CONCAT('%', #{installationSite}, '%')</if>",
            "<if test='spot != null'>AND vs.spotName like CONCAT('%', #{spot}, '%')</if>",
            "<if test='channel != null'>AND vc.channel like CONCAT('%', #{channel}, '%')</if>",
            "<if test='d != null'>AND vc.d = #{d}</if>",
            "<if test='ip != null'>AND vc.ip like CONCAT('%', #{ip}, '%')</if>",
            "<if test='ipPassword != null'>AND vc.ipPassword like CONCAT('%', #{ipPassword}, '%')</if>",
            "<if test='cameraCoding != null'>AND vc.cameraCoding like CONCAT('%', #{cameraCoding}, '%')</if>",
            "<if test='online != null'>AND vc.online = #{online}</if>",
            "<if test='statu != null'>AND vc.statu = #{statu}</if>",
            "<if test='remark != null'>AND vc.remark like CONCAT('%', #{remark}, '%')</if>",
            "<if test='creater != null'>AND vc.creater like CONCAT('%', #{creater}, '%')</if>",
            "<if test='startCreateTime != null'>AND vc.createTime &gt;= #{startCreateTime}</if>",
            "<if test='endCreateTime != null'>AND vc.createTime &lt;= #{endCreateTime}</if>",
            "<if test='lastUpdater != null'>AND vc.lastUpdater like CONCAT('%', #{lastUpdater}, '%')</if>",
            "<if test='startLastUpdateTime != null'>AND vc.lastUpdateTime &gt;= #{startLastUpdateTime}</if>",
            "<if test='endLastUpdateTime != null'>AND vc.lastUpdateTime &lt;= #{endLastUpdateTime}</if>",
            "</where>",
            // sort column and direction are inlined, so only plain identifiers and asc/desc are accepted
            "<if test=\"orderField != null and order != null and orderField.matches('[A-Za-z0-9_.]+') and (order.equalsIgnoreCase('asc') or order.equalsIgnoreCase('desc'))\">",
            "ORDER BY ${orderField} ${order}",
            "</if>",
            "</script>"
    })
    List<Camera> list(Camera camera);

    /**
     * Lists every spot paired with the cameras that point at it. A spot with three cameras yields
     * three rows, and a spot with none still yields one row whose installationSite, d and channel
     * are null. Rows are ordered by spotName.
     */
    @Select({
            "<script>",
            " SELECT vs.spotName, vc.installationSite, vc.d, vc.channel ",
            " FROM video_spot vs ",
            " LEFT JOIN video_camera vc ON vs.id = vc.spot",
            " ORDER BY vs.spotName",
            "</script>"
    })
    List<CameraRelationship> list_camera_relationship();

    /**
     * Returns only the ids of cameras that share any of the given values. The <where> tag strips
     * the leading AND or OR of the first present condition. So installationSite A with ip B gives
     * WHERE installationSite = A OR ip = B, and ip alone gives WHERE ip = B. Because every later
     * condition is joined by OR, one matching field is enough. With all four fields null no clause
     * is emitted and every id is returned.
     */
    @Select({
            "<script>",
            "SELECT id ",
            "FROM video_camera ",
            "<where>",
            "<if test='installationSite != null'>AND installationSite = #{installationSite}</if>",
            "<if test='ip != null'>OR ip = #{ip}</if>",
            "<if test='channel != null'>OR channel = #{channel}</if>",
            "<if test='d != null'>OR d = #{d}</if>",
            "</where>",
            "</script>"
    })
    List<Camera> queryByIpOrinstallationSite(Camera camera);

    /**
     * Runs the same filters as list against video_camera alone, so spotName and videoLinks stay
     * unfilled. Here spot matches as a substring of the stored spot column, not of the spot name,
     * and regularExpression adds a REGEXP test on installationSite. The end bounds use a strict
     * less-than, so a row stamped exactly at endCreateTime is left out here but kept by list.
     */
    @Select({
            "<script>",
            "SELECT id, unitType, vendor, agreement, installationSite, spot, channel, d, ip, ipPassword, cameraCoding, online, statu, remark, creater, createTime, lastUpdater, lastUpdateTime ",
            "FROM video_camera vc ",
            "<where>",
            "<if test='unitType != null'>AND unitType like CONCAT('%', #{unitType}, '%')</if>",
            "<if test='vendor != null'>AND vendor like CONCAT('%', #{vendor}, '%')</if>",
            "<if test='agreement != null'>AND agreement like CONCAT('%', #{agreement}, '%')</if>",
            "<if test='installationSite != null'>AND installationSite like CONCAT('%', #{installationSite}, '%')</if>",
            "<if test='regularExpression != null'>AND installationSite REGEXP #{regularExpression}</if>",
            "<if test='spot != null'>AND vc.spot like CONCAT('%', #{spot}, '%')</if>",
            "<if test='channel != null'>AND vc.channel like CONCAT('%', #{channel}, '%')</if>",
            "<if test='d != null'>AND vc.d = #{d}</if>",
            "<if test='ip != null'>AND ip like CONCAT('%', #{ip}, '%')</if>",
            "<if test='ipPassword != null'>AND ipPassword like CONCAT('%', #{ipPassword}, '%')</if>",
            "<if test='cameraCoding != null'>AND cameraCoding like CONCAT('%', #{cameraCoding}, '%')</if>",
            "<if test='online != null'>AND online = #{online}</if>",
            "<if test='statu != null'>AND statu = #{statu}</if>",
            "<if test='remark != null'>AND remark like CONCAT('%', #{remark}, '%')</if>",
            "<if test='creater != null'>AND creater like CONCAT('%', #{creater}, '%')</if>",
            "<if test='startCreateTime != null'>AND createTime &gt;= #{startCreateTime}</if>",
            "<if test='endCreateTime != null'>AND createTime &lt; #{endCreateTime}</if>",
            "<if test='lastUpdater != null'>AND lastUpdater like CONCAT('%', #{lastUpdater}, '%')</if>",
            "<if test='startLastUpdateTime != null'>AND lastUpdateTime &gt;= #{startLastUpdateTime}</if>",
            "<if test='endLastUpdateTime != null'>AND lastUpdateTime &lt; #{endLastUpdateTime}</if>",
            "</where>",
            // sort column and direction are inlined, so only plain identifiers and asc/desc are accepted
            "<if test=\"orderField != null and order != null and orderField.matches('[A-Za-z0-9_.]+') and (order.equalsIgnoreCase('asc') or order.equalsIgnoreCase('desc'))\">",
            "ORDER BY ${orderField} ${order}",
            "</if>",
            "</script>"
    })
    List<Camera> listByRegexp(Camera camera);

    /**
     * Inserts one camera using only its non-null fields. The two trim blocks are expanded
     * separately and matched by position, so the column list and the VALUES list must keep the
     * same order. suffixOverrides removes the trailing comma, so online and vendor alone give
     * (online,vendor) VALUES (?,?). id, createTime and lastUpdateTime are never written here.
     * Returns the number of inserted rows.
     */
    @Insert({
            "<script>",
            "INSERT INTO video_camera",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='online != null'>online,</if>",
            "<if test='unitType != null'>unitType,</if>",
            "<if test='vendor != null'>vendor,</if>",
            "<if test='agreement != null'>agreement,</if>",
            "<if test='installationSite != null'>installationSite,</if>",
            "<if test='spot != null'>spot,</if>",
            "<if test='channel != null'>channel,</if>",
            "<if test='d != null'>d,</if>",
            "<if test='ip != null'>ip,</if>",
            "<if test='ipPassword != null'>ipPassword,</if>",
            "<if test='cameraCoding != null'>cameraCoding,</if>",
            "<if test='statu != null'>statu,</if>",
            "<if test='remark != null'>remark,</if>",
            "<if test='creater != null'>creater,</if>",
            "<if test='lastUpdater != null'>lastUpdater,</if>",
            "</trim>",
            "VALUES",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='online != null'>#{online},</if>",
            "<if test='unitType != null'>#{unitType},</if>",
            "<if test='vendor != null'>#{vendor},</if>",
            "<if test='agreement != null'>#{agreement},</if>",
            "<if test='installationSite != null'>#{installationSite},</if>",
            "<if test='spot != null'>#{spot},</if>",
            "<if test='channel != null'>#{channel},</if>",
            "<if test='d != null'>#{d},</if>",
            "<if test='ip != null'>#{ip},</if>",
            "<if test='ipPassword != null'>#{ipPassword},</if>",
            "<if test='cameraCoding != null'>#{cameraCoding},</if>",
            "<if test='statu != null'>#{statu},</if>",
            "<if test='remark != null'>#{remark},</if>",
            "<if test='creater != null'>#{creater},</if>",
            "<if test='lastUpdater != null'>#{lastUpdater},</if>",
            "</trim>",
            "</script>"
    })
    int add(Camera camera);

    /**
     * Changes only the fields that are non-null on the given camera, in the row whose id matches,
     * and leaves the rest as stored. A column cannot be set back to NULL through this method. id,
     * createTime and lastUpdateTime are not in the SET list. Returns the number of rows changed,
     * which is zero when no row has that id.
     */
    @Update({
            "<script>",
            "UPDATE video_camera",
            "SET",
            "<trim suffixOverrides=','>",
            "<if test='online != null'>online = #{online},</if>",
            "<if test='unitType != null'>unitType = #{unitType},</if>",
            "<if test='vendor != null'>vendor = #{vendor},</if>",
            "<if test='agreement != null'>agreement = #{agreement},</if>",
            "<if test='installationSite != null'>installationSite = #{installationSite},</if>",
            "<if test='spot != null'>spot = #{spot},</if>",
            "<if test='channel != null'>channel = #{channel},</if>",
            "<if test='d != null'>d = #{d},</if>",
            "<if test='ip != null'>ip = #{ip},</if>",
            "<if test='ipPassword != null'>ipPassword = #{ipPassword},</if>",
            "<if test='cameraCoding != null'>cameraCoding = #{cameraCoding},</if>",
            "<if test='statu != null'>statu = #{statu},</if>",
            "<if test='remark != null'>remark = #{remark},</if>",
            "<if test='creater != null'>creater = #{creater},</if>",
            "<if test='lastUpdater != null'>lastUpdater = #{lastUpdater},</if>",
            "</trim>",
            "WHERE id = #{id}",
            "</script>"
    })
    int update(Camera camera);

    /**
     * Removes the camera with the given id and returns the number of rows deleted, which is zero
     * when the id is unknown.
     */
    @Delete("DELETE FROM video_camera WHERE id = #{id}")
    int delete(String id);


    /**
     * Inserts the same way as add, with position-matched column and value lists. It leaves out
     * spot, channel and d, so those three are not written even when the Camera carries them.
     */
    @Insert({
            "<script>",
            "INSERT INTO video_camera",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='online != null'>online,</if>",
            "<if test='unitType != null'>unitType,</if>",
            "<if test='vendor != null'>vendor,</if>",
            "<if test='agreement != null'>agreement,</if>",
            "<if test='installationSite != null'>installationSite,</if>",
            "<if test='ip != null'>ip,</if>",
            "<if test='ipPassword != null'>ipPassword,</if>",
            "<if test='cameraCoding != null'>cameraCoding,</if>",
            "<if test='statu != null'>statu,</if>",
            "<if test='remark != null'>remark,</if>",
            "<if test='creater != null'>creater,</if>",
            "<if test='lastUpdater != null'>lastUpdater,</if>",
            "</trim>",
            "VALUES",
            "<trim prefix='(' suffix=')' suffixOverrides=','>",
            "<if test='online != null'>#{online},</if>",
            "<if test='unitType != null'>#{unitType},</if>",
            "<if test='vendor != null'>#{vendor},</if>",
            "<if test='agreement != null'>#{agreement},</if>",
            "<if test='installationSite != null'>#{installationSite},</if>",
            "<if test='ip != null'>#{ip},</if>",
            "<if test='ipPassword != null'>#{ipPassword},</if>",
            "<if test='cameraCoding != null'>#{cameraCoding},</if>",
            "<if test='statu != null'>#{statu},</if>",
            "<if test='remark != null'>#{remark},</if>",
            "<if test='creater != null'>#{creater},</if>",
            "<if test='lastUpdater != null'>#{lastUpdater},</if>",
            "</trim>",
            "</script>"
    })
    int importExcelToTable(Camera camera);

    /**
     * Reads spot rows for one spot id, returning id, spotName, nvrIp and ipPassword. The result is
     * a list and is empty when the id is unknown.
     */
    @Select({
            "<script>",
            "SELECT id, spotName, nvrIp, ipPassword ",
            "FROM video_spot ",
            "<where>",
            "<if test='id != null'>AND id = #{id}</if>",
            "</where>",
            "</script>"
    })
    List<Spot> getSpotInfo(int id);

    /**
     * Finds spots by exact name and returns the full row, not only the id. The list is empty when
     * no spot has that name and holds several rows if the name repeats.
     */
    @Select({
            "<script>",
            "SELECT id, spotName, nvrIp, ipPassword ",
            "FROM video_spot ",
            "<where>",
            "<if test='spotName != null'>AND spotName = #{spotName}</if>",
            "</where>",
            "</script>"
    })
    List<Spot> querySpotIdBySpotName(String spotName);

    /**
     * Returns the channels of cameras whose d equals the given value, each in a Camera with only
     * channel set. The <where> tag strips the leading OR. When d is null no condition remains, and
     * the channel of every camera is returned.
     */
    @Select({
            "<script>",
            "SELECT channel ",
            "FROM video_camera ",
            "<where>",
            "<if test='d != null'>OR d = #{d}</if>",
            "</where>",
            "</script>"
    })
    List<Camera> queryChannel(Camera camera);
}
