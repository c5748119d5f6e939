/*
 * Starts an in-process echo server as the backend before the Spring context exists, and points the
 * gateway's backend route and log file root at it through dynamic properties. It then sends
 * requests through the gateway and receives the queued JSON records in send order, checking their
 * fields and the body files they point to. Other tests check that both filters are absent when the
 * agent is switched off, and that the client still gets the response when the record fails.
 */
package com.elvilio.unilog.agent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvilio.unilog.agent.filter.HttpInboundFilter;
import com.elvilio.unilog.agent.filter.InboundRequestFilter;
import com.elvilio.unilog.example.ExampleGateway;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.netflix.zuul.context.RequestContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Runs the agent inside the example gateway, against a backend of its own and the real broker.
 */
@SpringBootTest(classes = ExampleGateway.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class HttpInboundFilterTest {
    /**
     * This must match the configured queue name, and every message must carry it in its logType
     * header.
     */
    private static final String QUEUE = "unilog.http.inbound";
    /**
     * It is static because the static properties method fills it before the context starts.
     */
    private static File logRoot;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private AmqpAdmin amqpAdmin;

    @Autowired
    private HttpInboundFilter httpInboundFilter;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 asks the system for any free port, and a backlog of 0 takes the system default.
        HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        backend.createContext("/", exchange -> {
            // ISO-8859-1 maps each byte to one char and back, so any bytes, even invalid UTF-8,
            // come back unchanged after the "echo " prefix.
            byte[] body = ("echo " + IOUtils.toString(exchange.getRequestBody(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        backend.start();
        // Each run gets a fresh directory, so the body files and hour folders it finds come from
        // this run only.
        logRoot = Files.createTempDirectory("unilog").toFile();
        registry.add("backend.ribbon.listOfServers", () -> "localhost:" + backend.getAddress().getPort());
        registry.add("unilog.logFilePath", () -> logRoot.getPath() + File.separator);
    }

    @Test
    void logsEachExchangeAndPassesTheResponseOn() throws Exception {
        // Purging first means the three receives below get this test's messages, not leftovers
        // from earlier runs.
        amqpAdmin.purgeQueue(QUEUE, false);
        HttpHeaders headers = new HttpHeaders();
        headers.set("remoteip", "192.0.2.1");
        // A GET has no body, so the backend answers with just "echo ".
        assertEquals("echo ", rest.exchange("/backend/get?a=1&b=2", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
        assertEquals("echo payload", rest.postForObject("/backend/post", "payload", String.class));
        // Not valid UTF-8: the bytes must reach the client and the files unchanged.
        byte[] latin1 = "caf\u00e9".getBytes(StandardCharsets.ISO_8859_1);
        assertArrayEquals("echo caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), rest.postForObject("/backend/post", latin1, byte[].class));

        // These receives depend on the records arriving in the same order as the three requests.
        JsonNode get = receive("/backend/get", "a=1&b=2", "192.0.2.1");
        assertFile(get.get("requestBody"), "");
        assertFile(get.get("responseBody"), "echo ");
        JsonNode post = receive("/backend/post", "", "127.0.0.1");
        assertFile(post.get("requestBody"), "payload");
        assertFile(post.get("responseBody"), "echo payload");
        JsonNode binary = receive("/backend/post", "", "127.0.0.1");
        assertFile(binary.get("requestBody"), "caf\u00e9");
        assertFile(binary.get("responseBody"), "echo caf\u00e9");

        // The test expects a folder named for the hour after the response, in the default time
        // zone; a response in hour 10 expects the folder for hour 11.
        String nextHour = new SimpleDateFormat("yyyyMMddHH").format(get.get("responseTime").asLong() + 3600_000L);
        assertTrue(new File(logRoot, nextHour).isDirectory());
    }

    @ParameterizedTest
    @ValueSource(strings = {"--unilog.enabled=false", "--spring.config.name=none"})
    void switchedOffRegistersNoFilter(String setting) {
        // The context listens on a random port, and try-with-resources closes it. Setting
        // spring.config.name=none loads no application properties at all, so unilog.enabled is
        // undefined, and the filters must still stay unregistered.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleGateway.class).run(setting, "--server.port=0")) {
            assertTrue(context.getBeansOfType(InboundRequestFilter.class).isEmpty());
            assertTrue(context.getBeansOfType(HttpInboundFilter.class).isEmpty());
        }
    }

    @Test
    void passesTheResponseOnWhenTheRecordFails() throws Exception {
        // RequestContext is bound to the thread, so the filter can be run directly on a hand-built
        // context without any HTTP traffic.
        RequestContext ctx = RequestContext.getCurrentContext();
        ctx.setRequest(new MockHttpServletRequest("POST", "/backend/post"));
        ctx.setResponseDataStream(new ByteArrayInputStream("echo payload".getBytes(StandardCharsets.UTF_8)));
        // No arrival stamp, so the filter fails after it has drained the response.
        httpInboundFilter.run();
        // The client must still be able to read the full body afterwards, so a response stream
        // drained by the filter has to be restored.
        assertEquals("echo payload", IOUtils.toString(ctx.getResponseDataStream(), StandardCharsets.UTF_8));
    }

    private JsonNode receive(String path, String parameters, String remoteIp) throws Exception {
        // The call waits up to 5000 ms and returns null on timeout, which fails the test at the
        // next line.
        Message message = rabbitTemplate.receive(QUEUE, 5000);
        assertEquals(QUEUE, message.getMessageProperties().getHeaders().get("logType"));
        JsonNode log = new ObjectMapper().readTree(message.getBody());
        assertTrue(log.get("url").asText().endsWith(path));
        assertEquals(parameters, log.get("requestParameters").asText());
        assertEquals(remoteIp, log.get("remoteIP").asText());
        assertEquals("200", log.get("statusLine").asText());
        assertEquals("backend", log.get("system").asText());
        assertTrue(log.get("requestTime").asLong() > 0 && log.get("during").asLong() >= 0);
        return log;
    }

    private static void assertFile(JsonNode path, String content) throws Exception {
        File file = new File(path.asText());
        // The test polls up to 50 times at 100 ms intervals, about 5 s in all, because the file
        // may appear only after the message does.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        // Reading as ISO-8859-1 compares the file's bytes one for one with the expected text.
        assertEquals(content, FileUtils.readFileToString(file, StandardCharsets.ISO_8859_1));
    }
}
