/*
 * Copies the wftask rows whose updateddate lies between two given times from the source connection
 * into the target's wftask table, one row at a time through a single reused insert statement. If
 * the target rejects a row with vendor error code 1, Oracle's unique-constraint error, that row is
 * skipped, so a run over an overlapping window adds only the new tasks. Any other SQL error stops
 * the copy and propagates. No commit is issued here, and the connections stay open for the caller.
 */
package oracle.ias.mrua.plugin.pc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Migrates the human workflow tasks that changed between the last completed
 * run and the current one from the 10g source to the 11g target.
 */
public class HWSDataUpgrader  {

    /**
     * Both bounds are inclusive, so a task updated exactly at the last completed time is read
     * again on the next run and then meets the duplicate-key skip.
     */
    public static String SQL_GET_TASKS = "SELECT taskid, version, title, state, creator, createddate, updateddate FROM wftask WHERE updateddate >= ? AND updateddate <= ?"; //? = last completed date, current date
    /**
     * The placeholders follow the select's column order, so result column i feeds placeholder i.
     */
    public static String SQL_INSERT_TASK = "INSERT INTO wftask (taskid, version, title, state, creator, createddate, updateddate) VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Both times are milliseconds since the epoch and become Timestamps for the two bounds.
     */
    public void migrateData(Connection srcConn, Connection tgtConn, long lastCompletedDate, long currentTime) throws Exception {
        PreparedStatement sqlStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;

        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_TASKS);
            updateStmt = tgtConn.prepareStatement(SQL_INSERT_TASK);
            sqlStmt.setTimestamp(1, new Timestamp(lastCompletedDate));
            sqlStmt.setTimestamp(2, new Timestamp(currentTime));
            rs = sqlStmt.executeQuery();
            while (rs.next()) {
                // wftask
                String taskId = rs.getString(1);
                System.out.println("TASKID " + taskId);
                updateStmt.setString(1, taskId);
                // getInt returns 0 for SQL NULL, so a null version is inserted as 0.
                updateStmt.setInt(2, rs.getInt(2));
                updateStmt.setString(3, rs.getString(3));
                updateStmt.setString(4, rs.getString(4));
                updateStmt.setString(5, rs.getString(5));
                updateStmt.setTimestamp(6, rs.getTimestamp(6));
                updateStmt.setTimestamp(7, rs.getTimestamp(7));
                try {
                    // Parameters from the previous row are all overwritten above, so nothing leaks
                    // between rows.
                    updateStmt.execute();
                } catch (SQLException se) {
                    // Rows inserted before a rethrown error stay in the target unless the caller
                    // rolls back.
                    if (se.getErrorCode() != 1)
                        throw se;
                    // ignore key exception: the task was migrated before
                }
            }
        } finally {
            // Each null check covers a failure partway through setup, for example the target
            // prepare throwing before the query has run.
            if (rs != null)
                rs.close();
            if (sqlStmt != null)
                sqlStmt.close();
            if (updateStmt != null)
                updateStmt.close();
        }
    }
}
