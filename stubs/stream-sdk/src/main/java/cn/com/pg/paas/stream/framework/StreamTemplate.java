package cn.com.pg.paas.stream.framework;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

/**
 * Stand-in for the stream SDK's StreamTemplate (the SDK itself is not served by any registry).
 * send appends the message as one line to a file named after the event type id, in the folder
 * given by the system property stream.sdk.dir (default: the temporary folder). Listed in this
 * jar's spring.factories, so an application with this jar has a StreamTemplate bean.
 */
public class StreamTemplate {

    public boolean send(String eventTypeId, String message) {
        Path file = Paths.get(System.getProperty("stream.sdk.dir", System.getProperty("java.io.tmpdir")), eventTypeId);
        try {
            synchronized (StreamTemplate.class) {
                Files.write(file, Collections.singletonList(message), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
