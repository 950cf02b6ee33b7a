/*
 * Manages MixCompute tasks and turns each task's operator pipeline into MaxCompute SQL. Tasks are
 * stored through the repository. Operators come from a bundled classpath library plus an optional
 * custom JSON file, loaded lazily into one shared Catalog. previewSql compiles a task into one or
 * two statements and caches them per task; publish runs the cached ones (or builds them if absent)
 * through QueryService, waits, and records the outcome on the task. Editing or deleting a task, or
 * reloading operators, drops cached statements so SQL built from old inputs is not published.
 */
package com.mivelor.server.mixcompute.service;

import com.aliyun.odps.Odps;
import com.aliyun.odps.Table;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivelor.server.agent.llm.LLMClient;
import com.mivelor.server.dto.ColumnDTO;
import com.mivelor.server.knowledge.WorkspaceKnowledgePaths;
import com.mivelor.server.mixcompute.dto.CreateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.dto.MixComputeExecutionStepDto;
import com.mivelor.server.mixcompute.dto.MixComputeTaskDto;
import com.mivelor.server.mixcompute.dto.OperatorDto;
import com.mivelor.server.mixcompute.dto.OperatorLibraryUploadResult;
import com.mivelor.server.mixcompute.dto.PreviewSqlResponse;
import com.mivelor.server.mixcompute.dto.PublishResult;
import com.mivelor.server.mixcompute.dto.TableContextDto;
import com.mivelor.server.mixcompute.dto.UpdateMixComputeTaskRequest;
import com.mivelor.server.mixcompute.repository.MixComputeTaskRepository;
import com.mivelor.server.repository.PreferenceRepository;
import com.mivelor.server.service.AsyncQueryService;
import com.mivelor.server.service.CatalogService;
import com.mivelor.server.service.ConnectionService;
import com.mivelor.server.service.QueryService;
import com.mivelor.server.workspace.WorkspaceService;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * MixCompute 任务服务
 * 任务 CRUD（SQLite），算子库（内置 classpath:mixcompute/operators.json + 自定义库文件），
 * 把任务的算子流水线编译成 SQL，并通过 QueryService 发布到 MaxCompute。
 */
@Service
public class MixComputeService {

    private static final Logger log = LoggerFactory.getLogger(MixComputeService.class);

    /**
     * Classpath resource holding the bundled library; its version becomes the catalog version
     * stamped on new tasks.
     */
    static final String BUILTIN_LIBRARY = "mixcompute/operators.json";
    /**
     * File name used when the configured custom path is a folder rather than a .json file.
     */
    static final String CUSTOM_LIBRARY_FILE = "mixcompute-operators.json";
    static final String CUSTOM_PATH_KEY = "mixcompute.customOperatorLibraryPath";
    /**
     * UPDATE first, then INSERT OVERWRITE if the UPDATE fails.
     */
    static final String STRATEGY_UPDATE_FALLBACK = "update_fallback";
    static final String STRATEGY_UPDATE = "update";
    static final String STRATEGY_OVERWRITE = "overwrite";
    /**
     * Passed to executeQueryAsync for each statement.
     */
    private static final long PUBLISH_TIMEOUT_SECONDS = 300;
    /**
     * Matches ${name} where name is word characters only; text such as ${a-b} or ${ x } does not
     * match and stays in the output as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)}");
    /**
     * Sent as the system message for every AI operator; generateExpression still strips fences and
     * trailing semicolons in case a reply ignores it.
     */
    private static final String AI_SYSTEM_PROMPT = "You write MaxCompute (ODPS) SQL. Reply with exactly one SQL expression "
            + "that can stand in a SELECT list or in the SET clause of an UPDATE: no SELECT, no alias, no explanation, "
            + "no code fence.";
    /**
     * Shared mapper that ignores unknown properties, so library entries may carry fields
     * OperatorDto does not have.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final MixComputeTaskRepository taskRepository;
    private final ConnectionService connectionService;
    private final QueryService queryService;
    private final AsyncQueryService asyncQueryService;
    private final CatalogService catalogService;
    private final WorkspaceService workspaceService;
    private final PreferenceRepository preferenceRepository;
    private final LLMClient llmClient;

    /** Loaded on first use and dropped by reloadOperators. */
    private volatile Catalog catalog;

    /** Statements last shown by previewSql per task, so publish runs exactly the SQL that was shown. */
    private final Map<String, Statements> previewed = new ConcurrentHashMap<>();

    /**
     * version is null when the library JSON has none.
     */
    private record Library(String version, List<OperatorDto> operators) {
    }

    /**
     * Immutable snapshot: bundled operators, then custom ones; the version comes from the bundled
     * library alone.
     */
    private record Catalog(String version, List<OperatorDto> bundled, List<OperatorDto> custom) {
    }

    /**
     * sql runs first; fallbackSql is non-null only for update_fallback.
     */
    private record Statements(String sql, String fallbackSql) {
    }

    public MixComputeService(MixComputeTaskRepository taskRepository, ConnectionService connectionService,
                             QueryService queryService, AsyncQueryService asyncQueryService,
                             CatalogService catalogService, WorkspaceService workspaceService,
                             PreferenceRepository preferenceRepository, LLMClient llmClient) {
        this.taskRepository = taskRepository;
        this.connectionService = connectionService;
        this.queryService = queryService;
        this.asyncQueryService = asyncQueryService;
        this.catalogService = catalogService;
        this.workspaceService = workspaceService;
        this.preferenceRepository = preferenceRepository;
        this.llmClient = llmClient;
    }

    // ==================== 任务 ====================

    public List<MixComputeTaskDto> listTasks() {
        return taskRepository.findAll();
    }

    /** null when there is no such task. */
    public MixComputeTaskDto getTask(String taskId) {
        return taskRepository.findById(taskId).orElse(null);
    }

    /**
     * Calling catalog() here loads the libraries on first use, so a missing bundled library makes
     * task creation fail.
     */
    public MixComputeTaskDto createTask(CreateMixComputeTaskRequest request) {
        requireText(request.getName(), "name");
        requireText(request.getConnectionId(), "connectionId");
        requireText(request.getProject(), "project");

        MixComputeTaskDto task = new MixComputeTaskDto();
        task.setId(UUID.randomUUID().toString());
        task.setName(request.getName());
        task.setConnectionId(request.getConnectionId());
        task.setProject(request.getProject());
        task.setTableName(request.getTableName());
        task.setSchemaName(request.getSchemaName());
        task.setOperatorLibraryVersion(catalog().version());
        task.setStatus("draft");
        task.setPkColumns(request.getPkColumns());
        task.setIsDeltaTable(request.getIsDeltaTable() != null ? request.getIsDeltaTable() : Boolean.FALSE);
        task.setPublishStrategy(request.getPublishStrategy() != null ? request.getPublishStrategy() : STRATEGY_UPDATE_FALLBACK);
        task.setPipeline(request.getPipeline());
        task.setWorkerConfig(request.getWorkerConfig());
        taskRepository.save(task);
        // Read back, so the answer carries the timestamps the row was given.
        return taskRepository.findById(task.getId()).orElse(task);
    }

    public MixComputeTaskDto updateTask(String taskId, UpdateMixComputeTaskRequest request) {
        // Fails with IllegalArgumentException for an unknown id before anything changes.
        MixComputeTaskDto task = requireTask(taskId);
        if (request.getName() != null) {
            requireText(request.getName(), "name");
            task.setName(request.getName());
        }
        if (request.getConnectionId() != null) {
            requireText(request.getConnectionId(), "connectionId");
            task.setConnectionId(request.getConnectionId());
        }
        if (request.getProject() != null) {
            requireText(request.getProject(), "project");
            task.setProject(request.getProject());
        }
        if (request.getTableName() != null) {
            task.setTableName(request.getTableName());
        }
        if (request.getSchemaName() != null) {
            task.setSchemaName(request.getSchemaName());
        }
        if (request.getPkColumns() != null) {
            task.setPkColumns(request.getPkColumns());
        }
        if (request.getIsDeltaTable() != null) {
            task.setIsDeltaTable(request.getIsDeltaTable());
        }
        if (request.getPublishStrategy() != null) {
            task.setPublishStrategy(request.getPublishStrategy());
        }
        if (request.getPipeline() != null) {
            task.setPipeline(request.getPipeline());
        }
        if (request.getWorkerConfig() != null) {
            task.setWorkerConfig(request.getWorkerConfig());
        }
        taskRepository.save(task);
        // Dropping the preview makes publish rebuild from the edited task instead of running SQL
        // compiled before the edit.
        previewed.remove(taskId);
        return taskRepository.findById(taskId).orElse(task);
    }

    public void deleteTask(String taskId) {
        // Cached statements for this id are discarded together with the row.
        taskRepository.deleteById(taskId);
        previewed.remove(taskId);
    }

    // ==================== 算子库 ====================

    /** Built-in, AI and custom operators, in that order. */
    public List<OperatorDto> getOperators() {
        // Builds a new mutable list on every call; custom operators come after bundled ones, so
        // findOperator returns the bundled operator when ids clash.
        Catalog c = catalog();
        List<OperatorDto> all = new ArrayList<>(c.bundled());
        all.addAll(c.custom());
        return all;
    }

    public List<OperatorDto> getBuiltinOperators() {
        return byCategory("builtin");
    }

    public List<OperatorDto> getAiOperators() {
        return byCategory("ai");
    }

    public List<OperatorDto> getCustomOperators() {
        return catalog().custom();
    }

    /**
     * Clearing the catalog makes the next catalog() call read both libraries again; every cached
     * preview is dropped because it may embed expressions from operators that changed.
     */
    public void reloadOperators() {
        catalog = null;
        previewed.clear();
    }

    public void setCustomOperatorLibraryPath(String path) {
        // The path is trimmed before saving, so a null path fails here.
        preferenceRepository.set(CUSTOM_PATH_KEY, path.trim());
        reloadOperators();
    }

    /** null when no path has been set; the custom library then lives under the default path. */
    public String getCustomOperatorLibraryPath() {
        return preferenceRepository.get(CUSTOM_PATH_KEY);
    }

    public String getDefaultWorkspaceKnowledgePath() {
        // Workspace root joined with the knowledge folder; also where the custom library lives
        // when no path is set.
        return workspaceService.getWorkspaceRootPath().resolve(WorkspaceKnowledgePaths.KNOWLEDGE_ROOT).toString();
    }

    /**
     * Checks the library JSON and, when it is well formed, writes it as the custom library and
     * reloads the operators. A malformed library is refused and nothing is written.
     */
    public OperatorLibraryUploadResult uploadCustomOperatorLibrary(String jsonContent) {
        // Parsing comes first, so a malformed library returns the parse message and leaves any
        // existing file untouched.
        Library library;
        try {
            library = parseLibrary(jsonContent);
        } catch (IllegalArgumentException e) {
            return OperatorLibraryUploadResult.failure(e.getMessage());
        }
        Path file = customLibraryFile();
        try {
            // Creates missing folders; resolving to an absolute path first gives a bare file name
            // a parent folder to create.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Writes the text exactly as received, replacing any earlier file; the next catalog
            // load parses it again from disk.
            Files.writeString(file, jsonContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return OperatorLibraryUploadResult.failure("Failed to write " + file + ": " + e.getMessage());
        }
        reloadOperators();
        log.info("Custom operator library written: {} ({} operators)", file, library.operators().size());
        // The count comes from the parse above, not from re-reading the written file.
        return OperatorLibraryUploadResult.ok(file.toString(), library.operators().size());
    }

    /**
     * Only bundled operators are filtered, so a custom operator tagged builtin or ai never appears
     * in these lists.
     */
    private List<OperatorDto> byCategory(String category) {
        return catalog().bundled().stream().filter(op -> category.equals(op.getCategory())).collect(Collectors.toList());
    }

    /**
     * Double-checked locking: the volatile read skips the lock once loaded, and the second read
     * inside the lock keeps two threads from both loading. If loadCatalog throws, the field stays
     * null and the next call tries again.
     */
    private Catalog catalog() {
        Catalog c = catalog;
        if (c == null) {
            synchronized (this) {
                c = catalog;
                if (c == null) {
                    c = loadCatalog();
                    catalog = c;
                }
            }
        }
        return c;
    }

    private Catalog loadCatalog() {
        Library bundled;
        // A missing or unreadable bundled library is fatal, and the exception reaches every caller
        // of catalog().
        try (InputStream in = new ClassPathResource(BUILTIN_LIBRARY).getInputStream()) {
            bundled = parseLibrary(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Built-in operator library missing: " + BUILTIN_LIBRARY, e);
        }
        List<OperatorDto> custom = new ArrayList<>();
        Path file = customLibraryFile();
        // No custom file is normal; the catalog then has no custom operators.
        if (Files.isRegularFile(file)) {
            try {
                for (OperatorDto op : parseLibrary(Files.readString(file, StandardCharsets.UTF_8)).operators()) {
                    if (op.getCategory() == null || op.getCategory().isBlank()) {
                        op.setCategory("custom");
                    }
                    custom.add(op);
                }
            } catch (IOException | IllegalArgumentException e) {
                // A custom file that cannot be read or parsed leaves the custom list empty and is
                // only logged, so bundled operators still load.
                log.warn("Custom operator library {} not loaded: {}", file, e.getMessage());
            }
        }
        // List.copyOf makes both lists unmodifiable, so callers of getCustomOperators cannot alter
        // the shared catalog.
        return new Catalog(bundled.version(), List.copyOf(bundled.operators()), List.copyOf(custom));
    }

    /** The library file: the configured path (or the default one) when it names a .json file, else a file in it. */
    private Path customLibraryFile() {
        String configured = getCustomOperatorLibraryPath();
        // A blank configured path counts as unset.
        Path path = Path.of(configured != null && !configured.isBlank() ? configured : getDefaultWorkspaceKnowledgePath());
        // The suffix check ignores case: a configured path of /data/ops.JSON is used as is, while
        // /data/ops becomes /data/ops/mixcompute-operators.json.
        return path.toString().toLowerCase(Locale.ROOT).endsWith(".json") ? path : path.resolve(CUSTOM_LIBRARY_FILE);
    }

    /** Library form: {"version": "...", "operators": [{id, name, sqlTemplate | prompt, params, ...}]}. */
    private Library parseLibrary(String json) {
        // Every problem is reported as IllegalArgumentException with a readable message;
        // uploadCustomOperatorLibrary returns it to the client and loadCatalog logs it.
        JsonNode root;
        try {
            root = MAPPER.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getOriginalMessage());
        }
        // Refuses a top-level array or scalar, and an object whose operators key is missing or not
        // an array.
        if (root == null || !root.isObject() || !root.path("operators").isArray()) {
            throw new IllegalArgumentException("An operator library must be a JSON object with an \"operators\" array");
        }
        List<OperatorDto> operators = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        int index = 0;
        for (JsonNode node : root.path("operators")) {
            // Counts from 1, so the first entry is reported as #1.
            index++;
            OperatorDto op;
            try {
                op = MAPPER.treeToValue(node, OperatorDto.class);
            } catch (IOException | IllegalArgumentException e) {
                throw new IllegalArgumentException("Operator #" + index + " is malformed: " + e.getMessage());
            }
            if (op == null || isBlank(op.getId()) || isBlank(op.getName())) {
                throw new IllegalArgumentException("Operator #" + index + " needs an id and a name");
            }
            if (isBlank(op.getSqlTemplate()) && isBlank(op.getPrompt())) {
                throw new IllegalArgumentException("Operator " + op.getId() + " has neither sqlTemplate nor prompt");
            }
            // Refuses duplicate ids within one library; an id that clashes with a bundled operator
            // is not checked here.
            if (!ids.add(op.getId())) {
                throw new IllegalArgumentException("Operator id " + op.getId() + " appears twice");
            }
            operators.add(op);
        }
        // asText(null) yields null when version is absent or JSON null.
        return new Library(root.path("version").asText(null), operators);
    }

    /**
     * Searches bundled, then custom operators, copying the full list on every call; an unknown id
     * throws IllegalArgumentException.
     */
    private OperatorDto findOperator(String operatorId) {
        return getOperators().stream().filter(op -> op.getId().equals(operatorId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown operator: " + operatorId));
    }

    // ==================== 表上下文 ====================

    public TableContextDto getTableContext(String connectionId, String project, String tableName, String schemaName) {
        // A blank connectionId falls back to the first connection, and the call fails when there
        // is none.
        String connId = isBlank(connectionId) ? connectionService.getFirstConnectionId() : connectionId;
        if (connId == null) {
            throw new IllegalArgumentException("No connection");
        }
        Odps odps = connectionService.getClient(connId);
        String proj = isBlank(project) ? odps.getDefaultProject() : project;
        // A blank schema is passed on as null, so the two-part table lookup is used.
        String schema = isBlank(schemaName) ? null : schemaName;
        try {
            Table table = schema != null ? odps.tables().get(proj, schema, tableName) : odps.tables().get(proj, tableName);
            // Fetches the table's metadata so the getters below read current values.
            table.reload();
            TableContextDto context = new TableContextDto();
            context.setProject(proj);
            context.setSchemaName(schema);
            context.setTableName(table.getName());
            context.setComment(table.getComment());
            // Columns are looked up with the name as requested, while the context reports the
            // table's own name.
            context.setColumns(catalogService.getTableColumns(odps, proj, schema, tableName));
            List<String> pk = table.getPrimaryKey();
            context.setPkColumns(pk != null ? pk : List.of());
            context.setIsDeltaTable(table.isDeltaTable());
            context.setTransactional(table.isTransactional());
            return context;
        } catch (Exception e) {
            // Any failure, an unknown table included, is rethrown as a RuntimeException carrying
            // the original message.
            throw new RuntimeException("获取表信息失败: " + e.getMessage(), e);
        }
    }

    // ==================== SQL 生成与发布 ====================

    public PreviewSqlResponse previewSql(String taskId) {
        // Compiles fresh statements on every call and replaces the cached ones, so the SQL shown
        // is what publish runs until the task or operators change; for AI operators this keeps
        // publish from asking the model again and getting a different expression.
        MixComputeTaskDto task = requireTask(taskId);
        Statements statements = buildStatements(task);
        previewed.put(taskId, statements);
        PreviewSqlResponse response = new PreviewSqlResponse();
        response.setTaskId(taskId);
        response.setPublishStrategy(strategy(task));
        response.setSql(statements.sql());
        response.setFallbackSql(statements.fallbackSql());
        return response;
    }

    /**
     * Runs the task's SQL in MaxCompute and waits for it. With update_fallback a failed UPDATE is
     * followed by an INSERT OVERWRITE of the table. The last statement's instance, Logview link,
     * SQL and error, all steps, and the status (published or failed) are stored on the task.
     */
    public PublishResult publish(String taskId) {
        MixComputeTaskDto task = requireTask(taskId);
        Statements cached = previewed.get(taskId);
        // Without a cached preview the statements are compiled now, which calls the model again
        // for AI operators; the cache entry is kept after publishing, so repeated publishes run
        // the same SQL.
        Statements statements = cached != null ? cached : buildStatements(task);
        Odps odps = connectionService.getClient(task.getConnectionId());

        Map<String, String> hints = new HashMap<>();
        // Full scans are allowed by default; worker hints are applied afterwards, so a task can
        // override this one.
        hints.put("odps.sql.allow.fullscan", "true");
        if (task.getWorkerConfig() != null && task.getWorkerConfig().getHints() != null) {
            hints.putAll(task.getWorkerConfig().getHints());
        }

        List<MixComputeExecutionStepDto> steps = new ArrayList<>();
        // The first step is named overwrite only for the overwrite strategy; for update and
        // update_fallback the first statement is the UPDATE.
        String firstName = STRATEGY_OVERWRITE.equals(strategy(task)) ? STRATEGY_OVERWRITE : STRATEGY_UPDATE;
        MixComputeExecutionStepDto last = runStep(odps, task.getProject(), firstName, statements.sql(), hints);
        steps.add(last);
        // The fallback runs only when the first statement failed and a fallback exists, which
        // happens only with update_fallback.
        if (!"success".equals(last.getStatus()) && statements.fallbackSql() != null) {
            log.info("MixCompute task {}: UPDATE failed ({}), falling back to INSERT OVERWRITE", taskId, last.getError());
            last = runStep(odps, task.getProject(), STRATEGY_OVERWRITE, statements.fallbackSql(), hints);
            steps.add(last);
        }
        // Decided by the last statement alone: a failed UPDATE followed by a successful INSERT
        // OVERWRITE gives success with two steps.
        boolean success = "success".equals(last.getStatus());

        task.setStatus(success ? "published" : "failed");
        task.setLatestInstanceId(last.getInstanceId());
        task.setLatestLogviewUrl(last.getLogviewUrl());
        task.setLatestSql(last.getSql());
        task.setLatestError(success ? null : last.getError());
        task.setExecutionSteps(steps);
        // Saved whatever the outcome, replacing the steps and latest fields of the previous
        // publish.
        taskRepository.save(task);

        PublishResult result = new PublishResult();
        result.setTaskId(taskId);
        result.setSuccess(success);
        result.setStatus(task.getStatus());
        result.setInstanceId(last.getInstanceId());
        result.setLogviewUrl(last.getLogviewUrl());
        result.setSql(last.getSql());
        result.setError(task.getLatestError());
        result.setSteps(steps);
        return result;
    }

    /**
     * SQL failures never escape: errors from submission, execution or the wait are recorded as a
     * failed step, so publish can decide whether to fall back.
     */
    private MixComputeExecutionStepDto runStep(Odps odps, String project, String name, String sql, Map<String, String> hints) {
        MixComputeExecutionStepDto step = new MixComputeExecutionStepDto();
        step.setName(name);
        step.setSql(sql);
        step.setStartedAt(System.currentTimeMillis());
        try {
            String instanceId = queryService.submitSQL(odps, sql, project, hints);
            step.setInstanceId(instanceId);
            try {
                // A failed Logview lookup is only logged; the step continues without a link.
                step.setLogviewUrl(queryService.getLogviewInfo(odps, instanceId).getLogviewUrl());
            } catch (Exception e) {
                log.debug("Failed to get logview for {}: {}", instanceId, e.getMessage());
            }
            // join blocks until the instance finishes or the async call fails, and a failure
            // arrives as CompletionException.
            asyncQueryService.executeQueryAsync(odps, instanceId, sql, PUBLISH_TIMEOUT_SECONDS).join();
            step.setStatus("success");
        } catch (Exception e) {
            step.setStatus("failed");
            // The instance id is still null when submission itself threw, and then only the
            // exception's message is available.
            step.setError(failureMessage(odps, step.getInstanceId(), e));
        }
        step.setFinishedAt(System.currentTimeMillis());
        return step;
    }

    /**
     * Prefers the instance's own failure message, which describes the SQL error, over the Java
     * exception text.
     */
    private String failureMessage(Odps odps, String instanceId, Exception e) {
        if (instanceId != null) {
            try {
                String message = queryService.extractFailureMessage(odps, instanceId);
                if (!isBlank(message)) {
                    return message;
                }
            } catch (Exception ignored) {
                // fall through to the exception's own message
            }
        }
        // Unwraps the CompletionException thrown by join so the underlying cause is reported.
        Throwable cause = e instanceof CompletionException && e.getCause() != null ? e.getCause() : e;
        return cause.getMessage();
    }

    private String strategy(MixComputeTaskDto task) {
        return isBlank(task.getPublishStrategy()) ? STRATEGY_UPDATE_FALLBACK : task.getPublishStrategy();
    }

    /**
     * Strategy to statements: update gives (UPDATE, null), overwrite gives (INSERT OVERWRITE,
     * null), update_fallback gives (UPDATE, INSERT OVERWRITE). Only the overwrite statement needs
     * a live column lookup, so the update strategy contacts MaxCompute here only through AI-free
     * compilation.
     */
    private Statements buildStatements(MixComputeTaskDto task) {
        String strategy = strategy(task);
        // Unknown strategies are rejected when SQL is built, not when the task is saved.
        if (!List.of(STRATEGY_UPDATE_FALLBACK, STRATEGY_UPDATE, STRATEGY_OVERWRITE).contains(strategy)) {
            throw new IllegalArgumentException("Unknown publish strategy: " + strategy);
        }
        Map<String, String> expressions = compileExpressions(task);
        String update = STRATEGY_OVERWRITE.equals(strategy) ? null : updateSql(task, expressions);
        String overwrite = STRATEGY_UPDATE.equals(strategy) ? null : overwriteSql(task, expressions);
        return update != null ? new Statements(update, overwrite) : new Statements(overwrite, null);
    }

    /** Target column (lower case) to the SQL expression the pipeline computes for it. */
    private Map<String, String> compileExpressions(MixComputeTaskDto task) {
        if (isBlank(task.getTableName())) {
            throw new IllegalArgumentException("Task has no table: " + task.getId());
        }
        List<MixComputeTaskDto.PipelineStepDto> steps = task.getPipeline() != null ? task.getPipeline().getSteps() : null;
        if (steps == null || steps.isEmpty()) {
            throw new IllegalArgumentException("Task has no operators: " + task.getId());
        }
        // LinkedHashMap keeps targets in first-written order, which sets the order of SET
        // assignments; rewriting a target keeps its first position.
        Map<String, String> expressions = new LinkedHashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            MixComputeTaskDto.PipelineStepDto step = steps.get(i);
            OperatorDto op = findOperator(step.getOperatorId());
            if (isBlank(step.getColumn())) {
                throw new IllegalArgumentException("Step " + (i + 1) + " (" + op.getId() + ") has no column");
            }
            String column = step.getColumn().toLowerCase(Locale.ROOT);
            // Input is the expression an earlier step already wrote to this column, or the quoted
            // column itself. If step 1 uses TRIM(${input}) on name and step 2 uses UPPER(${input})
            // on name with output name_up, step 2 compiles to UPPER(TRIM(`name`)) and both name
            // and name_up are assigned.
            String input = expressions.getOrDefault(column, quote(column));
            // A non-blank prompt takes precedence over sqlTemplate, so an operator with both goes
            // to the model.
            String expression = isBlank(op.getPrompt())
                    ? fill(op.getSqlTemplate(), op, input, step.getParams(), true)
                    : generateExpression(op, input, step.getParams());
            String target = isBlank(step.getOutputColumn()) ? column : step.getOutputColumn().toLowerCase(Locale.ROOT);
            // A later step writing the same target replaces the earlier expression.
            expressions.put(target, expression);
        }
        return expressions;
    }

    /** Asks the LLM for the expression of an operator that has a prompt. */
    private String generateExpression(OperatorDto op, String input, Map<String, Object> params) {
        // Fails before any model call when no model is configured.
        if (!llmClient.isConfigured()) {
            throw new IllegalStateException("Operator " + op.getId() + " needs the AI model; configure AI first");
        }
        // Prompt placeholders are filled as plain text, and the input expression is appended on
        // its own line.
        String reply = llmClient.chat(AI_SYSTEM_PROMPT, fill(op.getPrompt(), op, input, params, false)
                + "\nInput expression: " + input + "\n");
        String expression = reply == null ? "" : reply.trim();
        // With a fence present, keeps the text from the line after the first fence up to the next
        // fence; a reply of three backticks, sql, newline, x + 1, newline, three backticks becomes
        // x + 1. With no newline after the fence or no closing fence, the backticks are simply
        // removed.
        int fence = expression.indexOf("```");
        if (fence >= 0) {
            int start = expression.indexOf('\n', fence);
            int end = expression.indexOf("```", fence + 3);
            expression = start >= 0 && end > start ? expression.substring(start + 1, end) : expression.replace("```", "");
        }
        expression = expression.trim();
        // Removes trailing semicolons one at a time, spaces between them included, because the
        // expression is embedded in a larger statement.
        while (expression.endsWith(";")) {
            expression = expression.substring(0, expression.length() - 1).trim();
        }
        if (expression.isEmpty()) {
            throw new IllegalStateException("The AI model returned no expression for operator " + op.getId());
        }
        // Parentheses keep the expression whole when a later template wraps it: a + b fed into
        // ${input} * 2 gives (a + b) * 2.
        return "(" + expression + ")";
    }

    /** Replaces ${input} and ${param}; as SQL, values are rendered by the parameter's type. */
    private String fill(String template, OperatorDto op, String input, Map<String, Object> params, boolean asSql) {
        // Scans placeholders left to right; ${input} takes the given input and every other name
        // resolves through paramValue. quoteReplacement keeps dollar signs and backslashes in
        // values literal.
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String value = "input".equals(name) ? input : paramValue(op, name, params, asSql);
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * The value comes from the step's params, then the parameter's default, then empty text. As
     * SQL, number is parsed and printed plainly (1e3 becomes 1000), column becomes a backquoted
     * name, and any other type a single-quoted string.
     */
    private String paramValue(OperatorDto op, String name, Map<String, Object> params, boolean asSql) {
        OperatorDto.OperatorParamDto def = op.getParams() == null ? null
                : op.getParams().stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
        // A placeholder naming no declared parameter is an error, in prompts as well as templates.
        if (def == null) {
            throw new IllegalArgumentException("Operator " + op.getId() + " uses undefined parameter " + name);
        }
        Object raw = params != null ? params.get(name) : null;
        String value = raw != null ? String.valueOf(raw) : def.getDefaultValue();
        // Fails when the resolved value is blank, even if that blank came from the default.
        if (def.isRequired() && isBlank(value)) {
            throw new IllegalArgumentException("Operator " + op.getId() + " needs parameter " + name);
        }
        if (value == null) {
            value = "";
        }
        if (!asSql) {
            return value;
        }
        String type = def.getType() == null ? "string" : def.getType();
        switch (type) {
            case "number":
                try {
                    // Trims before parsing; an empty or non-numeric value fails compilation.
                    return new BigDecimal(value.trim()).toPlainString();
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Parameter " + name + " of operator " + op.getId() + " is not a number: " + value);
                }
            case "column":
                return quote(value);
            default:
                // Backslashes are doubled first, then quotes escaped, so O'Brien becomes
                // 'O\'Brien'.
                return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
        }
    }

    /**
     * A single UPDATE assigning every target column, e.g. UPDATE `p`.`t` SET `name` = (expr),
     * `name_up` = (expr2); in the order targets were first written.
     */
    private String updateSql(MixComputeTaskDto task, Map<String, String> expressions) {
        String assignments = expressions.entrySet().stream()
                .map(e -> quote(e.getKey()) + " = " + e.getValue())
                .collect(Collectors.joining(", "));
        return "UPDATE " + tableRef(task) + " SET " + assignments + ";";
    }

    /** Rewrites every row of the table, computed columns replaced; partitions are written dynamically. */
    private String overwriteSql(MixComputeTaskDto task, Map<String, String> expressions) {
        // Needs the live column list: it checks every target exists and rebuilds the full select
        // list in the table's column order.
        Odps odps = connectionService.getClient(task.getConnectionId());
        List<ColumnDTO> columns = catalogService.getTableColumns(odps, task.getProject(),
                isBlank(task.getSchemaName()) ? null : task.getSchemaName(), task.getTableName());
        Set<String> names = columns.stream().map(c -> c.getName().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        for (String target : expressions.keySet()) {
            // The select list below covers only the table's own columns, so without this check an
            // unknown target would be silently dropped.
            if (!names.contains(target)) {
                throw new IllegalArgumentException("Column " + target + " does not exist in " + task.getTableName());
            }
        }
        List<String> select = new ArrayList<>();
        List<String> partitions = new ArrayList<>();
        for (ColumnDTO c : columns) {
            String expression = expressions.get(c.getName().toLowerCase(Locale.ROOT));
            // Computed columns keep their name through AS; all others are copied unchanged.
            select.add(expression != null ? expression + " AS " + quote(c.getName()) : quote(c.getName()));
            // Partition columns are named without values, so each row's partition comes from its
            // own selected values.
            if (c.getIsPartition()) {
                partitions.add(quote(c.getName()));
            }
        }
        String table = tableRef(task);
        // For columns id, name and ds with ds a partition and name computed, this gives INSERT
        // OVERWRITE TABLE `p`.`t` PARTITION (`ds`) SELECT `id`, (expr) AS `name`, `ds` FROM
        // `p`.`t`;
        return "INSERT OVERWRITE TABLE " + table
                + (partitions.isEmpty() ? "" : " PARTITION (" + String.join(", ", partitions) + ")")
                + " SELECT " + String.join(", ", select) + " FROM " + table + ";";
    }

    /**
     * project.schema.table, with the schema part left out when blank.
     */
    private String tableRef(MixComputeTaskDto task) {
        return quote(task.getProject()) + "."
                + (isBlank(task.getSchemaName()) ? "" : quote(task.getSchemaName()) + ".")
                + quote(task.getTableName());
    }

    /**
     * Wraps in backquotes and doubles any backquote inside, so a`b becomes `a``b`.
     */
    private static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    private MixComputeTaskDto requireTask(String taskId) {
        return taskRepository.findById(taskId)
                .orElseThrow(() -> new IllegalArgumentException("Task not found: " + taskId));
    }

    private static void requireText(String value, String field) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(field + " is required");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
