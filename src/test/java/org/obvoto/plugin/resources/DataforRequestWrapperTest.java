/*
 * Checks the request wrapper on a mock POST: encrypted parameter values come back as plain text,
 * other values pass unchanged, arrays are decoded value by value, and the body reads more than
 * once.
 */
package org.obvoto.plugin.resources;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.obvoto.plugin.util.EncodeUtil;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.util.StreamUtils;

public class DataforRequestWrapperTest {

    @Test
    public void encryptedParametersReadPlainAndTheBodyReadsAgain() throws Exception {
        // The value is Base64 of UTF-8 text and then encrypted, so getting back a&b 中 needs both
        // layers undone, the non-ASCII character included.
        String secret = ExtendedJAXRSPluginServletTest.encrypt(
                Base64.getEncoder().encodeToString("a&b 中".getBytes(StandardCharsets.UTF_8)));
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/x");
        request.addParameter("secret", secret);
        request.addParameter("plain", "a+b");
        request.addParameter("many", secret, "abc");
        request.setContent("{\"a\":1}".getBytes(StandardCharsets.UTF_8));

        DataforRequestWrapper wrapper = new DataforRequestWrapper(request);

        assertEquals("a&b 中", wrapper.getParameter("secret"));
        assertEquals("a+b", wrapper.getParameter("plain"));
        assertArrayEquals(new String[] {"a&b 中", "abc"}, wrapper.getParameterValues("many"));
        // Two passes: a second getInputStream must again yield the whole body, not a used-up
        // stream.
        for (int i = 0; i < 2; i++) {
            assertEquals("{\"a\":1}", StreamUtils.copyToString(wrapper.getInputStream(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void shareidThatDoesNotDecryptNamesNobody() {
        // A share id that fails to decrypt is expected to give null rather than an exception.
        assertNull(EncodeUtil.analysisUserFormShareid("00112233445566778899aabbccddeeff"));
    }
}
