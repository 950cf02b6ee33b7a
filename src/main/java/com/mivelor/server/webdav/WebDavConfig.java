/*
 * Registers a single WebDavServlet instance, built around the DavBrowseService bean, with the
 * servlet container for `/dav` and every path below it.
 */
package com.mivelor.server.webdav;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * WebDAV 协议入口配置。
 * 负责把 WebDAV servlet 注册到容器中。
 */
@Configuration
public class WebDavConfig {

    /**
     * 将 `/dav` 及其子路径的所有请求绑定到 {@link WebDavServlet}，并注入 {@link DavBrowseService}。
     */
    @Bean
    public ServletRegistrationBean<WebDavServlet> webDavServlet(DavBrowseService browseService) {
        WebDavServlet servlet = new WebDavServlet(browseService);
        ServletRegistrationBean<WebDavServlet> bean = new ServletRegistrationBean<>(
                servlet,
                // 同时匹配不带尾斜杠的根路径与其下所有子路径。
                "/dav",
                "/dav/*"
        );
        // 启动时即初始化 servlet。
        bean.setLoadOnStartup(1);
        // Load-on-startup 1 makes the container create and initialise the servlet at startup
        // instead of on the first request.
        return bean;
    }
}
