/*
 * Copies finished process instances and all their dependent rows from a source database into a
 * target schema, then records how far the copy got. A caller must run setup, migrateData and
 * complete in that order on one thread, because setup stores the run's cut-off timestamp in a
 * thread-local that the other two read. migrateCubeInstance selects source instances modified
 * between the stored last-completed date and that cut-off, resolves each one's component_ref on
 * the target, and returns a cikey-to-component_ref table. Every later step loops over that table,
 * or over key lists derived from it, substituting the resolved component_ref for the source's own
 * column. Target writes stay in one uncommitted transaction until complete stamps the new date and
 * commits.
 */
package oracle.ias.mrua.plugin.pc;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class DataUpgrader  {

    /**
     * Read by getLastCompletedDate; the first non-null value found becomes the lower bound of the
     * copy window.
     */
    public static String SQL_GET_LAST_COMPLETED_DATE = "SELECT last_completed_date FROM upgrade_info";
    /**
     * Has no WHERE clause, so it rewrites every row of upgrade_info; if the table has no rows
     * nothing is recorded and the next run starts again from time zero.
     */
    public static String SQL_UPDATE_LAST_COMPLETED_DATE = "UPDATE upgrade_info SET last_completed_date = ?";
    

    // soa infra table
    public static String SQL_GET_DOMAIN = "SELECT * FROM domain";
    /**
     * Application, composite and component names are bound from the source domain id and process
     * id, and only revision 1.0 is matched.
     */
    public static String SQL_GET_COMPONENT_REF = "SELECT component_ref FROM component WHERE application_name = ? AND composite_name = ? AND component_name = ? AND revision = 1.0 ";
    /**
     * Only rows with the five listed state values are copied, and the window is inclusive at both
     * ends.
     */
    public static String SQL_GET_ALL_DONE = "SELECT * FROM cube_instance WHERE (state = 5 OR state = 6 OR state = 7 OR state = 8 OR state = 9) AND modify_date >= ? and modify_date <= ?"; //? = last completed date, current date
    /**
     * Twenty-three parameters; migrateCubeInstance fills them from the source row by position, not
     * by name.
     */
    public static String SQL_INSERT_CI = "INSERT INTO cube_instance (cikey, component_ref, creation_date, creator, modify_date, modifier, state, priority, title, status, stage, conversation_id, root_id, parent_id, scope_revision, scope_csize, scope_usize, process_type, metadata, ext_string1, ext_string2, ext_int1, test_run_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    public static String SQL_GET_DONE_CUBE_SCOPE = "SELECT * FROM cube_scope WHERE cikey = ?"; //? = cikey
    /**
     * Inserts a placeholder blob and hands back its locator as an out parameter so the real bytes
     * can be written into the new row afterwards; the other BEGIN ... RETURNING statements below
     * follow the same pattern.
     */
    public static String SQL_INSERT_CS = "BEGIN INSERT INTO cube_scope (cikey, component_ref, modify_date, scope_bin) VALUES (?, ?, ?, '0') RETURNING scope_bin INTO ?; END;";
    
    public static String SQL_GET_DONE_CI_INDEXES = "SELECT * FROM ci_indexes WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_CI_INDEXES = "INSERT INTO ci_indexes (cikey, index1, index2, index3, index4, index5, index6) VALUES (?, ?, ?, ?, ?, ?, ?)";
    
    public static String SQL_GET_DONE_WI = "SELECT * FROM work_item WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_WI = "INSERT INTO work_item (cikey, node_id, scope_id, count_id,component_ref, creation_date, creator, modify_date, modifier, state, transition, exception, exp_date, exp_flag, priority, label, custom_id, comments, reference_id, idempotent_flag, execution_type, first_delay, delay, ext_string1, ext_string2, ext_int1, cluster_node_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?, ?, ?, ?, ?, ?)";
    
    public static String SQL_GET_DONE_WI_EXPN = "SELECT * FROM wi_exception WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_WI_EXPN = "INSERT INTO wi_exception (cikey, node_id, scope_id, count_id, component_ref, retry_count, retry_date, message) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    
    public static String SQL_GET_DONE_AUDIT_TRAIL = "SELECT * FROM audit_trail WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_AUDIT_TRAIL = "INSERT INTO audit_trail (cikey, component_ref, count_id, block, block_csize, block_usize, log) VALUES (?, ?, ?, ?, ?, ?, ?)";
    
    public static String SQL_GET_DONE_AUDIT_DETAILS = "SELECT * FROM audit_details WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_AUDIT_DETAILS = "BEGIN INSERT INTO audit_details (cikey, component_ref, detail_id, bin_csize, bin_usize, doc_ref, bin) VALUES (?, ?, ?, ?, ?, ?, '0') RETURNING bin INTO ?; END;";
    
    public static String SQL_GET_DONE_SYNC_TRAIL = "SELECT * FROM sync_trail WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_SYNC_TRAIL = "BEGIN INSERT INTO sync_trail (cikey, component_ref, bin_csize, bin_usize, bin) VALUES (?, ?, ?, ?, '0') RETURNING bin INTO ?; END;";
    
    public static String SQL_GET_DONE_SYNC_STORE = "SELECT * FROM sync_store WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_SYNC_STORE = "BEGIN INSERT INTO sync_store (cikey, component_ref, bin_csize, bin_usize, bin) VALUES (?, ?, ?, ?, '0') RETURNING bin INTO ?; END;";
    
    public static String SQL_GET_DONE_ATTACHMENT_REF = "SELECT * FROM attachment_ref WHERE cikey = ?"; //? = cikey
    public static String SQL_INSERT_ATTACHMENT_REF = "INSERT INTO attachment_ref (cikey, component_ref, key) VALUES (?, ?, ?)";
    
    public static String SQL_GET_DONE_ATTACHMENT = "SELECT * FROM attachment WHERE key = ?"; //? = attachmentKey
    public static String SQL_INSERT_ATTACHMENT = "BEGIN INSERT INTO attachment (key, bin) VALUES (?, '0') RETURNING bin INTO ?; END;";
    
    // doc table
    public static String SQL_GET_DONE_DOC_CI_REF = "SELECT * FROM document_ci_ref WHERE cikey = ?"; //? = cikey
    /**
     * Parameter order is document id, cikey, component_ref, which differs from the source select's
     * column order.
     */
    public static String SQL_INSERT_DOC_CI_REF = "INSERT INTO document_ci_ref (document_id, cikey, component_ref) VALUES (?, ?, ?)";
    
    public static String SQL_GET_DONE_XML_DOC = "SELECT * FROM xml_document WHERE dockey = ?"; //? = dockey
    public static String SQL_INSERT_XML_DOC = "BEGIN INSERT INTO xml_document (document_id, document_binary_format, document) VALUES (?, ?, '0') RETURNING document INTO ?; END;";
    /**
     * Used only when document conversion fails, to put the source's original format value back on
     * the row just inserted.
     */
    public static String SQL_UPDATE_XML_DOC = "UPDATE xml_document SET document_binary_format = ? WHERE document_id = ?";
    

    /**
     * Written into document_binary_format for every inserted xml_document row before its
     * conversion is attempted.
     */
    public static int CSX_FORMAT = 2;
    
    /**
     * Holds the cut-off timestamp captured in setup; being thread-local, migrateData and complete
     * see it only when called on the thread that ran setup, and get null otherwise.
     */
    private ThreadLocal<Timestamp> context = new ThreadLocal<Timestamp>();

    /**
     * Maps the integer domain ref found in source instance rows to the domain id string that the
     * target's component lookup needs as application name; filled once by setup.
     */
    private Hashtable<Integer, String> domainTable = new Hashtable<Integer, String>();

    /**
     * Turns off auto-commit so all target inserts form one transaction that only complete commits,
     * loads the domain map, and fixes the upper bound of the copy window at the current time.
     * Fixing the bound here means rows modified while the copy runs fall into the next run's
     * window rather than being half-seen.
     */
    public void setup(Connection srcConn, Connection tgtConn) throws Exception {
        if (tgtConn.getAutoCommit()) {
            tgtConn.setAutoCommit(false);
        }
        retrieveDomainData(srcConn);
        
        long currTime = Calendar.getInstance().getTimeInMillis();
        Timestamp currTSUsed = new Timestamp(currTime);
        context.set(currTSUsed);
    }

    /**
     * Must follow migrateData: it stores setup's timestamp as the new last-completed date and
     * commits that together with all the copied rows, so a failure before this point leaves
     * neither the data nor the new date committed.
     */
    public void complete(Connection srcConn, Connection tgtConn) throws Exception {
        updateLastCompletedDate(tgtConn);
        tgtConn.commit();
    }
    
    /**
     * Returns 1 when no new instance was inserted and 0 otherwise. The order matters: instances
     * first so their keys exist, then per-instance tables, and attachment and document rows last
     * because their keys are gathered from the reference tables. The HWS step still sees the old
     * last-completed date, because complete has not yet updated it.
     */
    public int migrateData(Connection srcConn, Connection tgtConn) throws Exception {
        Hashtable<Long, Integer> ciKeyList = migrateCubeInstance(srcConn, tgtConn);
        // 1: nothing to upgrade
        if(ciKeyList.size() == 0) return 1;
        migrateCubeScope(ciKeyList, srcConn, tgtConn);
        migrateCubeIndexes(ciKeyList, srcConn, tgtConn);
        migrateWorkItem(ciKeyList, srcConn, tgtConn);
        migrateWIException(ciKeyList, srcConn, tgtConn);
        migrateAuditTrail(ciKeyList, srcConn, tgtConn);
        migrateAuditDetails(ciKeyList, srcConn, tgtConn);
        migrateSyncTrail(ciKeyList, srcConn, tgtConn);
        migrateSyncStore(ciKeyList, srcConn, tgtConn);
        ArrayList<String> attachmentKeyList = migrateAttachmentRef(ciKeyList, srcConn, tgtConn);
        migrateAttachment(attachmentKeyList, srcConn, tgtConn);
        ArrayList<String> docKeyList = migrateDocumentRef(ciKeyList, srcConn, tgtConn);
        migrateXMLDocument(docKeyList, srcConn, tgtConn);
        HWSDataUpgrader hwsMigrator = new HWSDataUpgrader();
        hwsMigrator.migrateData(srcConn, tgtConn, getLastCompletedDate(tgtConn), context.get().getTime());
        return 0;        
    }
    
    /**
     * Source column 1 is taken as the domain id string and column 2 as its integer ref; a ref that
     * appears twice keeps the id from the later row.
     */
    private void retrieveDomainData (Connection srcConn) throws Exception {
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_DOMAIN);
            
            rs = sqlStmt.executeQuery();
            while(rs.next()) {
                String domainId = rs.getString(1);
                int domainRef = rs.getInt(2);
                //  (domainRef, domainId)
                domainTable.put(new Integer(domainRef), domainId);
            }
        } finally {
            if(rs != null) rs.close();
            sqlStmt.close();
        }
    }
    
    /**
     * Returns the first non-null last_completed_date in milliseconds, skipping null rows, and 0
     * when the table is empty, all values are null, or any exception occurs, since errors are
     * swallowed. With 0 the window starts at the epoch, so a first run copies every finished
     * instance up to the cut-off.
     */
    public static long getLastCompletedDate(Connection tgtConn) {
        Timestamp time;
        PreparedStatement sqlStmt = null;
        ResultSet rs = null;
        try {
            sqlStmt = tgtConn.prepareStatement(SQL_GET_LAST_COMPLETED_DATE);
            
            rs = sqlStmt.executeQuery();
            while (rs.next()) {
                time = rs.getTimestamp(1);
                if (time != null)
                    return time.getTime();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Binds the thread-local timestamp, so it stores exactly the upper bound that this run's
     * queries used.
     */
    private void updateLastCompletedDate(Connection tgtConn) throws Exception {
        PreparedStatement sqlStmt = null;
        try {
            sqlStmt = tgtConn.prepareStatement(SQL_UPDATE_LAST_COMPLETED_DATE);
            sqlStmt.setTimestamp(1, context.get());
            sqlStmt.executeUpdate();
        } finally {
            try {
                sqlStmt.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * For each source instance in the window it looks up the target component_ref, inserts a new
     * cube_instance row, and records cikey to component_ref. Rows rejected with SQL error code 1
     * are dropped from the returned table, so their dependent rows are not inserted again; any
     * other SQL error aborts the whole run.
     */
    private Hashtable<Long, Integer> migrateCubeInstance(Connection srcConn, Connection tgtConn) throws Exception {
      
        long lastCompletedDate = getLastCompletedDate(tgtConn);
        Timestamp currTSUsed = context.get();
      
        PreparedStatement sqlStmt = null;
        PreparedStatement sqlStmt1 = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
      
        String domainId = null;
        int component_ref = 0;
        Hashtable<Long, Integer> ciKeyList = new Hashtable<Long, Integer>();
      
        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_ALL_DONE);
            sqlStmt1 = tgtConn.prepareStatement(SQL_GET_COMPONENT_REF);
            // A stored date of 0 becomes the epoch, which opens the window to all earlier rows.
            sqlStmt.setTimestamp(1, new Timestamp(lastCompletedDate));
            sqlStmt.setTimestamp(2, currTSUsed);
            updateStmt = tgtConn.prepareStatement(SQL_INSERT_CI);
            rs = sqlStmt.executeQuery();
            while (rs.next()) {

                long cikey = rs.getLong(1);
                System.out.println("CIKEY " + cikey);
                // cube_instance
                updateStmt.setLong(1, cikey);
                
                // component_ref
                domainId = getDomainId(rs.getInt(2));
                String processId = rs.getString(3);// bpel_name
                sqlStmt1.setString(1, domainId); // app name
                sqlStmt1.setString(2, processId); // composite name
                sqlStmt1.setString(3, processId); // component name
                rs1 = sqlStmt1.executeQuery();
                
                // should only have one result, naturally a lookup
                component_ref = 0;
                while (rs1.next()) {
                    component_ref = rs1.getInt(1);
                }
                // cikey-component_ref list
                ciKeyList.put(new Long(cikey), new Integer(component_ref));
                updateStmt.setInt(2, component_ref);
                
                // From here target parameter n takes source column n+2 up to parameter 17; source
                // columns 4 and 20 are not copied. Parameter 18 takes column 21, and parameters 19
                // to 23 take columns 22 to 26.
                updateStmt.setTimestamp(3, rs.getTimestamp(5));
                updateStmt.setString(4, rs.getString(6));
                updateStmt.setTimestamp(5, rs.getTimestamp(7));
                updateStmt.setString(6, rs.getString(8));
                updateStmt.setInt(7, rs.getInt(9));
                updateStmt.setInt(8, rs.getInt(10));
                updateStmt.setString(9, rs.getString(11));
                updateStmt.setString(10, rs.getString(12));
                updateStmt.setString(11, rs.getString(13));
                updateStmt.setString(12, rs.getString(14));
                updateStmt.setString(13, rs.getString(15));
                updateStmt.setString(14, rs.getString(16));
                updateStmt.setInt(15, rs.getInt(17));
                updateStmt.setInt(16, rs.getInt(18));
                updateStmt.setInt(17, rs.getInt(19));
                updateStmt.setInt(18, rs.getInt(21));
                updateStmt.setString(19, rs.getString(22));
                updateStmt.setString(20, rs.getString(23));
                updateStmt.setString(21, rs.getString(24));
                updateStmt.setInt(22, rs.getInt(25));
                updateStmt.setString(23, rs.getString(26));
                try {
                    updateStmt.execute();
                } catch (SQLException se) {
                    if (se.getErrorCode() != 1)
                        throw se;
                    // ignore key exception: the instance was migrated before, and so were its data
                    ciKeyList.remove(new Long(cikey));
                }
            }
        } finally {
            if (rs != null)
                rs.close();
                // Despite the indentation, only the rs1 close depends on its null check; the three
                // statement closes always run.
                if (rs1 != null)
                    rs1.close();
                    sqlStmt.close();
                    sqlStmt1.close();
                    updateStmt.close();
        }
        return ciKeyList;
    }
    
    /**
     * Copies at most one cube_scope row per migrated instance, since only the first result row is
     * read. The blob is read fully into memory, the row is inserted with a placeholder, and the
     * bytes are then written through the returned locator within the still-open target
     * transaction.
     */
    private void migrateCubeScope (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            CallableStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_CUBE_SCOPE);
                updateStmt = tgtConn.prepareCall(SQL_INSERT_CS);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    if (rs.next()) {
                        // cube_scope
                        
                        updateStmt.setLong(1, rs.getLong(1));
                        // component_ref
                        updateStmt.setInt(2, ciKeyList.get(ciKey).intValue());
                        updateStmt.setTimestamp(3, rs.getTimestamp(3));
                        
                        // Source column 4 is taken as the scope blob; column 2 is replaced by the
                        // component_ref resolved for this cikey.
                        InputStream is = rs.getBlob(4).getBinaryStream();
                        byte[] bytes = is.readAllBytes();
                        updateStmt.registerOutParameter(4, Types.BLOB);
                        updateStmt.execute();
                        Blob blob = updateStmt.getBlob(4);
                        blob.setBytes(1, bytes);
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }
   
    /**
     * Copies only the first ci_indexes row per instance, with all seven columns taken as they are,
     * since this table has no component_ref to substitute.
     */
    private void migrateCubeIndexes (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            PreparedStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_CI_INDEXES);
                updateStmt = tgtConn.prepareStatement(SQL_INSERT_CI_INDEXES);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    if (rs.next()) {
                        // ci_indexes
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setString(2, rs.getString(2));
                        updateStmt.setString(3, rs.getString(3));
                        updateStmt.setString(4, rs.getString(4));
                        updateStmt.setString(5, rs.getString(5));
                        updateStmt.setString(6, rs.getString(6));
                        updateStmt.setString(7, rs.getString(7));
                        updateStmt.execute();
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }

    /**
     * Copies every work_item row of each migrated instance, replacing source column 5 with the
     * resolved component_ref.
     */
    private void migrateWorkItem (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            PreparedStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_WI);
                updateStmt = tgtConn.prepareStatement(SQL_INSERT_WI);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        // work_item
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setString(2, rs.getString(2));
                        updateStmt.setString(3, rs.getString(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        
                        // component_ref
                        updateStmt.setInt   (5, ciKeyList.get(ciKey).intValue());
                        updateStmt.setTimestamp(6, rs.getTimestamp(6));
                        updateStmt.setString(7, rs.getString(7));
                        updateStmt.setTimestamp(8, rs.getTimestamp(8));
                        updateStmt.setString(9, rs.getString(9));
                        updateStmt.setInt   (10, rs.getInt(10));
                        updateStmt.setInt   (11, rs.getInt(11));
                        updateStmt.setInt   (12, rs.getInt(12));
                        updateStmt.setTimestamp(13, rs.getTimestamp(13));
                        updateStmt.setInt   (14, rs.getInt(14));
                        updateStmt.setInt   (15, rs.getInt(15));
                        updateStmt.setString(16, rs.getString(16));
                        updateStmt.setString(17, rs.getString(17));
                        updateStmt.setString(18, rs.getString(18));
                        updateStmt.setString(19, rs.getString(19));
                        updateStmt.setInt   (20, rs.getInt(20));
                        // source column 21 is skipped
                        updateStmt.setInt(21, rs.getInt(22));
                        updateStmt.setInt(22, rs.getInt(23));
                        updateStmt.setInt(23, rs.getInt(24));
                        updateStmt.setString(24, rs.getString(25));
                        updateStmt.setString(25, rs.getString(26));
                        updateStmt.setInt(26, rs.getInt(27));
                        updateStmt.setString(27, rs.getString(28));
                        
                        updateStmt.execute();
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }
    
    /**
     * Copies every wi_exception row of each migrated instance column for column, except that
     * column 5 becomes the resolved component_ref.
     */
    private void migrateWIException (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            PreparedStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_WI_EXPN);
                updateStmt = tgtConn.prepareStatement(SQL_INSERT_WI_EXPN);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setString(2, rs.getString(2));
                        updateStmt.setString(3, rs.getString(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        
                        // component_ref
                        updateStmt.setInt   (5, ciKeyList.get(ciKey).intValue());
                        updateStmt.setInt   (6, rs.getInt(6));
                        updateStmt.setTimestamp(7, rs.getTimestamp(7));
                        updateStmt.setString(8, rs.getString(8));
                        
                        updateStmt.execute();
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }

    /**
     * Copies every audit_trail row, replacing column 2 with the resolved component_ref; the log in
     * column 7 is moved as a plain byte array rather than through a returned locator.
     */
    private void migrateAuditTrail (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            PreparedStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_AUDIT_TRAIL);
                updateStmt = tgtConn.prepareStatement(SQL_INSERT_AUDIT_TRAIL);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        updateStmt.setLong (1, rs.getLong(1));
                        
                        // component_ref
                        updateStmt.setInt   (2, ciKeyList.get(ciKey).intValue());
                        updateStmt.setInt   (3, rs.getInt(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        updateStmt.setInt   (5, rs.getInt(5));
                        updateStmt.setInt   (6, rs.getInt(6));
                        updateStmt.setBytes (7, rs.getBytes(7));
                        
                        updateStmt.execute();
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }

    /**
     * Copies every audit_details row, replacing column 2 with the resolved component_ref and
     * writing the column-7 blob through the returned locator.
     */
    private void migrateAuditDetails (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            CallableStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_AUDIT_DETAILS);
                updateStmt = tgtConn.prepareCall(SQL_INSERT_AUDIT_DETAILS);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        // audit_detail
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setInt   (2, ciKeyList.get(ciKey).intValue());
                        updateStmt.setInt   (3, rs.getInt(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        updateStmt.setInt   (5, rs.getInt(5));
                        updateStmt.setString(6, rs.getString(6));
                        
                        final Blob origBlob = rs.getBlob(7);

                        // A null source blob becomes a zero-length array, so the target row keeps
                        // the inserted placeholder content and setBytes writes nothing.
                        byte[] bytes = new byte[0];
                        if (origBlob != null) {
                            InputStream is = origBlob.getBinaryStream();
                            bytes = is.readAllBytes();
                        }
                        updateStmt.registerOutParameter(7, Types.BLOB);
                        updateStmt.execute();
                        Blob blob = updateStmt.getBlob(7);
                        blob.setBytes(1, bytes);
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }

    /**
     * Copies every sync_trail row, replacing column 2 with the resolved component_ref; the
     * column-5 blob goes through the same placeholder-then-locator write.
     */
    private void migrateSyncTrail (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            CallableStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_SYNC_TRAIL);
                updateStmt = tgtConn.prepareCall(SQL_INSERT_SYNC_TRAIL);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        // sync_trail
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setInt   (2, ciKeyList.get(ciKey).intValue());
                        updateStmt.setInt   (3, rs.getInt(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        
                        InputStream is = rs.getBlob(5).getBinaryStream();
                        byte[] bytes = is.readAllBytes();
                        updateStmt.registerOutParameter(5, Types.BLOB);
                        updateStmt.execute();
                        Blob blob = updateStmt.getBlob(5);
                        blob.setBytes(1, bytes);
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }
    
    /**
     * Same as migrateSyncTrail but for sync_store, with the same column layout and substitution.
     */
    private void migrateSyncStore (Hashtable <Long, Integer> ciKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (ciKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            CallableStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_SYNC_STORE);
                updateStmt = tgtConn.prepareCall(SQL_INSERT_SYNC_STORE);
                for (Long ciKey : ciKeyList.keySet()) {
                    sqlStmt.setLong(1, ciKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        // sync_store
                        updateStmt.setLong (1, rs.getLong(1));
                        updateStmt.setInt   (2, ciKeyList.get(ciKey).intValue());
                        updateStmt.setInt   (3, rs.getInt(3));
                        updateStmt.setInt   (4, rs.getInt(4));
                        
                        InputStream is = rs.getBlob(5).getBinaryStream();
                        byte[] bytes = is.readAllBytes();
                        updateStmt.registerOutParameter(5, Types.BLOB);
                        updateStmt.execute();
                        Blob blob = updateStmt.getBlob(5);
                        blob.setBytes(1, bytes);
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }

    /**
     * Copies every attachment_ref row, replacing column 2 with the resolved component_ref, and
     * collects each attachment key from column 3 in reading order so migrateAttachment can copy
     * the attachment bodies. Returns an empty list when there are no instances.
     */
    private ArrayList <String> migrateAttachmentRef (Hashtable <Long, Integer> ciKeyList,
                                                     Connection srcConn, Connection tgtConn) throws Exception {
        PreparedStatement sqlStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        ArrayList <String> attachmentKeyList = new ArrayList <String>();
        if (ciKeyList.size() == 0)
            return attachmentKeyList;
            
        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_ATTACHMENT_REF);
            updateStmt = tgtConn.prepareStatement(SQL_INSERT_ATTACHMENT_REF);
            for (Long ciKey : ciKeyList.keySet()) {
                sqlStmt.setLong(1, ciKey);
                
                rs = sqlStmt.executeQuery();
                while(rs.next()) {
                    // attachment_ref
                    updateStmt.setLong (1, rs.getLong(1));
                    updateStmt.setInt   (2, ciKeyList.get(ciKey).intValue());
                    
                    String aKey = rs.getString(3);
                    attachmentKeyList.add(aKey);
                    System.out.println("ATTACHMENTKEY " + aKey);
                    updateStmt.setString (3, aKey);
                    
                    updateStmt.execute();
                }
            }
        } finally {
            if (rs != null)
                rs.close();
                sqlStmt.close();
                updateStmt.close();
        }
        return attachmentKeyList;
    }

    /**
     * Copies attachment rows by key rather than by cikey, because attachment has no instance
     * column; each match is inserted with its key from column 1 and the blob from column 2.
     */
    private void migrateAttachment (ArrayList <String> attachmentKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (attachmentKeyList.size() == 0)
            return;
        
            PreparedStatement sqlStmt = null;
            CallableStatement updateStmt = null;
            ResultSet rs = null;
            
            try {
                sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_ATTACHMENT);
                updateStmt = tgtConn.prepareCall(SQL_INSERT_ATTACHMENT);
                for (String aKey : attachmentKeyList) {
                    sqlStmt.setString(1, aKey);
                    
                    rs = sqlStmt.executeQuery();
                    while(rs.next()) {
                        // attachment
                        updateStmt.setString (1, rs.getString(1));
                        
                        InputStream is = rs.getBlob(2).getBinaryStream();
                        byte[] bytes = is.readAllBytes();
                        updateStmt.registerOutParameter(2, Types.BLOB);
                        updateStmt.execute();
                        Blob blob = updateStmt.getBlob(2);
                        blob.setBytes(1, bytes);
                    }
                }
            } finally {
                if (rs != null)
                    rs.close();
                    sqlStmt.close();
                    updateStmt.close();
            }
    }
    
    /**
     * Copies every document_ci_ref row, reading the document id from column 1 and the cikey from
     * column 2 and binding the resolved component_ref third, and returns the document ids for
     * migrateXMLDocument.
     */
    private ArrayList <String> migrateDocumentRef (Hashtable <Long, Integer> ciKeyList,
                                                   Connection srcConn, Connection tgtConn) throws Exception {
        PreparedStatement sqlStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        ArrayList <String> docKeyList = new ArrayList <String> ();
        if (ciKeyList.size() == 0)
            return docKeyList;

        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_DOC_CI_REF);
            updateStmt = tgtConn.prepareStatement(SQL_INSERT_DOC_CI_REF);
            for (Long ciKey : ciKeyList.keySet()) {
                sqlStmt.setLong(1, ciKey);
                
                rs = sqlStmt.executeQuery();
                while(rs.next()) {
                    // doc_ci_ref
                    final String docKey = rs.getString(1);
                    docKeyList.add(docKey);
                    System.out.println("DOCKEY " + docKey);
                    updateStmt.setString (1, docKey);

                    updateStmt.setLong(2, rs.getLong(2));
                    updateStmt.setInt(3, ciKeyList.get(ciKey).intValue());

                    updateStmt.execute();
                }
            }
        } finally {
            if (rs != null)
                rs.close();
                sqlStmt.close();
                updateStmt.close();
        }
        return docKeyList;
    }
    
    /**
     * For each referenced document it inserts a row marked with CSX_FORMAT and then tries to
     * convert the source bytes. If the conversion throws, the original bytes are stored and the
     * format column is reset to the source's value, so a row's format always matches its contents.
     */
    private void migrateXMLDocument (ArrayList <String> docKeyList, Connection srcConn, Connection tgtConn) throws Exception {
        if (docKeyList.size() == 0)
            return;

        PreparedStatement sqlStmt = null;
        CallableStatement updateStmt = null;
        PreparedStatement sqlStmt1 = null;
        ResultSet rs = null;
        
        try {
            sqlStmt = srcConn.prepareStatement(SQL_GET_DONE_XML_DOC);
            updateStmt = tgtConn.prepareCall(SQL_INSERT_XML_DOC);
            sqlStmt1 = tgtConn.prepareStatement(SQL_UPDATE_XML_DOC);
            for (String docKey : docKeyList) {
                sqlStmt.setString(1, docKey);
                
                rs = sqlStmt.executeQuery();
                while(rs.next()) {
                    // xml_document
                    updateStmt.setString (1, rs.getString(1));

                    // The source format from column 7 is kept only for the failure path; column 5
                    // holds the document bytes.
                    int format = rs.getInt(7);
                    updateStmt.setInt (2, CSX_FORMAT);

                    InputStream is = rs.getBlob(5).getBinaryStream();
                    byte[] bytes = is.readAllBytes();
                    updateStmt.registerOutParameter(3, Types.BLOB);
                    // The row must exist and the locator be returned before conversion, because
                    // both outcomes write through this same blob.
                    updateStmt.execute();
                    Blob blob = updateStmt.getBlob(3);
                    try {
                        byte[] migratedBytes = XMLDataFormatter.migrateFromCXMLToCSX(bytes);
                        blob.setBytes(1, migratedBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                        blob.setBytes(1, bytes); // log the exception and write the doc data to new doc table as it is

                        sqlStmt1.setInt (1, format);
                        sqlStmt1.setString (2, docKey);
                        sqlStmt1.execute();
                    }
                }
            }
        } finally {
            if (rs != null)
                rs.close();
                sqlStmt.close();
                updateStmt.close();
                sqlStmt1.close();
        }
    }
    
    /**
     * Registers the driver class by name, then opens the source schema with the thin-driver URL
     * written in the code; main is the only caller.
     */
    private static Connection getSourceConnection() throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        return DriverManager.getConnection("jdbc:oracle:thin:orabpel/PASSWORD_PLACEHOLDER@dbhost.example:1521:xe");
    }
    
    /**
     * Same as getSourceConnection but for the target schema.
     */
    private static Connection getTargetConnection() throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        return DriverManager.getConnection("jdbc:oracle:thin:soainfra/PASSWORD_PLACEHOLDER@dbhost.example:1521:xe");
    }
    
    /**
     * Returns null when the map is empty or the ref is absent; for example, a ref of 7 with no
     * domain row 7 yields null, and the component lookup then finds nothing.
     */
    private String getDomainId(int domainRef) throws Exception {
        if (!domainTable.isEmpty())
            return domainTable.get(new Integer(domainRef));
        return null;
    }
    
    /**
     * Runs one full pass in the required order on a single thread so the thread-local timestamp is
     * shared. Any exception is printed and ends the run before complete, leaving the target
     * uncommitted.
     */
    public static void main( String[] args ) {
        try {
            Connection srcConn = getSourceConnection();
            Connection tgtConn = getTargetConnection();
            DataUpgrader upgrader = new DataUpgrader();
            upgrader.setup(srcConn, tgtConn);
            upgrader.migrateData(srcConn, tgtConn);
            upgrader.complete(srcConn, tgtConn);
            System.out.println("DONE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
