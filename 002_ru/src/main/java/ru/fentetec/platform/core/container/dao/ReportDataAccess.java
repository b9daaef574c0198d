/*
 * Persistence for report jobs, their outputs and parameter relations, and for the job and
 * parameter records keyed by pairs of numbers. One implementation is resolved by
 * ServiceUtils.lookup when the interface is initialized, and getInstance returns it. save, update
 * and delete take any entity object, and createBlob wraps raw bytes for storage.
 */
package ru.fentetec.platform.core.container.dao;

import java.sql.Blob;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ru.fentetec.platform.core.container.orm.ReportJob;
import ru.fentetec.platform.core.container.orm.ReportOutput;
import ru.fentetec.platform.core.container.orm.ReportParamRelation;
import ru.fentetec.platform.core.container.orm.metamodel.IOrsaJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaMethod;
import ru.fentetec.platform.core.container.orm.metamodel.MetaOrsaJob;
import ru.fentetec.platform.core.container.orm.metamodel.MetaOrsaParLob;
import ru.fentetec.platform.core.container.security.orm.User;
import ru.fentetec.platform.core.runtime.util.ServiceUtils;
import ru.fentetec.platform.hibernate.LockMode;

public interface ReportDataAccess {

    /**
     * Shared by every caller; getInstance adds no lookup of its own.
     */
    ReportDataAccess INSTANCE = ServiceUtils.lookup(ReportDataAccess.class);

    static ReportDataAccess getInstance() {
        return INSTANCE;
    }

    ReportJob getReportJobById(long pK1, int pK2, boolean db);

    List<ReportJob> getReportJobs(Long pK1, Integer pK2, User u);

    int getNextJobPosition(long pK1);

    void  save(Object o);

    void update(Object o);

    void delete(Object o);

    MetaOrsaJob getMetaOrsaJob(int pK1, int pK2, LockMode mode);

    IOrsaJob getOrsaJob(int pK1, int pK2, LockMode mode);

    MetaOrsaParLob getMetaOrsaParLob(int pK1, int pK2, LockMode mode);

    boolean checkReportJobOutput(long pK1, Integer pK2, String code);

    /**
     * Delegates to the five-argument form with a null classId, so callers without a class filter
     * need not pass one.
     */
    default Collection<ReportOutput> getReportOutput(Long jobID, Integer pos, String outType, String userName) {
        return getReportOutput(jobID, pos, outType, userName, null);
    };

    Collection<ReportOutput> getReportOutput(Long pK1, Integer pK2, String code, String userName, String classId);

    Collection<ReportOutput> getReportOutputStream(Long pK1, Integer pK2, String code, String rowid);

    Collection<ReportParamRelation> getReportParamRelations(MetaMethod method);

    Blob createBlob(byte[] bytes);

    /**
     * Returns the count reported by the implementation for jobs cleared before the given date.
     */
    int clearOrsaJobs(Date before);

}
