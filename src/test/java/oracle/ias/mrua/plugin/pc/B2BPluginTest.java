package oracle.ias.mrua.plugin.pc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import oracle.ias.mrua.MRUA;
import oracle.ias.mrua.ResourceBundleManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class B2BPluginTest {

    /**
     * The full class name is needed because MRUA.run loads the plug-in with Class.forName.
     */
    static final String PLUGIN = B2BPlugin.class.getName();

    @TempDir
    Path dir;
    Path upgradeDir;
    String settings;

    @BeforeEach
    void settings() throws Exception {
        // Each test gets a fresh database folder inside its own temporary folder, so no data
        // carries over between tests.
        StandIns.useDatabaseFolder(dir);
        upgradeDir = dir.resolve("home/b2b/upgrade");
        // OracleHome and TempDir are overridden to point inside the temporary folder, so the
        // plug-in reads the export from upgradeDir and extracts under dir/temp.
        settings = StandIns.settings(dir, "b2b", "OracleHome", dir.resolve("home").toString(), "TempDir", dir.resolve("temp").toString());
    }

    /**
     * Each entry's content is its name with every non-word character removed, wrapped as an empty
     * element; "soa/b2b/tpa_acme.xml" becomes "<soab2btpa_acmexml/>".
     */
    void export(String... entries) throws Exception {
        Files.createDirectories(upgradeDir);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(upgradeDir.resolve("export.zip")))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(("<" + entry.replaceAll("\\W", "") + "/>").getBytes());
            }
        }
    }

    @Test
    void upgradeImportsTheExportIntoMdsOnce() throws Exception {
        export("soa/b2b/tpa_acme.xml", "soa/b2b/seed/doctypes.xml");

        assertEquals(0, MRUA.run(settings, PLUGIN));
        try (Connection conn = StandIns.connect("DEV_SOAINFRA", "b2bhost.example:1521:orcl")) {
            // Documents are stored under "/" plus the entry name. Ordering by path puts the seed
            // document first.
            assertEquals("/soa/b2b/seed/doctypes.xml,<soab2bseeddoctypesxml/>;/soa/b2b/tpa_acme.xml,<soab2btpa_acmexml/>",
                StandIns.query(conn, "SELECT path, UTF8TOSTRING(content) FROM mds_documents ORDER BY path"));
            assertEquals("B2B,DEV_SOAINFRA,11.1.1.7.0,VALID,Y",
                StandIns.query(conn, "SELECT comp_id, owner, version, status, upgraded FROM system.schema_version_registry$"));
        }
        // A second run over the same export returns 1 rather than importing again.
        assertEquals(1, MRUA.run(settings, PLUGIN));
    }

    @Test
    void failedImportLeavesTheComponentInvalid() throws Exception {
        // The entry name is 8 + 5 × 201 + 12 = 1025 characters long.
        export("soa/b2b/" + ("d".repeat(200) + "/").repeat(5) + "tpa_deep.xml"); // a path longer than the MDS store takes

        assertEquals(13, MRUA.run(settings, PLUGIN));
        try (Connection conn = StandIns.connect("DEV_SOAINFRA", "b2bhost.example:1521:orcl")) {
            assertEquals("INVALID,N", StandIns.query(conn, "SELECT status, upgraded FROM system.schema_version_registry$"));
        }
    }

    @Test
    void precheckNeedsAZipInTheUpgradeFolder() throws Exception {
        List<String> logged = new ArrayList<String>();
        // This is the same logger name that BasePlugin builds from the plug-in's simple name.
        // getMessage gives the bundle key, not the localized text.
        Logger logger = Logger.getLogger("oracle.ias.mrua.plugin.B2BPlugin", ResourceBundleManager.BUNDLE);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // The three runs move through three precheck states: no upgrade folder, an empty folder,
        // and a folder with only a non-zip file.
        assertEquals(13, MRUA.run(settings, PLUGIN));
        Files.createDirectories(upgradeDir);
        assertEquals(13, MRUA.run(settings, PLUGIN));
        Files.createFile(upgradeDir.resolve("export.txt"));
        assertEquals(13, MRUA.run(settings, PLUGIN));
        // The list must hold exactly these three keys in this order, so each run logs exactly one
        // message on this logger.
        assertEquals(List.of("B2B_MISSING_UPGRADE_DIR", "B2B_NO_FILES_FOUND", "B2B_NO_ZIP_FILES_FOUND"), logged);
    }

    @Test
    void zipEntryOutsideTheExtractFolderStopsTheUpgrade() throws Exception {
        // The second entry climbs two levels above the extract folder. The run must fail and write
        // that file neither in the test folder nor in temp.
        export("soa/b2b/tpa_acme.xml", "../../evil.xml");

        assertEquals(13, MRUA.run(settings, PLUGIN));
        assertFalse(Files.exists(dir.resolve("evil.xml")));
        assertFalse(Files.exists(dir.resolve("temp/evil.xml")));
    }
}
