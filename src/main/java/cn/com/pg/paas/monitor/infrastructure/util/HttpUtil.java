/*
 * Sends a signed JSON POST and returns the response body as text. restPost signs the serialized
 * payload together with the parameters from SignUtil.createParam. It then sends the JSON as the
 * body, with the remaining parameters and the signature in the query string and the subscription
 * key in a header.
 */
package cn.com.pg.paas.monitor.infrastructure.util;

import cn.com.pg.paas.monitor.domain.properties.StreamApiProperties;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpUtil {

    @Autowired
    private StreamApiProperties streamApiProperties;
    @Autowired
    private SignUtil signUtil;
    @Autowired
    private LoggerUtil loggerUtil;
    @Autowired
    private JsonUtil jsonUtil;

    public String restPost(String url, Object params) {

        String result = "";
        String subscriptionKey = streamApiProperties.getSubscriptionKey();
        Map<String, Object> queryParams = signUtil.createParam();
        queryParams.put("body", jsonUtil.toJson(params));

        // If signing throws, the error is only logged and the request still goes out without a
        // sign parameter.
        try {
            queryParams.put("sign", signUtil.sign(queryParams));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            loggerUtil.error(HttpUtil.class, e);
        }
        // The body takes part in the signature but is not sent as a query parameter; it travels
        // only as the request body.
        queryParams.remove("body");
        String jsonObj = jsonUtil.toJson(params);
        HttpResponse<String> response = null;
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/json;");
        headers.put("Ocp-Apim-Subscription-Key", subscriptionKey);
        try {
            response = Unirest.post(url).headers(headers)
                    .queryString(queryParams).body(jsonObj).asString();
        } catch (UnirestException e) {
            loggerUtil.error(HttpUtil.class, e);
            // When the request cannot be sent, callers receive this fixed text instead of an
            // exception.
            return "restPost error";
        }
        Object body = response.getBody();
        return body.toString();
    }
}
