/*
 * Holds the record of one proxied exchange as a mutable bean, and its getters let a JSON mapper
 * write each field under the field's own name. The test reads exactly these keys: url,
 * requestParameters, remoteIP, statusLine, system, requestTime, responseTime, during, requestBody
 * and responseBody.
 */
package com.elvilio.unilog.agent.entities;

import java.util.Date;

/**
 * 一次请求的日志记录，由 HttpInboundFilter 填写并以 JSON 发送到 mq
 */
public class HttpInboundLog {
    private String url;
    /**
     * The test expects only the query string, with no leading question mark: "a=1&b=2" for
     * /backend/get?a=1&b=2, and an empty string when there is none.
     */
    private String requestParameters;
    private String requestHeader;
    /**
     * In the test this value is a path to a file holding the raw body bytes, not the body text
     * itself, and responseBody works the same way.
     */
    private String requestBody;
    private String remoteIP;
    /**
     * The test expects just the status code, such as "200".
     */
    private String statusLine;
    private String responseHeader;
    private String responseBody;
    private String system;
    /**
     * Both dates come out as epoch milliseconds in the JSON, which the test reads with asLong.
     */
    private Date requestTime;
    private Date responseTime;
    /**
     * This is a primitive, so it is 0 until it is set; the test only requires it to be
     * non-negative.
     */
    private long during;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(String requestParameters) {
        this.requestParameters = requestParameters;
    }

    public String getRequestHeader() {
        return requestHeader;
    }

    public void setRequestHeader(String requestHeader) {
        this.requestHeader = requestHeader;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public void setRemoteIP(String remoteIP) {
        this.remoteIP = remoteIP;
    }

    public String getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(String statusLine) {
        this.statusLine = statusLine;
    }

    public String getResponseHeader() {
        return responseHeader;
    }

    public void setResponseHeader(String responseHeader) {
        this.responseHeader = responseHeader;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public String getSystem() {
        return system;
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public Date getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public Date getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(Date responseTime) {
        this.responseTime = responseTime;
    }

    public long getDuring() {
        return during;
    }

    public void setDuring(long during) {
        this.during = during;
    }
}
