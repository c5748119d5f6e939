/*
 * Boots a plain Zuul proxy application. The test uses it both as its SpringBootTest class and,
 * through SpringApplicationBuilder, to start it with the agent switched off.
 */
package com.elvilio.unilog.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;

/**
 * The example host gateway: a plain Zuul proxy that picks the agent up from spring.factories.
 */
@SpringBootApplication
@EnableZuulProxy
public class ExampleGateway {

    public static void main(String[] args) {
        SpringApplication.run(ExampleGateway.class, args);
    }
}
