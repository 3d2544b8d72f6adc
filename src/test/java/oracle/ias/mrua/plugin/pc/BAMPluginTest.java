package oracle.ias.mrua.plugin.pc;

import static oracle.ias.mrua.plugin.pc.StandIns.connect;
import static oracle.ias.mrua.plugin.pc.StandIns.execute;
import static oracle.ias.mrua.plugin.pc.StandIns.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;

import oracle.ias.mrua.MRUA;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BAMPluginTest {

    static final String PLUGIN = BAMPlugin.class.getName();
    static final String BAM_10G = "bam10g.example:1521:orcl";
    static final String BAM_11G = "bam11g.example:1521:orcl";
    /**
     * custom1 is expected to stay null in every outcome checked below.
     */
    static final String REGISTRY = "SELECT comp_id, owner, status, upgraded, custom1 FROM system.schema_version_registry$";

    @TempDir
    Path dir;

    @BeforeEach
    void databases() {
        StandIns.useDatabaseFolder(dir);
    }

    void create10gSchema() throws Exception {
        try (Connection conn = connect("ORABAM", BAM_10G)) {
            execute(conn, "CREATE TABLE \"SysIterUser\" (\"UserName\" VARCHAR2(100))",
                "INSERT INTO \"SysIterUser\" VALUES ('bamadmin')",
                "CREATE TABLE \"Reports\" (\"Id\" NUMBER(10), \"Name\" VARCHAR2(100), \"Layout\" BLOB)",
                "INSERT INTO \"Reports\" VALUES (1, 'Sales', X'0102'), (2, 'Stock', NULL)");
        }
    }

    @Test
    void upgradeMovesThe10gSchemaInto11gOnce() throws Exception {
        create10gSchema();
        try (Connection conn = connect("DEV_ORABAM", BAM_11G)) {
            // This 11g Reports table has a different column. After the upgrade Reports holds the
            // 10g columns, so the old table does not survive.
            execute(conn, "CREATE TABLE \"Reports\" (\"Old\" NUMBER(1))");
        }
        String settings = StandIns.settings(dir, "bam");

        assertEquals(0, MRUA.run(settings, PLUGIN));
        try (Connection conn = connect("DEV_ORABAM", BAM_11G)) {
            assertEquals("bamadmin", query(conn, "SELECT \"UserName\" FROM \"SysIterUser\""));
            // RAWTOHEX turns X'0102' into "0102", and a NULL value reads back as "null" through
            // StandIns.query.
            assertEquals("1,Sales,0102;2,Stock,null", query(conn, "SELECT \"Id\", \"Name\", RAWTOHEX(\"Layout\") FROM \"Reports\" ORDER BY 1"));
            assertEquals("BAM,DEV_ORABAM,VALID,Y,null", query(conn, REGISTRY));
        }
        // A second run over an already upgraded schema returns 1.
        assertEquals(1, MRUA.run(settings, PLUGIN));
    }

    @Test
    void lowerCase11gSchemaNameIsUpgraded() throws Exception {
        create10gSchema();
        try (Connection conn = connect("DEV_ORABAM", BAM_11G)) {
            execute(conn, "CREATE TABLE \"Old11g\" (\"Old\" NUMBER(1))");
        }

        // The target user name is given in lower case. The tables still land under the upper-case
        // owner DEV_ORABAM, while the registry keeps the name as it was given.
        assertEquals(0, MRUA.run(StandIns.settings(dir, "bam", "BamTargetUserName", "dev_orabam"), PLUGIN));
        try (Connection conn = connect("DEV_ORABAM", BAM_11G)) {
            // Only the two 10g tables are left, so Old11g is dropped.
            assertEquals("Reports;SysIterUser", query(conn, "SELECT table_name FROM all_tables WHERE owner = 'DEV_ORABAM' ORDER BY 1"));
            assertEquals("BAM,dev_orabam,VALID,Y,null", query(conn, REGISTRY));
        }
    }

    @Test
    void precheckNeedsThe10gBamSchema() throws Exception {
        try (Connection conn = connect("ORABAM", BAM_10G)) {
            // The 10g schema has Reports but no SysIterUser, which the precheck needs.
            execute(conn, "CREATE TABLE \"Reports\" (\"Id\" NUMBER(10))");
        }
        assertEquals(13, MRUA.run(StandIns.settings(dir, "bam"), PLUGIN));
    }

    @Test
    void morpheusFailureFailsTheUpgrade() throws Exception {
        create10gSchema();

        // An empty BamTargetPassword makes the morpheus step fail, and the registry is left
        // INVALID and not upgraded.
        assertEquals(13, MRUA.run(StandIns.settings(dir, "bam", "BamTargetPassword", ""), PLUGIN));
        try (Connection conn = connect("DEV_ORABAM", BAM_11G)) {
            assertEquals("BAM,DEV_ORABAM,INVALID,N,null", query(conn, REGISTRY));
        }
    }
}
