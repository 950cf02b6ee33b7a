/*
 * Built-in authentication provider that builds an ODPS client from an endpoint, a project and an
 * AccessKey pair entered in a form. getFormSchema describes the form fields, and createOdpsClient
 * checks the submitted values and hands an AliyunAccount to OdpsClientFactory. getPersistentData
 * flattens the same values into strings, so restoreOdpsClient can rebuild the client later by
 * passing them back through createOdpsClient. As a Spring component it reaches PluginManager
 * through the injected list of built-in providers.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.odps.Odps;
import com.aliyun.odps.account.AliyunAccount;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.service.OdpsClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * AccessKey认证提供者 - 内置实现
 * 支持通过ODPS REST API连接MaxCompute
 */
@Component
public class AkSkAuthProvider implements AuthProviderExtension {
    
    /**
     * Performs the actual client construction; this class only checks inputs and wraps failures.
     */
    private final OdpsClientFactory odpsClientFactory;
    
    public AkSkAuthProvider(OdpsClientFactory odpsClientFactory) {
        this.odpsClientFactory = odpsClientFactory;
    }
    
    @Override
    public String getId() {
        // Used as the registry key in PluginManager and written as authType in persisted data; a
        // plugin registering the same id would replace this provider.
        return "AK_SK";
    }
    
    @Override
    public String getDisplayName() {
        return "AccessKey 鉴权";
    }
    
    @Override
    public String getDescription() {
        return "通过 ODPS REST API 连接 MaxCompute 服务。需要有效的 AccessKey 和项目访问权限。";
    }
    
    @Override
    public String getIcon() {
        return "Key";
    }
    
    @Override
    public int getPriority() {
        // Sorts ahead of any provider with a lower priority in PluginManager's provider lists.
        return 100;
    }
    
    @Override
    public boolean isAvailable() {
        return true; // 内置方式始终可用
    }
    
    // 预定义的地域端点列表
    private static final List<SelectOption> REGIONS = List.of(
        new SelectOption("华东 1（杭州）", "http://service.cn-hangzhou.maxcompute.aliyun.com/api"),
        new SelectOption("华东 1 金融云（杭州）", "https://service.cn-hangzhou-finance.maxcompute.aliyun.com/api"),
        new SelectOption("华东 2（上海）", "http://service.cn-shanghai.maxcompute.aliyun.com/api"),
        new SelectOption("华东 2 金融云（上海）", "https://service.cn-shanghai-finance-1.maxcompute.aliyun.com/api"),
        new SelectOption("华北 2（北京）", "http://service.cn-beijing.maxcompute.aliyun.com/api"),
        new SelectOption("华北 2 政务云（北京）", "https://service.cn-north-2-gov-1.maxcompute.aliyun.com/api"),
        new SelectOption("华北 3（张家口）", "https://service.cn-zhangjiakou.maxcompute.aliyun.com/api"),
        new SelectOption("华北 6（乌兰察布）", "https://service.cn-wulanchabu.maxcompute.aliyun.com/api"),
        new SelectOption("华南 1（深圳）", "http://service.cn-shenzhen.maxcompute.aliyun.com/api"),
        new SelectOption("华南 1 金融云（深圳）", "https://service.cn-shenzhen-finance-1.maxcompute.aliyun.com/api"),
        new SelectOption("西南 1（成都）", "https://service.cn-chengdu.maxcompute.aliyun.com/api"),
        new SelectOption("中国香港", "http://service.cn-hongkong.maxcompute.aliyun.com/api"),
        new SelectOption("新加坡", "http://service.ap-southeast-1.maxcompute.aliyun.com/api"),
        new SelectOption("马来西亚（吉隆坡）", "https://service.ap-southeast-3.maxcompute.aliyun.com/api"),
        new SelectOption("印度尼西亚（雅加达）", "https://service.ap-southeast-5.maxcompute.aliyun.com/api"),
        new SelectOption("日本（东京）", "https://service.ap-northeast-1.maxcompute.aliyun.com/api"),
        new SelectOption("韩国（首尔）", "https://service.ap-northeast-2.maxcompute.aliyun.com/api"),
        new SelectOption("德国（法兰克福）", "https://service.eu-central-1.maxcompute.aliyun.com/api"),
        new SelectOption("英国（伦敦）", "https://service.eu-west-1.maxcompute.aliyun.com/api"),
        new SelectOption("美国（硅谷）", "https://service.us-west-1.maxcompute.aliyun.com/api"),
        new SelectOption("美国（弗吉尼亚）", "https://service.us-east-1.maxcompute.aliyun.com/api"),
        new SelectOption("墨西哥", "https://service.na-south-1.maxcompute.aliyun.com/api"),
        new SelectOption("阿联酋（迪拜）", "https://service.me-east-1.maxcompute.aliyun.com/api")
    );
    
    @Override
    public AuthFormSchema getFormSchema() {
        // Field names here must match the keys read in createOdpsClient and getPersistentData. The
        // endpoint field has a default but is not marked required, so an empty endpoint is caught
        // only later by createOdpsClient.
        List<FormField> fields = List.of(
            FormField.select("endpoint", "地域 / Endpoint")
                     .defaultValue("http://service.cn-hangzhou.maxcompute.aliyun.com/api")
                     .options(REGIONS),
            FormField.text("project", "项目名称 (Project)")
                     .required()
                     .placeholder("MaxCompute 项目名称"),
            FormField.text("accessKeyId", "AccessKey ID")
                     .required()
                     .placeholder("LTAI5t..."),
            FormField.password("accessKeySecret", "AccessKey Secret")
                     .required()
                     .placeholder("••••••••")
        );
        
        return new AuthFormSchema(fields, true);
    }
    
    @Override
    public Odps createOdpsClient(Map<String, Object> formData) throws AuthenticationException {
        // The casts assume string values; a non-string value under one of these keys throws
        // ClassCastException before the checks below run, and it is not turned into an
        // AuthenticationException.
        String endpoint = (String) formData.get("endpoint");
        String project = (String) formData.get("project");
        String accessKeyId = (String) formData.get("accessKeyId");
        String accessKeySecret = (String) formData.get("accessKeySecret");
        
        // Checks run in field order and stop at the first missing or empty value, so only one
        // message is reported at a time.
        if (endpoint == null || endpoint.isEmpty()) {
            throw new AuthenticationException("Endpoint 不能为空");
        }
        if (project == null || project.isEmpty()) {
            throw new AuthenticationException("项目名称不能为空");
        }
        if (accessKeyId == null || accessKeyId.isEmpty()) {
            throw new AuthenticationException("AccessKey ID 不能为空");
        }
        if (accessKeySecret == null || accessKeySecret.isEmpty()) {
            throw new AuthenticationException("AccessKey Secret 不能为空");
        }
        
        // Any failure from the account or the factory is rethrown as AuthenticationException with
        // the original as cause, so callers handle a single exception type.
        try {
            AliyunAccount account = new AliyunAccount(accessKeyId, accessKeySecret);
            return odpsClientFactory.createOdpsClient(account, endpoint, project);
        } catch (Exception e) {
            throw new AuthenticationException("创建 ODPS 客户端失败: " + e.getMessage(), e);
        }
    }
    
    @Override
    public Map<String, String> getPersistentData(Map<String, Object> formData) {
        Map<String, String> data = new HashMap<>();
        // Records which provider produced this data, using the same value getId returns.
        data.put("authType", "AK_SK");
        // A key absent from the form is stored as a null value rather than omitted.
        data.put("endpoint", (String) formData.get("endpoint"));
        data.put("project", (String) formData.get("project"));
        data.put("accessKeyId", (String) formData.get("accessKeyId"));
        data.put("accessKeySecret", (String) formData.get("accessKeySecret"));
        return data;
    }
    
    @Override
    public Odps restoreOdpsClient(Map<String, String> persistentData) throws AuthenticationException {
        // The string map is copied into an Object map to fit createOdpsClient's parameter type;
        // the same checks then apply, so persisted data with a missing field fails just like a
        // fresh form, and the extra authType entry is ignored.
        Map<String, Object> formData = new HashMap<>(persistentData);
        return createOdpsClient(formData);
    }
}
