/*
 * Gives the tests two endpoints: one returns the trace id from the MDC, the other is annotated
 * with SysOperationLog and sleeps briefly before answering.
 */
package cn.com.pg.paas.monitor.testapp;

import cn.com.pg.paas.monitor.SysOperationLog;

import org.slf4j.MDC;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TestController {

    /**
     * Answers with the trace id that this request's log lines carry.
     */
    @GetMapping("/some/path")
    public String traceId() {
        // Null when nothing put a traceId into the MDC on this request's thread.
        return MDC.get("traceId");
    }

    @GetMapping("/operation")
    @SysOperationLog(desc = "an operation")
    public String operation() throws InterruptedException {
        Thread.sleep(50);
        return "done";
    }

    @SysOperationLog(desc = "a failing operation")
    public String failingOperation() {
        throw new IllegalStateException("failed on purpose");
    }
}
