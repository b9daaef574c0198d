/*
 * Rebuilds methods in dependency order. loadDependencies reads method ids and caller-to-callee
 * pairs into a graph. recompile sends CompileJob ids to a parallel processor whose runners are
 * SQLRunner instances sharing the pool. The constructor performs the whole run, and recompile
 * calls waitIdle after each batch, so a batch's jobs end before the next is submitted.
 * FailCollector carries failures from job results into the retry loop.
 */
package ru.fentetec.platform.compiler.orm.recompile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.BrokenBarrierException;

import ru.fentetec.platform.compiler.logging.LogManager;
import ru.fentetec.platform.compiler.logging.Logger;
import ru.fentetec.platform.compiler.orm.util.ConnectionPool;

public class Rebuild {
    private final Logger log = LogManager.getLogger("ru.fentetec.platform.compiler.orm.recompile.Rebuild");

    public static class NoRunner implements IRunnable {
        public NoRunner(IJobProcessor controller, String id) {
        }

        public void run() {
        }

        public void shutDown() {
        }
    }

    /**
     * A DGError while loading ends the JVM with status 1 before any processor exists; errors
     * inside recompile are only logged, and the constructor then returns normally.
     */
    public Rebuild(final ConnectionPool pool, int maxThreadsCount) {
        DG g = null;
        try {
            g = loadDependencies(pool);
        } catch (DG.DGError e) {
            e.printStackTrace();
            log.fatal(e);
            System.exit(1);
        }
        IJobProcessor pp = new ParallelProcessor(new IRunnerFactory() {
            public IRunnable createRunner(IJobProcessor controller, String id) {
                return new SQLRunner(pool, controller, id);
            }
        }, maxThreadsCount);
        try {
            recompile(g, pp);
        } catch (InterruptedException e) {
            log.fatal(e);
            e.printStackTrace();
        } catch (BrokenBarrierException e) {
            log.fatal(e);
            e.printStackTrace();
        } catch (DG.DGError e) {
            log.fatal(e);
            e.printStackTrace();
        }
    }

    public void shutDown() throws InterruptedException, BrokenBarrierException {

    }

    /**
     * Two passes over one pooled connection: each method row becomes a node unless it is PLP or
     * kernel, then each dependency pair adds a caller-to-callee edge. The finally block returns
     * the connection on every path.
     */
    public DG loadDependencies(ConnectionPool pool) throws DG.DGError {
        DG g = new DG();
        Connection conn = null;
        try {
            Set<Operation> methods = new HashSet<Operation>();
            Set<String> excluded = new HashSet<String>();
            conn = pool.getConnection();
            try (Statement stmt = conn.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("select * from methods")) { // Loading _all_ methods, so that we could
                    // compile even those who don't have dependencies
                    while (rs.next()) {
                        // PLP rows, matched case-insensitively, are excluded before an Operation
                        // is built, so the START count omits them.
                        if("PLP".equalsIgnoreCase(rs.getString("SHORT_NAME"))) { // skip PLP methods
                            excluded.add(rs.getString("ID"));
                            continue;
                        }
                        String mid = rs.getString("ID");
                        String kernel = rs.getString("KERNEL");
                        Operation meth = new Operation(rs.getString("ID"),
                                rs.getString("CLASS_ID"), rs.getString("SHORT_NAME"));
                        methods.add(meth);
                        // Kernel methods are counted but get no node; listing them in excluded
                        // also drops them as callers in the edge pass.
                        if ("1".equals(kernel)) {
                            excluded.add(mid);
                            continue; // kernel methods are not compiled
                        }
                        if (!g.hasNode(mid)) {
                            try {
                                g.addNode(mid);
                            } catch (DG.DGError e) {
                                e.printStackTrace();
                                log.error(e);
                                System.exit(1);
                            }
                        }
                    }
                }
            }
            log.info("START Methods:" + methods.size());
            try (Statement stmt = conn.createStatement()) {
                // Self-references are dropped, and so are edges to kernel callees; edges from kernel
                // or PLP callers are skipped below, so neither enters the graph through this query.
                try (ResultSet rs = stmt.executeQuery("select distinct d.REFERENCING_ID caller,d.REFERENCED_ID callee from dependencies d, methods m where " +
                        "d.REFERENCED_TYPE='M' and d.REFERENCING_TYPE='M' and d.REFERENCING_ID<>d.REFERENCED_ID " +
                        "and m.id = d.referenced_id and nvl(m.kernel, '0') <> '1'")) {
                    while (rs.next()) {
                        String src = rs.getString("caller");
                        String dst = rs.getString("callee");
                        // An excluded caller adds no node or edge. A callee the first pass
                        // skipped, such as a referenced PLP method, is added as a node here.
                        if (excluded.contains(src)) {
                            continue;
                        }
                        if (!g.hasNode(src)) {
                            g.addNode(src);
                        }
                        if (!g.hasNode(dst)) {
                            g.addNode(dst);
                        }
                        g.addEdge(src, dst);
                    }
                }
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
            log.fatal(e1);
            // On SQLException the partly built graph is returned, possibly with nodes lacking
            // edges.
            return g;
        } finally {
            if (conn != null) {
                pool.putConnection(conn);
            }
        }
        return g;
    }

    /**
     * Every non-zero exit code is traced, but the job's mid is kept only while collect is true,
     * which recompile enables for the cyclic-core phases; each failing job must be a CompileJob or
     * the cast throws.
     */
    public class FailCollector implements IResultListener {
        private List<String> failed = new ArrayList<String>();
        private boolean collect = false;

        public void handleResult(IJob job) {
            if (job.getExitCode() != 0) {
                CompileJob cj = (CompileJob) job;
                if (collect) {
                    failed.add(cj.getMid());
                }
                log.trace(job.toString());
            }
        }

        public List<String> getFailed() {
            return failed;
        }

        public void setCollect(boolean val) {
            collect = val;
        }
    }

    public void recompile(DG g, IJobProcessor pp) throws InterruptedException, BrokenBarrierException, DG.DGError {
        FailCollector resTracker = new FailCollector();
        pp.setResultListener(resTracker);
        pp.run();

        log.info("PHASE 1: peeling bottoms");
        Collection<String> layer;
        int i = 1;
        // Each batch from peelBottom is compiled and awaited before the next; the first empty
        // batch ends the phase.
        while (!(layer = g.peelBottom()).isEmpty()) {
            log.info("Bottom Layer #" + i + " : " + layer.size() + ", left " + g.getNodes().size());
            for (String mid : layer) {
                pp.submit(new CompileJob(mid));
            }
            pp.waitIdle();
            i++;
        }

        log.info("Left: " + g.getNodes().size());
        log.info("PHASE 2: peeling tops (w/o compile, just setting aside)");
        Stack<Collection<String>> top_layers = new Stack<Collection<String>>();
        int peelCount = 1;
        // Up to 1000 peelTop batches are stacked uncompiled for the last phase.
        while (peelCount <= 1000 && !(layer = g.peelTop()).isEmpty()) {
            if (peelCount > 1000) break; // not more than 1000 layers
            top_layers.push(layer);
            peelCount++;
        }

        log.info("PHASE 3: Processing cyclic core");
        // This wait precedes setCollect(true), so no earlier failure enters the failed list.
        pp.waitIdle();

        resTracker.setCollect(true);
        for (String v : g.getNodes()) {
            pp.submit(new CompileJob(v));
        }
        pp.waitIdle();

        log.info("Left (in cyclic core): " + g.getNodes().size());
        // cursubmit starts at -1 so one round always runs; rounds stop when two in a row resubmit
        // the same count. Example: 5 failures, then 3, then 3 gives rounds of 5, 3, 3, ending
        // after the third; no failures gives rounds of 0 and 0.
        int lastsubmit = 0;
        int cursubmit = -1;
        int attempts = 0;
        List<String> recomp = new ArrayList<String>();
        log.info("PHASE 4: recompiling cyclic core (resubmit failed)");
        while (cursubmit != lastsubmit) {
            attempts++;
            log.info("Recomp attempt #" + attempts);
            if (attempts > 1000) {
                log.info("Out of attempts");
                pp.waitIdle();
                break;
            }
            lastsubmit = cursubmit;
            cursubmit = 0;
            // getFailed returns the live list, so it is copied and cleared first; it then holds
            // only this round's failures.
            recomp.clear();
            recomp.addAll(resTracker.getFailed());
            resTracker.getFailed().clear();
            for (String mid : recomp) {
                pp.submit(new CompileJob(mid));
                cursubmit++;
            }
            log.info("Resubmitted: " + cursubmit);
            pp.waitIdle();
        }
        resTracker.setCollect(false);

        log.info("PHASE 5: processing top layers");
        // Popping compiles the last peeled batch first, with layer numbers counting down to 1.
        int topLayerNo = top_layers.size();
        while (!top_layers.isEmpty()) {
            layer = top_layers.pop();
            log.info("Top Layer #" + topLayerNo + " : " + layer.size() + ", left " + g.getNodes().size());
            for (String v : layer) {
                pp.submit(new CompileJob(v));
            }
            pp.waitIdle();
            topLayerNo--;
        }
        pp.shutDown();
    }
}
