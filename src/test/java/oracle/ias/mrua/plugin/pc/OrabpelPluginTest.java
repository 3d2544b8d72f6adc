package oracle.ias.mrua.plugin.pc;

import static oracle.ias.mrua.plugin.pc.StandIns.connect;
import static oracle.ias.mrua.plugin.pc.StandIns.execute;
import static oracle.ias.mrua.plugin.pc.StandIns.query;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import oracle.ias.mrua.MRUA;

import org.h2.tools.RunScript;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OrabpelPluginTest {

    /**
     * Both schemas share this connect string; only the user name tells them apart.
     */
    static final String DB = "dbhost.example:1521:xe";
    static final String PLUGIN = OrabpelPlugin.class.getName();
    /**
     * These 5000 bytes, all set to 3 in loadSchemas, are compared byte for byte after the copy.
     */
    static final byte[] SCOPE = new byte[5000];

    @TempDir
    Path dir;
    Connection src;
    Connection tgt;
    String settings;

    @BeforeEach
    void loadSchemas() throws Exception {
        StandIns.useDatabaseFolder(dir);
        src = connect("orabpel", DB);
        tgt = connect("soainfra", DB);
        // The script paths are relative, so the tests must run from the project root.
        RunScript.execute(src, new FileReader("src/main/resources/sql/orabpel-10g.sql"));
        RunScript.execute(tgt, new FileReader("src/main/resources/sql/soainfra-11g.sql"));
        execute(src, "INSERT INTO domain VALUES ('default', 1)",
            "INSERT INTO wftask VALUES ('t1', 1, 'Approve loan', 'ASSIGNED', 'jcooper', TIMESTAMP '2009-01-01 10:00:00', TIMESTAMP '2009-01-02 10:00:00')");
        execute(tgt, "INSERT INTO component VALUES (7, 'default', 'LoanFlow', 'LoanFlow', '1.0')");
        Arrays.fill(SCOPE, (byte) 3);
        addInstance(1, 5, "TIMESTAMP '2009-01-02 10:00:00'");
        addInstance(2, 1, "TIMESTAMP '2009-01-02 10:00:00'"); // still running: not copied
        settings = StandIns.settings(dir, "orabpel");
    }

    @AfterEach
    void close() throws Exception {
        src.close();
        tgt.close();
    }

    /**
     * modified is spliced in as SQL text, either a TIMESTAMP literal or CURRENT_TIMESTAMP, and
     * sets the creation, modify, exception and scope dates. Each instance refers to two documents:
     * doc<cikey> holds an object-stream serialized XML string and raw<cikey> holds plain bytes.
     * Both are stored with bin_format 1.
     */
    void addInstance(int cikey, int state, String modified) throws Exception {
        execute(src, "INSERT INTO cube_instance (cikey, domain_ref, process_id, creation_date, creator, modify_date, state, title, test_run_id) "
            + "VALUES (" + cikey + ", 1, 'LoanFlow', " + modified + ", 'bpeladmin', " + modified + ", " + state + ", 'Loan " + cikey + "', 'run')",
            "INSERT INTO ci_indexes VALUES (" + cikey + ", 'a', 'b', 'c', 'd', 'e', 'f')",
            "INSERT INTO work_item (cikey, node_id, scope_id, count_id, state, label, execution_type, cluster_node_id) VALUES (" + cikey + ", 'BpAss0', 'BpSeq0', 1, 5, 'assign', 2, 'node1')",
            "INSERT INTO wi_exception VALUES (" + cikey + ", 'BpInv0', 'BpSeq0', 2, 1, 3, " + modified + ", 'fault')",
            "INSERT INTO audit_trail VALUES (" + cikey + ", 1, 1, 0, 4, 4, X'01020304')",
            "INSERT INTO attachment_ref VALUES (" + cikey + ", 1, 'att" + cikey + "')",
            "INSERT INTO attachment VALUES ('att" + cikey + "', X'0A0B')",
            "INSERT INTO document_ci_ref VALUES ('doc" + cikey + "', " + cikey + ", 1)",
            "INSERT INTO document_ci_ref VALUES ('raw" + cikey + "', " + cikey + ", 1)");
        PreparedStatement blobs = src.prepareStatement("INSERT INTO cube_scope VALUES (" + cikey + ", 1, " + modified + ", ?)");
        blobs.setBytes(1, SCOPE);
        blobs.execute();
        for (String table : new String[] { "audit_details (cikey, detail_id, doc_ref, bin)", "sync_trail (cikey, bin)", "sync_store (cikey, bin)" }) {
            // Only audit_details takes the extra detail_id and doc_ref values. For cikey 1 this
            // gives "INSERT INTO audit_details (cikey, detail_id, doc_ref, bin) VALUES (1, 1,
            // 'ref', ?)".
            blobs = src.prepareStatement("INSERT INTO " + table + " VALUES (" + cikey + (table.startsWith("audit") ? ", 1, 'ref'" : "") + ", ?)");
            blobs.setBytes(1, new byte[] { 9, 8, 7 });
            blobs.execute();
        }
        ByteArrayOutputStream cxml = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(cxml)) {
            // writeUTF writes the object stream header, then a two-byte length and the string, so
            // the stored bytes are not plain XML.
            out.writeUTF("<loan id=\"" + cikey + "\"><amount>1000</amount></loan>");
        }
        blobs = src.prepareStatement("INSERT INTO xml_document (dockey, domain_ref, bin, bin_format) VALUES (?, 1, ?, 1)");
        blobs.setString(1, "doc" + cikey);
        blobs.setBytes(2, cxml.toByteArray());
        blobs.execute();
        blobs.setString(1, "raw" + cikey);
        blobs.setBytes(2, "<not serialized/>".getBytes());
        blobs.execute();
    }

    /**
     * Reads one document's bytes from the target; the row must exist, since the result of next is
     * not checked.
     */
    byte[] document(String id) throws Exception {
        try (ResultSet rs = tgt.createStatement().executeQuery("SELECT document FROM xml_document WHERE document_id = '" + id + "'")) {
            rs.next();
            return rs.getBytes(1);
        }
    }

    @Test
    void upgradeCopiesTheFinishedInstancesAndTheirData() throws Exception {
        // This second detail row has no bin, to check that a NULL BLOB is copied as NULL.
        execute(src, "INSERT INTO audit_details (cikey, detail_id, doc_ref) VALUES (1, 2, 'nobin')");
        assertEquals(0, MRUA.run(settings, PLUGIN));

        // Only cikey 1 is copied. Its component_ref is 7, the id of the component row seeded for
        // 'default' and 'LoanFlow'.
        assertEquals("1,7,Loan 1,run", query(tgt, "SELECT cikey, component_ref, title, test_run_id FROM cube_instance"));
        assertEquals("a,f", query(tgt, "SELECT index1, index6 FROM ci_indexes"));
        assertEquals("1,7,assign,2,node1", query(tgt, "SELECT cikey, component_ref, label, execution_type, cluster_node_id FROM work_item"));
        assertEquals("1,7,fault", query(tgt, "SELECT cikey, component_ref, message FROM wi_exception"));
        assertEquals("01020304", query(tgt, "SELECT RAWTOHEX(log) FROM audit_trail"));
        assertEquals("ref,090807;nobin,null", query(tgt, "SELECT doc_ref, RAWTOHEX(bin) FROM audit_details ORDER BY detail_id"));
        assertEquals("090807;090807", query(tgt, "SELECT RAWTOHEX(bin) FROM sync_trail UNION ALL SELECT RAWTOHEX(bin) FROM sync_store"));
        assertEquals("1,att1;att1,0a0b", query(tgt, "SELECT cikey, key FROM attachment_ref") + ";" + query(tgt, "SELECT key, RAWTOHEX(bin) FROM attachment"));
        assertEquals("t1,Approve loan,jcooper", query(tgt, "SELECT taskid, title, creator FROM wftask"));
        // A successful run records a completed date in the target.
        assertTrue(DataUpgrader.getLastCompletedDate(tgt) > 0);
        try (ResultSet rs = tgt.createStatement().executeQuery("SELECT scope_bin FROM cube_scope WHERE cikey = 1")) {
            assertTrue(rs.next());
            assertArrayEquals(SCOPE, rs.getBytes(1));
        }
        // the C-XML document is converted to CSX; the one that is not C-XML is kept as it was, with its format
        assertEquals("doc1,2;raw1,1", query(tgt, "SELECT document_id, document_binary_format FROM xml_document ORDER BY 1"));
        // ISO-8859-1 maps every byte to one character, so the element name is found as text inside
        // the binary form, while the markup "<amount>" is not.
        assertTrue(new String(document("doc1"), "ISO-8859-1").contains("amount"));
        assertFalse(new String(document("doc1")).contains("<amount>"));
        // plain CSX: the element token and its name come first, with no object stream around them
        assertArrayEquals(new byte[] { 1, 0, 4, 'l', 'o', 'a', 'n' }, Arrays.copyOf(document("doc1"), 7));
        assertArrayEquals("<not serialized/>".getBytes(), document("raw1"));
    }

    @Test
    void laterRunsCopyOnlyWhatChangedAndReturnOneWhenNothingDid() throws Exception {
        // The first run copies cikey 1. Instance 3 is then stamped with the current time, after
        // the recorded completed date, so the next run finds it.
        assertEquals(0, MRUA.run(settings, PLUGIN));
        addInstance(3, 9, "CURRENT_TIMESTAMP");

        assertEquals(0, MRUA.run(settings, PLUGIN));
        assertEquals("1;3", query(tgt, "SELECT cikey FROM cube_instance ORDER BY 1"));
        assertEquals("doc1;doc3", query(tgt, "SELECT document_id FROM xml_document WHERE document_binary_format = 2 ORDER BY 1"));

        // an instance and a task that changed again after they were copied are met in the target: the new instance is still copied with its data
        execute(src, "UPDATE cube_instance SET modify_date = CURRENT_TIMESTAMP WHERE cikey = 1", "UPDATE wftask SET updateddate = CURRENT_TIMESTAMP");
        addInstance(4, 9, "CURRENT_TIMESTAMP");
        assertEquals(0, MRUA.run(settings, PLUGIN));
        assertEquals("1;3;4", query(tgt, "SELECT cikey FROM ci_indexes ORDER BY 1"));

        // Nothing changed since the previous run, so the plug-in returns 1.
        assertEquals(1, MRUA.run(settings, PLUGIN));
        // an instance that is copied already breaks the unique key (Oracle's error 1): nothing to upgrade
        execute(tgt, "UPDATE upgrade_info SET last_completed_date = NULL");
        // With the completed date cleared, every instance is met again, all are already in the
        // target, and the run still returns 1.
        assertEquals(1, MRUA.run(settings, PLUGIN));
    }

    @Test
    void precheckRefusesWrongSchemaVersions() throws Exception {
        // Neither version combination passes: target 11.1.1, then source 2.0.50 with target
        // 11.1.3. Both return 13 and copy no instance.
        execute(tgt, "UPDATE version SET dbversion = '11.1.1'");
        assertEquals(13, MRUA.run(settings, PLUGIN));
        execute(src, "UPDATE version SET dbversion = '2.0.50'");
        execute(tgt, "UPDATE version SET dbversion = '11.1.3'");
        assertEquals(13, MRUA.run(settings, PLUGIN));
        assertEquals("", query(tgt, "SELECT cikey FROM cube_instance"));
    }

    @Test
    void dataUpgraderMainMigratesFromItsFixedConnections() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // main prints to standard output. The capture is restored in finally so a failure does not
        // leave System.out redirected for later tests.
        System.setOut(new PrintStream(out, true));
        try {
            DataUpgrader.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().contains("DONE"), out.toString());
        // main's own connections reach the same schemas as src and tgt, because the database
        // folder was set in loadSchemas.
        assertEquals("1", query(tgt, "SELECT cikey FROM cube_instance"));
        assertEquals("t1", query(tgt, "SELECT taskid FROM wftask"));
    }
}
