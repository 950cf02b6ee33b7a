/*
 * Wraps repository writes in Spring transactions that roll back on any exception.
 * saveFilesTransactional saves the entities one by one inside a single transaction, so a failure
 * on any entity undoes the saves before it. deleteFileWithHistory removes one file row by id. The
 * two cleanup methods only log and return a count, without calling any repository.
 */
package com.mivelor.server.service;

import com.mivelor.server.repository.ImportTaskRepository;
import com.mivelor.server.repository.QueryHistoryRepository;
import com.mivelor.server.repository.SqlFileRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 存储服务 - 数据存储辅助服务
 */
@Service
public class StorageService {

    private static final Logger log = LoggerFactory.getLogger(StorageService.class);

    private final SqlFileRepository sqlFileRepository;
    private final QueryHistoryRepository queryHistoryRepository;
    private final ImportTaskRepository importTaskRepository;

    public StorageService(SqlFileRepository sqlFileRepository,
                         QueryHistoryRepository queryHistoryRepository,
                         ImportTaskRepository importTaskRepository) {
        this.sqlFileRepository = sqlFileRepository;
        this.queryHistoryRepository = queryHistoryRepository;
        this.importTaskRepository = importTaskRepository;
    }

    /**
     * 保存文件（带事务）
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveFilesTransactional(List<SqlFileRepository.SqlFileEntity> entities) {
        // An empty list logs 0 and saves nothing.
        log.info("批量保存 {} 个文件", entities.size());
        for (SqlFileRepository.SqlFileEntity entity : entities) {
            sqlFileRepository.save(entity);
        }
        log.info("批量保存完成");
    }

    /**
     * 删除文件（带事务）
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteFileWithHistory(String fileId) {
        log.info("删除文件及其关联数据：fileId={}", fileId);
        sqlFileRepository.deleteById(fileId);
        log.info("文件删除完成：fileId={}", fileId);
    }

    /**
     * 清理过期数据（带事务）；当前不删除任何记录，始终返回 0
     */
    @Transactional(rollbackFor = Exception.class)
    public int cleanupExpiredData(long cutoffTimestamp) {
        log.info("清理过期数据，截止时间：{}", cutoffTimestamp);
        
        int deletedCount = 0;
        
        log.info("清理完成，删除 {} 条记录", deletedCount);
        return deletedCount;
    }

    /**
     * 清理旧的导入任务（带事务）；当前不删除任何记录，始终返回 0
     */
    @Transactional(rollbackFor = Exception.class)
    public int cleanupOldImportTasks(int daysToKeep) {
        log.info("清理 {} 天前的导入任务", daysToKeep);
        
        // The multiplication runs in long because of 24L, so 30 days gives 2,592,000,000 ms, which
        // is beyond the int range.
        long cutoffTimestamp = System.currentTimeMillis() - (daysToKeep * 24L * 60 * 60 * 1000);
        int deletedCount = 0;
        
        log.info("清理完成，删除 {} 条记录", deletedCount);
        return deletedCount;
    }
}
