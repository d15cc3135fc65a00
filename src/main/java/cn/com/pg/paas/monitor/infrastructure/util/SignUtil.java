package cn.com.pg.paas.monitor.infrastructure.util;

import cn.com.pg.paas.monitor.domain.properties.StreamApiProperties;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Signs a stream API request: the parameters sorted by name, joined as k=v&amp;..., followed by
 * the secret, hashed with SHA-256 as lower-case hex.
 */
public class SignUtil {
    @Autowired
    private StreamApiProperties streamApiProperties;

    /**
     * The parameters sent with every request: appId, timestamp (milliseconds) and a nonce.
     */
    public Map<String, Object> createParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("appId", streamApiProperties.getAppId());
        param.put("timestamp", System.currentTimeMillis());
        param.put("nonce", UUID.randomUUID().toString().replace("-", ""));
        return param;
    }

    public String sign(Map<String, Object> param) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, Object> entry : new TreeMap<>(param).entrySet()) {
            content.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        content.append(streamApiProperties.getSecret());
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.toString().getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
