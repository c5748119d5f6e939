/*
 * Runs first among Zuul pre filters for every request and stamps the arrival time into the
 * request-scoped context.
 */
package com.elvilio.unilog.agent.filter;

import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;

import java.util.Date;

/**
 * 记录请求到达时间，供 HttpInboundFilter 计算 requestTime 和 during
 */
public class InboundRequestFilter extends ZuulFilter {

    @Override
    public String filterType() {
        return "pre";
    }

    @Override
    public int filterOrder() {
        return 0;
    }

    @Override
    public boolean shouldFilter() {
        return true;
    }

    @Override
    public Object run() {
        // HttpInboundFilter reads this key later, and without it that filter's record fails.
        RequestContext.getCurrentContext().set("_requestTime", new Date());
        return null;
    }
}
