package com.prilavia.zipyandroid.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The scrubbing and request-type rules that network capture rests on. */
public class HelperTest {
    private static final List<String> KEYS = Arrays.asList("password", "token");

    @Test
    public void scrubJsonMasksKeysOfAnyCaseWithinTheDepthLimit() {
        assertEquals("{\"a\":{\"token\":\"xxxx\"}}", Helper.scrubJson("{\"a\":{\"token\":1}}", KEYS, 2));
        assertEquals("{\"a\":{\"b\":{\"token\":1}}}", Helper.scrubJson("{\"a\":{\"b\":{\"token\":1}}}", KEYS, 2));
        assertEquals("{\"PassWord\":\"xxxx\",\"user\":\"ada\"}",
                Helper.scrubJson("{\"PassWord\":{\"old\":\"x\"},\"user\":\"ada\"}", KEYS, 3));
    }

    @Test
    public void scrubJsonWalksArraysAndLeavesNonJsonAlone() {
        assertEquals("{\"list\":[{\"password\":\"xxxx\"},{\"ok\":1}]}",
                Helper.scrubJson("{\"list\":[{\"password\":\"p\"},{\"ok\":1}]}", KEYS, 3));
        assertEquals("user=ada&password=x", Helper.scrubJson("user=ada&password=x", KEYS, 3));
    }

    @Test
    public void sanitizeHeadersMasksListedKeysAndKeepsOtherLines() {
        String headers = "AUTHORIZATION: Bearer abc\nHost: a:8080\nno colon here\n";
        assertEquals("AUTHORIZATION: xxxx\nHost: a:8080\nno colon here",
                Helper.sanitizeHeaders(headers, Helper.parseScrubbingKeys("authorization,auth")));
    }

    @Test
    public void requestTypeIsGraphQlRestOrTheContentType() {
        assertEquals("GraphQL", Helper.getRequestType("https://x.example/graphql", "application/json"));
        assertEquals("REST", Helper.getRequestType("https://x.example/users", ""));
        assertEquals("text/plain", Helper.getRequestType("https://x.example/users", "text/plain"));
    }
}
