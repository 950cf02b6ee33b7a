/*
 * Keeps a fixed, in-memory catalogue of playbook check definitions keyed by id. It is filled once
 * by the static initializer through three helpers that decide failure behaviour: add gives
 * CONTINUE with a "<title>未完成，已跳过" fallback, fatal gives FAIL_FAST with an explicit message, and
 * composed gives CONTINUE plus the ids of component checks. Callers read the catalogue only
 * through get and knownChecks, so the map is never written after class initialisation.
 * CheckBinding is independent of the catalogue and carries a check id with its optional bindings
 * to and from a plain map.
 */
package com.mivelor.server.knowledge;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Playbook Check 目录：playbook 场景里引用的每个 check id 的标题、步骤说明、验收标准、输出和失败策略。
 *
 * <p>目录写在代码里，不落盘。带参数的 check（如 "dimension_split:channel"）按冒号前的基础 id 查找，
 * 由调用方先去掉参数。</p>
 */
public final class PlaybookCheckRegistry {

    /**
     * Only the fatal helper produces FAIL_FAST. Every other check uses CONTINUE.
     */
    public enum FailureStrategy {
        /** 失败即停止后续检查 */
        FAIL_FAST,
        /** 失败时记录原因，继续后续检查 */
        CONTINUE
    }

    /**
     * For add and composed, fallbackMessage is built as the title followed by "未完成，已跳过"; for fatal
     * it is passed in.
     */
    public record FailureConfig(FailureStrategy strategy, String fallbackMessage) {}

    /**
     * The helpers build every list with List.of, so definitions in the catalogue cannot be
     * modified, and composedChecks is empty except for composed checks.
     */
    public record CheckDefinition(
            String id,
            String title,
            String stepDescription,
            List<String> acceptanceCriteria,
            List<String> outputs,
            FailureConfig failureConfig,
            List<String> composedChecks) {

        public boolean isComposed() {
            // Tolerates a null list as well as an empty one, for definitions built outside the
            // helpers.
            return composedChecks != null && !composedChecks.isEmpty();
        }
    }

    /**
     * A playbook check as bound to an agent step: the check id plus the verified query that backs
     * it, the hypothesis key it verifies and the built-in tool to use when no query is bound.
     */
    public record CheckBinding(String checkId, String verifiedQueryId, String hypothesisKey, String fallbackBuiltinTool) {

        public static CheckBinding minimal(String checkId) {
            // A binding with no verified query, hypothesis or fallback tool; toMap then gives only
            // checkId.
            return new CheckBinding(checkId, null, null, null);
        }

        /** Null when the map has no non-blank checkId. */
        public static CheckBinding fromMap(Map<String, Object> map) {
            // Values pass through text, so {"checkId": " x ", "hypothesisKey": ""} gives checkId
            // "x" and a null hypothesisKey.
            if (map == null) {
                return null;
            }
            String checkId = text(map.get("checkId"));
            if (checkId == null) {
                return null;
            }
            return new CheckBinding(checkId, text(map.get("verifiedQueryId")),
                    text(map.get("hypothesisKey")), text(map.get("fallbackBuiltinTool")));
        }

        /** Absent parts are left out of the map. */
        public Map<String, Object> toMap() {
            // Keys are left out rather than written as null, so fromMap of this map rebuilds an
            // equal binding.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("checkId", checkId);
            if (verifiedQueryId != null) map.put("verifiedQueryId", verifiedQueryId);
            if (hypothesisKey != null) map.put("hypothesisKey", hypothesisKey);
            if (fallbackBuiltinTool != null) map.put("fallbackBuiltinTool", fallbackBuiltinTool);
            return map;
        }

        private static String text(Object value) {
            // Non-string values are stringified before the blank test, so 42 becomes "42", while
            // whitespace-only text becomes null and other text is trimmed.
            return value == null || String.valueOf(value).isBlank() ? null : String.valueOf(value).trim();
        }
    }

    /**
     * Insertion order is kept, which is the order knownChecks reports. Putting an existing id
     * again would replace its definition but keep its first position.
     */
    private static final Map<String, CheckDefinition> CHECKS = new LinkedHashMap<>();

    static {
        // ---- 通用分析 ----
        fatal("time_range_filter", "时间范围过滤", "确定分析的时间窗口并在查询中加上时间/分区过滤",
                "查询带有明确的时间或分区条件", "时间窗口", "未能确定时间范围，请指定分析时间段");
        // add takes outputs as varargs; trend_analyze below passes two outputs, and every other
        // call passes one.
        add("group_aggregate", "分组聚合", "按主要维度分组汇总核心指标", "各分组指标值已计算", "分组汇总表");
        add("dimension_split", "维度拆解", "按指定维度拆分指标，找出贡献最大的分组", "各维度值的指标及占比已给出", "维度贡献表");
        add("delta_compare", "环比/同比对比", "对比当前周期与上一周期的指标变化", "给出变化量与变化率", "变化对比表");
        add("rank_filter", "排名筛选", "按指标排序并取 TopN", "TopN 列表与排序依据已给出", "TopN 列表");
        add("anomaly_detect", "异常检测", "识别偏离常态的时间点或分组", "异常点及偏离幅度已标出", "异常列表");
        add("trend_analyze", "趋势分析", "按时间粒度汇总指标，观察走势", "时间序列覆盖完整窗口", "趋势序列", "趋势图");
        add("distribution_stat", "分布统计", "统计指标的分布（最小/最大/均值/分位）", "分布统计量已给出", "分布统计");
        add("threshold_check", "阈值检查", "对照阈值找出超限对象", "超限对象及阈值已列出", "超限列表");
        add("completeness_check", "完整性检查", "检查关键字段的空值率与记录完整性", "空值率已计算", "完整性报告");
        // Component ids are stored as given and are not checked against the catalogue at
        // registration.
        composed("risk_identify", "风险识别", "结合阈值与异常检测识别风险对象", "风险对象及依据已列出",
                List.of("threshold_check", "anomaly_detect"), "风险列表");
        add("baseline_compare", "基线对比", "与历史基线（如近期均值）对比当前值", "当前值与基线的偏差已给出", "基线对比表");
        add("channel_split", "渠道拆解", "按渠道拆分金额指标", "各渠道贡献已给出", "渠道贡献表");
        add("category_split", "类目拆解", "按类目拆分金额指标", "各类目贡献已给出", "类目贡献表");
        add("refund_check", "退款检查", "统计退款金额与退款率", "退款率已计算", "退款统计");
        add("customer_mix", "客群结构", "按用户分群（新老客等）拆分指标", "各客群贡献已给出", "客群结构表");
        add("location_split", "地域拆解", "按地区拆分金额指标", "各地区贡献已给出", "地域贡献表");
        add("status_flow", "状态流转", "统计各状态的数量与转化", "各状态数量及转化率已给出", "状态漏斗");

        // ---- INFORMATION_SCHEMA 元数据 ----
        fatal("table_meta_query", "表元数据查询", "查询 INFORMATION_SCHEMA.TABLES 获取表的基本信息",
                "返回表名、所有者、创建/修改时间、大小", "表清单", "无法读取 INFORMATION_SCHEMA.TABLES，请确认权限");
        add("partition_query", "分区查询", "查询 INFORMATION_SCHEMA.PARTITIONS 获取分区信息", "返回分区名与大小", "分区清单");
        add("privilege_query", "权限查询", "查询 INFORMATION_SCHEMA 的权限视图", "返回授权对象与权限", "权限清单");
        add("task_history_query", "作业历史查询", "查询 INFORMATION_SCHEMA.TASKS_HISTORY", "返回作业、状态、耗时", "作业清单");
        add("user_role_query", "用户角色查询", "查询 USERS / USER_ROLES", "返回用户与角色", "用户角色清单");
        add("object_registry_query", "对象登记查询", "列出项目下的表、函数、资源等对象", "返回对象类型与数量", "对象清单");
        add("storage_topn", "存储 TopN", "按 data_length 排序找出占用存储最多的表", "TopN 表及存储量已给出", "存储排行");
        // The parts partition_count_topn and stale_partition are registered further down. Because
        // only ids are stored, this order does not matter.
        composed("partition_risk", "分区风险", "结合分区数量与过期分区识别分区风险",
                "风险表及原因已列出", List.of("partition_count_topn", "stale_partition"), "分区风险列表");
        add("freshness_gap", "数据新鲜度", "对比表的最后修改时间与当前时间，找出长期未更新的表", "给出未更新天数", "新鲜度列表");
        add("permission_exposure", "权限暴露", "找出授权范围过大的对象", "高风险授权已列出", "权限风险列表");
        add("task_failure_trend", "作业失败趋势", "按天统计失败作业数与失败率", "失败率序列已给出", "失败趋势");
        add("task_owner_breakdown", "作业按所有者拆解", "按 owner 统计作业数与资源消耗", "各 owner 贡献已给出", "owner 拆解表");
        add("hot_table_proxy", "热表识别", "用作业对表的引用次数近似表热度", "热表排行已给出", "热表排行");
        add("metadata_completeness", "元数据完整性", "统计缺少注释或 owner 的表", "缺失比例已计算", "元数据完整性报告");
        add("cost_proxy_topn", "成本 TopN", "用扫描量/CPU 近似作业成本并排序", "TopN 作业及成本指标已给出", "成本排行");
        add("task_duration_topn", "作业耗时 TopN", "按运行时长排序作业", "TopN 作业及耗时已给出", "耗时排行");
        add("task_queue_wait", "作业排队等待", "统计作业从提交到开始运行的等待时长", "等待时长分布已给出", "排队统计");
        add("tunnel_volume_topn", "Tunnel 流量 TopN", "查询 TUNNELS_HISTORY 按数据量排序", "TopN 表/用户及流量已给出", "流量排行");
        add("tunnel_anomaly", "Tunnel 异常", "识别 Tunnel 上传下载量的异常波动", "异常日期及幅度已标出", "异常列表");
        add("user_role_matrix", "用户角色矩阵", "汇总用户与角色的对应关系", "矩阵已给出", "用户角色矩阵");
        add("inactive_user", "不活跃用户", "找出长期没有作业的用户", "不活跃用户已列出", "不活跃用户列表");
        add("partition_count_topn", "分区数 TopN", "按分区数量排序找出分区最多的表", "TopN 表及分区数已给出", "分区数排行");
        add("stale_partition", "过期分区", "找出长期未更新的分区", "过期分区已列出", "过期分区列表");
        add("package_status", "Package 状态", "列出项目的 Package 及安装状态", "Package 清单已给出", "Package 清单");
        add("package_privilege_audit", "Package 权限审计", "审计 Package 的授权", "授权明细已给出", "Package 授权表");
        add("package_objects_list", "Package 对象清单", "列出 Package 中包含的对象", "对象清单已给出", "对象清单");
        add("udf_registration", "UDF 注册", "列出已注册的函数", "函数清单已给出", "函数清单");
        add("udf_privilege_audit", "UDF 权限审计", "审计函数的授权", "授权明细已给出", "函数授权表");
        add("udf_resource_dependency", "UDF 资源依赖", "列出函数依赖的资源", "依赖关系已给出", "依赖表");
        add("resource_list", "资源清单", "列出项目资源", "资源清单已给出", "资源清单");
        add("resource_privilege_audit", "资源权限审计", "审计资源的授权", "授权明细已给出", "资源授权表");
        add("resource_type_distribution", "资源类型分布", "按类型统计资源数量与大小", "分布已给出", "资源类型分布");
        add("catalog_list", "Catalog 清单", "列出可见的 Catalog/项目", "清单已给出", "Catalog 清单");
        add("catalog_privilege_audit", "Catalog 权限审计", "审计 Catalog 级授权", "授权明细已给出", "Catalog 授权表");
        add("schema_organization", "Schema 组织", "统计各 Schema 下的表数量与存储", "分布已给出", "Schema 分布");
        add("label_distribution", "标签分布", "统计表/列的安全标签分布", "分布已给出", "标签分布");
        add("label_grant_audit", "标签授权审计", "审计标签授权", "授权明细已给出", "标签授权表");
        add("column_privilege_audit", "列权限审计", "审计列级授权", "授权明细已给出", "列授权表");
        add("table_access_frequency", "表访问频次", "统计各表被作业访问的次数", "访问频次排行已给出", "访问频次表");
        add("partition_hotness", "分区热度", "统计分区被访问的次数", "分区热度已给出", "分区热度表");
        add("cold_data_detection", "冷数据识别", "找出长期未访问且占用存储的表或分区", "冷数据已列出", "冷数据列表");

        // ---- 资源 ----
        add("running_tasks", "运行中作业", "列出当前运行中的作业", "作业及运行时长已给出", "运行中作业列表");
        add("resource_usage", "资源使用", "统计 CPU/内存等资源使用", "资源使用量已给出", "资源使用表");
        add("task_queue", "作业队列", "统计排队中的作业", "排队作业已列出", "队列统计");
        add("quota_status", "Quota 状态", "查看计算配额的当前状态", "配额状态已给出", "Quota 状态");
        add("quota_usage_trend", "Quota 使用趋势", "按时间统计配额使用率", "使用率序列已给出", "使用趋势");
        add("quota_allocation", "Quota 分配", "查看配额在项目间的分配", "分配明细已给出", "分配表");

        // ---- 运维告警 ----
        add("quota_usage_high", "Quota 使用率过高", "找出使用率超过阈值的配额", "超限配额已列出", "高使用率列表");
        add("quota_bottleneck", "Quota 瓶颈", "结合排队与使用率识别配额瓶颈", "瓶颈配额及原因已给出", "瓶颈列表");
    }

    /**
     * No instances are made; all access is through the static methods.
     */
    private PlaybookCheckRegistry() {
    }

    /** Ids in catalogue order. */
    public static Collection<String> knownChecks() {
        // A read-only view of the live key set, in catalogue order.
        return Collections.unmodifiableSet(CHECKS.keySet());
    }

    /** Null for an unknown id. */
    public static CheckDefinition get(String id) {
        // A parameterised id such as "dimension_split:channel" returns null unless the caller
        // strips the suffix first.
        return id == null ? null : CHECKS.get(id);
    }

    /**
     * Each definition's single acceptance string becomes a one-element list.
     */
    private static void add(String id, String title, String step, String acceptance, String... outputs) {
        CHECKS.put(id, new CheckDefinition(id, title, step, List.of(acceptance), List.of(outputs),
                new FailureConfig(FailureStrategy.CONTINUE, title + "未完成，已跳过"), List.of()));
    }

    private static void fatal(String id, String title, String step, String acceptance, String output, String fallback) {
        CHECKS.put(id, new CheckDefinition(id, title, step, List.of(acceptance), List.of(output),
                new FailureConfig(FailureStrategy.FAIL_FAST, fallback), List.of()));
    }

    private static void composed(String id, String title, String step, String acceptance,
                                 List<String> parts, String output) {
        // parts becomes composedChecks, which is what makes isComposed true.
        CHECKS.put(id, new CheckDefinition(id, title, step, List.of(acceptance), List.of(output),
                new FailureConfig(FailureStrategy.CONTINUE, title + "未完成，已跳过"), parts));
    }
}
