/*
 * Fetches the next value of a named database sequence through a database-specific service picked
 * once, when the class loads. The service's SQL template gets the sequence name filled in, then
 * owner substitution, and runs on a connection that try-with-resources closes after the read.
 */
package ru.fentetec.platform.core.container;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import ru.fentetec.platform.core.runtime.exception.DataAccessException;
import ru.fentetec.platform.core.container.util.JDBCUtil;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.logging.ILogger;
import ru.fentetec.platform.logging.Logger;

public class SequinceIdService {
    static final ILogger LOGGER = Logger.getLogger(SequinceIdService.class);
    
    public static final String DEF_SEQUINCE_NAME = "SEQ_ID";

    public interface SpecificDBService {
        String getSequinceIdSql();

        boolean isSuitableFor();

        Connection getConnection();
    }

    /**
     * Picked by ServiceUtils.lookup with isSuitableFor as the filter; every getSeqId call depends
     * on this single instance.
     */
    private static final SpecificDBService service = ServiceUtils.lookup(SpecificDBService.class,
            SpecificDBService::isSuitableFor, true); 

    public static long getSeqId() {
        return getSeqId(DEF_SEQUINCE_NAME);
    }

    public static long getSeqId(String seqName) {
        Long sesId = 0l;
        // The sequence name fills the template's format placeholder, e.g. seqName SEQ_ID for the
        // default.
        String sql = String.format(service.getSequinceIdSql(), seqName);
        try (Connection cn = service.getConnection();
                PreparedStatement ps = cn.prepareStatement(JDBCUtil.replaceOwner(sql))) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                // Only the column named value of the first row is read; an empty result leaves
                // sesId at 0.
                sesId = rs.getLong("value");
            }
        } catch (Exception e) {
            throw new DataAccessException(String.format("Unable get '%s' value", seqName), e);
        }
        
        // Zero counts as failure, whether no row came back or the sequence itself returned 0.
        if (sesId == 0l) {
            throw new DataAccessException(String.format("Incorrect '%s' value", seqName));
        }else {
            return sesId;
        }
    }
}
