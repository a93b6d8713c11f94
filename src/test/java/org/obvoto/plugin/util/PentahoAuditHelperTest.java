/*
 * Binds a session for suzy with id s1 to the thread and sends System.out into a buffer before each
 * test, because AuditHelper prints each row there, then restores both afterwards. Rows are split
 * on newlines and tabs so fields can be checked by position.
 */
package org.obvoto.plugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.pentaho.platform.engine.core.system.PentahoSessionHolder;
import org.pentaho.platform.engine.core.system.SimpleSession;

public class PentahoAuditHelperTest {

    /**
     * Keeps the real System.out so unbind can restore it; without that, later tests would print
     * into this buffer.
     */
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream rows = new ByteArrayOutputStream();
    private final PentahoAuditHelper helper = new PentahoAuditHelper();

    @Before
    public void bind() {
        PentahoSessionHolder.setSession(new SimpleSession("suzy", "s1"));
        System.setOut(new PrintStream(rows, true));
    }

    @After
    public void unbind() {
        System.setOut(out);
        PentahoSessionHolder.setSession(null);
    }

    @Test
    public void startAndEndRowsShareOneUuidAndTheEndCarriesSeconds() {
        Map<String, Object> msg = helper.startAudit("p1", "query");
        // Moves the start back 2500 ms, so the end row's duration in field 8 should lie between
        // 2.5 and 3 seconds, allowing for the test's own run time.
        msg.put("start", (Long) msg.get("start") - 2500);
        helper.endAudit(msg);

        String[] lines = rows.toString().split("\n");
        assertEquals(2, lines.length);
        String[] start = lines[0].split("\t");
        String[] end = lines[1].split("\t");
        // Field 0 holds AuditHelper's "audit: " prefix joined to the session id.
        assertEquals("audit: s1", start[0]);
        assertEquals("suzy", start[1]);
        assertEquals("query", start[2]);
        assertEquals("p1", start[4]);
        assertEquals("instance_start", start[5]);
        assertEquals("instance_end", end[5]);
        // The uuid kept in the map must appear as the instance id, field 6, of both rows.
        assertEquals(msg.get("uuid").toString(), start[6]);
        assertEquals(start[6], end[6]);
        float seconds = Float.parseFloat(end[8]);
        assertTrue(end[8], seconds >= 2.5f && seconds < 3f);
    }

    @Test
    public void noEndRowWithoutAStartRow() {
        Map<String, Object> msg = helper.startAudit("p1", "query");
        // With the uuid removed the helper is expected to skip the end row; reset drops the start
        // row printed just before.
        msg.put("uuid", null);
        rows.reset();
        helper.endAudit(msg);
        assertEquals("", rows.toString());
    }

    @Test
    public void createLogEntryWritesKeyValueLinesAndEmptiesTheMap() {
        Map<String, String> elements = new HashMap<String, String>();
        elements.put("a", "1");
        // Expects one key:value line per entry, and that the call empties the map it is given.
        assertEquals("a:1\n", helper.createLogEntry(elements));
        assertTrue(elements.isEmpty());
    }
}
