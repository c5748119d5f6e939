/*
 * Creates the exchange, queue and binding only when unilog.enabled resolves to the exact text
 * true. It also exposes the two configured names so that a publisher can address the exchange and
 * route by the queue name.
 */
package com.elvilio.unilog.agent.mq;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Declares the exchange, the durable queue and their binding (routing key = queue name) that
 * HttpInboundFilter publishes to.
 */
@Configuration
@ConditionalOnExpression("'${unilog.enabled}' == 'true'")
public class RabbitConfiguration {

    @Value("${unilog.mq.exchangeName}")
    private String exchangeName;

    @Value("${unilog.mq.queueName}")
    private String queueName;

    @Bean
    public DirectExchange unilogExchange() {
        return new DirectExchange(exchangeName);
    }

    @Bean
    public Queue unilogQueue() {
        // The second argument makes the queue durable, so it survives a broker restart.
        return new Queue(queueName, true);
    }

    @Bean
    public Binding unilogBinding() {
        // Inside a @Configuration class these calls return the registered beans rather than new
        // instances. The routing key equals the queue name, so a publish keyed with queueName
        // reaches this queue.
        return BindingBuilder.bind(unilogQueue()).to(unilogExchange()).with(queueName);
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getQueueName() {
        return queueName;
    }
}
