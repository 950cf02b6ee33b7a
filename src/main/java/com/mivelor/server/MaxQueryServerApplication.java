/*
 * Starts the Spring application context from this class, with auto-configuration and component
 * scanning, and turns on processing of scheduled tasks.
 */
package com.mivelor.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * MaxQuery Java 主应用入口
 */
@SpringBootApplication
@EnableScheduling
public class MaxQueryServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(MaxQueryServerApplication.class, args);
    }
}
