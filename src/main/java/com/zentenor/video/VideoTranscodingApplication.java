/*
 * Starts the Spring Boot application, which scans this package tree for the controllers and
 * components.
 */
package com.zentenor.video;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class VideoTranscodingApplication {
    public static void main(String[] args) {
        SpringApplication.run(VideoTranscodingApplication.class, args);
    }
}
