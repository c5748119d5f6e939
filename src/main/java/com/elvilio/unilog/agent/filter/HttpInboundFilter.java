/*
 * Runs as a Zuul post filter that turns each routed exchange into an HttpInboundLog record and
 * publishes it as JSON to RabbitMQ. The request and response bodies are copied into memory, then
 * written by a shared thread pool into a new per-request folder under the configured directory,
 * and the record stores those file paths, not the bytes. The response stream is drained and
 * replaced so the client still gets the body. Any exception is logged and swallowed, so the
 * gateway response goes on and no message is sent for that request.
 */
package com.elvilio.unilog.agent.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvilio.unilog.agent.LogConfiguration;
import com.elvilio.unilog.agent.entities.HttpInboundLog;
import com.elvilio.unilog.agent.mq.RabbitConfiguration;
import com.netflix.util.Pair;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.http.HttpServletRequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 记录所有请求过来的详细日志， 包括  请求地址、请求参数、请求头部、请求体、用户ip、请求结果头部、响应体， 请求结果状态码、 请求时间间隔、 请求耗时
 */
public class HttpInboundFilter extends ZuulFilter {
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Shared by every request, and each request submits two write jobs; jobs beyond the thread
     * count wait in the pool's unbounded queue.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(1000);

    @Autowired
    private LogConfiguration logConfiguration;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private RabbitConfiguration rabbitConfiguration;

    @Override
    public String filterType() {
        // A post filter runs after the routed service has answered, so the status, origin headers
        // and response stream are already in the context.
        return "post";
    }

    @Override
    public int filterOrder() {
        return 1;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        RequestContext ctx = RequestContext.getCurrentContext();
        HttpServletRequest request = ctx.getRequest();
        HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper(request);
        try {
            HttpInboundLog log = new HttpInboundLog();

            // 请求体
            ServletInputStream requestInputStream = requestWrapper.getInputStream();
            // The whole body is held in memory; if no stream is returned, an empty request file is
            // still written.
            ByteArrayOutputStream requestBodyOut = new ByteArrayOutputStream();
            if (requestInputStream != null) {
                IOUtils.copy(requestInputStream, requestBodyOut);
            }

            // 响应
            InputStream responseDataStream = ctx.getResponseDataStream();

            // Created before both write jobs so request and response share one folder; the path
            // ends in a separator, so appending request or response names a file inside it.
            String logFilePath = generateLogFilePath();
            // 保存请求入参
            pool.submit(new WriteFileJob("request", logFilePath, requestBodyOut.toByteArray()));
            log.setRequestBody(logFilePath + "request");

            ByteArrayOutputStream responseBodyOut = new ByteArrayOutputStream();
            if (responseDataStream != null) {
                // This drains the response stream; the same bytes are put back at once, before any
                // step below can fail, or the client would get an empty response.
                IOUtils.copy(responseDataStream, responseBodyOut);
                ctx.setResponseDataStream(new ByteArrayInputStream(responseBodyOut.toByteArray()));
            }

            // http响应状态码
            log.setStatusLine(ctx.getResponseStatusCode() + "");

            // 设置url
            log.setUrl(requestWrapper.getRequestURL().toString());

            // 设置来源ip
            String remoteIp = ctx.getRequest().getHeader("remoteip");
            // A non-empty remoteip header wins over the socket address; an empty header counts as
            // missing.
            if (remoteIp == null || "".equals(remoteIp)) {
                remoteIp = requestWrapper.getRemoteAddr();
            }
            log.setRemoteIP(remoteIp);

            // 设置请求发往时间
            log.setRequestTime((Date) ctx.get("_requestTime"));

            // 保存请求参数
            StringBuilder requestParameters = new StringBuilder();
            // Builds name=value pairs joined by &, e.g. a=1&b=2 after the trailing & is cut;
            // getParameter returns only a name's first value, so a=1&a=2 is logged as a=1, and
            // values are not re-encoded.
            Enumeration<String> parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                requestParameters.append(parameterName).append("=").append(request.getParameter(parameterName)).append("&");
            }
            if (requestParameters.length() > 0) {
                requestParameters.deleteCharAt(requestParameters.length() - 1);
            }
            log.setRequestParameters(requestParameters.toString());

            // 保存请求头部
            JSONObject requestHeader = new JSONObject();
            // getHeader also gives only the first value of a header that appears more than once.
            Enumeration<String> headerNames = ctx.getRequest().getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                requestHeader.put(headerName, ctx.getRequest().getHeader(headerName));
            }
            log.setRequestHeader(requestHeader.toString());

            // 获取响应头
            JSONObject responseHeaders = new JSONObject();
            List<Pair<String, String>> originResponseHeaders = ctx.getOriginResponseHeaders();
            for (Pair<String, String> pair : originResponseHeaders) {
                responseHeaders.put(pair.first(), pair.second());
            }
            // 设置请求处理系统
            log.setSystem((String) responseHeaders.get("X-Zuul-ServiceId"));

            log.setResponseHeader(responseHeaders.toString());

            // 响应体
            log.setResponseBody(logFilePath + "response");

            pool.submit(new WriteFileJob("response", logFilePath, responseBodyOut.toByteArray()));

            Date responseTime = new Date();
            log.setResponseTime(responseTime);

            // 耗时
            log.setDuring(responseTime.getTime() - log.getRequestTime().getTime());

            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter stringWriter = new StringWriter();
            // Jackson serializes the record through its getters.
            objectMapper.writeValue(stringWriter, log);
            sendMsg(stringWriter.toString());
        } catch (Exception e) {
            // The filter still returns normally, and write jobs already submitted keep running.
            logger.error(this.getClass().getName(), e);
        }
        return null;
    }

    // 发送消息到mq
    private void sendMsg(String content) {
        MessageProperties p = new MessageProperties();
        // The queue name serves both as the logType header and, below, as the routing key.
        p.setHeader("logType", rabbitConfiguration.getQueueName());
        // getBytes uses the platform default charset.
        Message message = new Message(content.getBytes(), p);
        rabbitTemplate.convertAndSend(rabbitConfiguration.getExchangeName(), rabbitConfiguration.getQueueName(), message);
    }

    private String generateLogFilePath() {
        Calendar now = Calendar.getInstance();
        // Layout is <logFilePath><yyyyMMddHH>/<32 hex chars>/. Each request gets its own folder
        // holding the files request and response.
        String fullPath = getDirPathByTime(now) + UUID.randomUUID().toString().replace("-", "") + File.separator;
        File dir = new File(fullPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Called after fullPath is built because it moves the shared Calendar forward one hour.
        autoMakeNextHourDir(now);
        return fullPath;
    }

    // 提前建好下一个小时的目录
    private void autoMakeNextHourDir(Calendar now) {
        // Rolls over as needed, so hour 23 becomes hour 00 of the next day.
        now.add(Calendar.HOUR, 1);
        File dir = new File(getDirPathByTime(now));
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    private String getDirPathByTime(Calendar now) {
        // Hour-level bucket in the default time zone, e.g. a prefix /logs/ at 14:xx gives /logs/
        // followed by the date and 14, then a separator.
        return logConfiguration.getLogFilePath() + new SimpleDateFormat("yyyyMMddHH").format(now.getTime()) + File.separator;
    }

    private String saveMsg(byte[] content, String type, String filePath) {
        File file = new File(filePath + type);
        try {
            // Parent folders are created if missing; a failure is only logged, and the published
            // record still points at the path.
            FileUtils.writeByteArrayToFile(file, content);
        } catch (IOException e) {
            logger.error(this.getClass().getName(), e);
            return null;
        }
        return file.getPath();
    }

    /**
     * Carries the body bytes to the pool so the file writes happen off the request thread.
     */
    class WriteFileJob implements Runnable {
        private String filePath;
        private byte[] content;
        private String type;

        /**
         * Parameters come in the order type, path, bytes, e.g. ("request", path, body).
         */
        public WriteFileJob(String type, String filePath, byte[] content) {
            this.filePath = filePath;
            this.content = content;
            this.type = type;
        }

        @Override
        public void run() {
            saveMsg(content, type, filePath);
        }
    }

}
