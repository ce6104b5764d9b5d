/*
 * Reads and writes the rows of pre_appoint_consume, each linking an appoint order id to a consume
 * id, both strings. insertList adds many links in one multi-row INSERT. The four finders take a
 * collection of ids on one side and return either the whole pairs or only the ids on the other
 * side. Each statement is a MyBatis script whose foreach turns the collection into a
 * comma-separated list of bound parameters.
 */
package cn.ku52.taishan.schedule.mapper;

import cn.ku52.taishan.schedule.dto.AppointConsumeDto;
import cn.ku52.taishan.schedule.model.AppointConsume;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * Every statement expects a non-empty collection: with an empty one, foreach yields VALUES with no
 * rows or IN (), which is not valid SQL. No statement has an ORDER BY, so rows come back in
 * whatever order the database picks.
 */
@Mapper
public interface AppointConsumeMapper {

    /**
     * 批量新增排钟与消费单的关联
     *
     * @param list 关联数据
     * @return 影响行数
     */
    @Insert("<script>INSERT INTO `pre_appoint_consume` (`appoint_id`, `consume_id`) VALUES " +
            "<foreach collection='list' item='item' index='index' separator=','> (#{item.appointId}, #{item.consumeId}) </foreach>" +
            "</script>")
    int insertList(@Param("list") List<AppointConsume> list);

    /**
     * 通过排钟ids，获取关联数据
     *
     * @param appointIds 排钟ids
     * @return 关联数据
     */
    @Select("<script>SELECT `appoint_id`, `consume_id` FROM `pre_appoint_consume` WHERE `appoint_id` IN " +
            "<foreach collection='appointIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<AppointConsume> findListByAppointIds(@Param("appointIds") Collection<String> appointIds);

    /**
     * 通过消费单ids，获取关联数据
     *
     * @param consumeIds 消费单ids
     * @return 关联数据
     */
    @Select("<script>SELECT `appoint_id`, `consume_id` FROM `pre_appoint_consume` WHERE `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<AppointConsumeDto> findListByConsumeIds(@Param("consumeIds") Collection<String> consumeIds);

    /**
     * 通过消费单ids，获取排钟ids
     *
     * @param consumeIds 消费单ids
     * @return 排钟ids
     */
    @Select("<script>SELECT `appoint_id` FROM `pre_appoint_consume` WHERE `consume_id` IN " +
            "<foreach collection='consumeIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<String> findAppointIdsByConsumeIds(@Param("consumeIds") Collection<String> consumeIds);

    /**
     * 通过排钟ids，获取消费单ids
     *
     * @param appointIds 排钟ids
     * @return 消费单ids
     */
    @Select("<script>SELECT `consume_id` FROM `pre_appoint_consume` WHERE `appoint_id` IN " +
            "<foreach collection='appointIds' item='item' index='index' open='(' separator=',' close=')'> #{item} </foreach>" +
            "</script>")
    List<String> findConsumeIdsByAppointIds(@Param("appointIds") Collection<String> appointIds);
}
