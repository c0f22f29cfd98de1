package pl.galmelix.szafirhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class CommandParseTest {

    @Test
    public void b64KeysAreDecodedAndOtherKeysPassUnchanged() {
        String text = "zażółć gęślą jaźń & <xml/>";
        String b64 = Base64.getEncoder().encodeToString(URLEncoder.encode(text, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
        Command command = Command.parse("{\"command\":\"startComponent\",\"settings_b64\":\"" + b64
                + "\",\"settings_xml\":\"a%20b+c\",\"debug\":false,\"js_version\":null}");

        assertEquals(Command.START_COMPONENT, command);
        assertEquals(text, command.getParam("settings_b64"));
        assertEquals("a%20b+c", command.getParam("settings_xml"));
        assertEquals(Boolean.FALSE, command.getBooleanParam("debug"));
        assertFalse(command.hasParam("js_version"));
    }
}
