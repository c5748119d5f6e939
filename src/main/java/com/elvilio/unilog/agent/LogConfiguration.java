/*
 * Registers the two request filters as Spring beans and holds the log directory prefix read from
 * unilog.logFilePath, but only when the property unilog.enabled has the exact text true.
 */
package com.elvilio.unilog.agent;

import com.elvilio.unilog.agent.filter.HttpInboundFilter;
import com.elvilio.unilog.agent.filter.InboundRequestFilter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
@ConditionalOnExpression("'${unilog.enabled}' == 'true'")
public class LogConfiguration {

    /**
     * Used as a raw prefix: HttpInboundFilter appends the hour folder name straight onto it, so
     * without a trailing separator the folders land beside this path instead of inside it.
     */
    @Value("${unilog.logFilePath}")
    private String logFilePath;

    @Bean
    public InboundRequestFilter inboundRequestFilter() {
        return new InboundRequestFilter();
    }

    @Bean
    public HttpInboundFilter httpInboundFilter() {
        return new HttpInboundFilter();
    }

    public String getLogFilePath() {
        return logFilePath;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }
}
