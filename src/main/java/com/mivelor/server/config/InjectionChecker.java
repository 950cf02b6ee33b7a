/*
 * Runs once after bean construction and only writes a debug message saying the injection checker
 * is disabled; it checks nothing.
 */
package com.mivelor.server.config;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class InjectionChecker {

    private static final Logger log = LoggerFactory.getLogger(InjectionChecker.class);

    @PostConstruct
    public void checkInjectionStyle() {
        log.debug("依赖注入检查器已禁用");
    }
}
