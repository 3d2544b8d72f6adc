package oracle.ias.mrua.plugin.pc;

import java.io.FileReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/** What the plug-in tests share: settings files and connections to the Oracle database stand-in. */
final class StandIns {

    private StandIns() {
    }

    /** Points the database stand-in at a folder of the test's own. */
    static void useDatabaseFolder(Path dir) {
        // This is a JVM-wide system property, so the last test to call this decides the folder for
        // every connection opened afterwards.
        System.setProperty("oracle.db.dir", dir.resolve("oracle-db").toString());
    }

    /** Writes stubs/NAME.properties, with the overrides given as key, value, ..., into dir. */
    static String settings(Path dir, String name, String... overrides) throws Exception {
        // The template is read relative to the working directory, so tests must run from the
        // project root.
        Properties settings = new Properties();
        try (Reader in = new FileReader("stubs/" + name + ".properties")) {
            settings.load(in);
        }
        // Overrides come as key, value pairs. An odd count makes the last key read past the end of
        // the array and throw.
        for (int i = 0; i < overrides.length; i += 2)
            settings.setProperty(overrides[i], overrides[i + 1]);
        Path file = dir.resolve(name + ".properties");
        try (Writer out = Files.newBufferedWriter(file)) {
            settings.store(out, null);
        }
        return file.toString();
    }

    static Connection connect(String user, String connectString) throws Exception {
        // The password is always "x"; only the user and connect string select the schema.
        return DriverManager.getConnection("jdbc:oracle:thin:" + user + "/x@" + connectString);
    }

    /**
     * The statements run in the given order on one Statement; the first that throws stops the
     * rest.
     */
    static void execute(Connection conn, String... sql) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            for (String s : sql)
                stmt.execute(s);
        }
    }

    static String query(Connection conn, String sql) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            StringBuilder rows = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    rows.append(i > 1 ? "," : rows.length() > 0 ? ";" : "").append(rs.getString(i));
            }
            return rows.toString();
        }
    }
}
