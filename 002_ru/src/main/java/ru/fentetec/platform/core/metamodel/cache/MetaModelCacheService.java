/*
 * Runs an embedded Ignite node that holds the metamodel caches, and fills or exports them for a
 * scheme. run must come first: it starts the node from MetaIgniteConfiguration, activates it and,
 * while initialize is true, loads the public caches. The createCache overloads then build the
 * scheme caches and fill them from a JDBC connection or from a metamodel directory plus
 * ServiceLoader segments, and the export methods write caches to files. The node handle is a
 * static field shared by every instance, and stop shuts down every Ignite node in the JVM.
 */
package ru.fentetec.platform.core.metamodel.cache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteException;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.configuration.IgniteConfiguration;

import ru.fentetec.platform.core.metamodel.cache.load.MetaCacheLoaderImpl;
import ru.fentetec.platform.core.metamodel.cache.logging.LogManager;
import ru.fentetec.platform.core.metamodel.cache.logging.Logger;
import ru.fentetec.platform.core.metamodel.cache.serialize.MetaCacheSerializerImpl;
import ru.fentetec.platform.core.runtime.metamodel.cache.MetaModelSegmentSupplier;

public class MetaModelCacheService implements Runnable {

    private static final Logger LOGGER = LogManager.getLogger(MetaModelCacheService.class);

    /**
     * Values for Ignite system properties; run sets them before Ignition.start so the node reads
     * them at startup.
     */
    private static final String TABLE_MAX_SIZE = "100000";
    private static final String MAX_INDEX_PAYLOAD_SIZE = "16";
    private static final String UPDATE_NOTIFIER = "false";
    private static final String DBI_CONVERT_ID_SQL = "DBI_convert_ID.sql";

    /**
     * Static: set by run or, while still null, looked up by instance name in getIgnite, so every
     * instance of this class works with the same node.
     */
    private static Ignite ignite;
    private String workingPath;
    private boolean persistenceEnabled;
    /**
     * When true, run loads the public caches and the value is passed on to the loader's
     * initialize; when false with persistence on and caches already present, loading from a
     * metamodel directory is skipped. Call setInitialize before run for it to affect startup.
     */
    private boolean initialize = true;

    public MetaModelCacheService(String workingPath, boolean persistenceEnabled) {
        this.workingPath = workingPath;
        this.persistenceEnabled = persistenceEnabled;
    }

    public MetaModelCacheService() {
        this(null, false);
    }

    /**
     * Ignition.ignite throws if no node with that name is running, so run must have succeeded
     * before anything here goes through getIgnite.
     */
    private Ignite getIgnite() {
        if (ignite == null) {
            ignite = Ignition.ignite(MetaIgniteConfiguration.INSTANCE_NAME);
        }
        return ignite;
    }

    private static void usage(PrintStream ps) {
        ps.println("Options:");
        ps.println("  -s <scheme>                       Scheme");
        ps.println("  -w <working path (Optional)>      Ignite working directory");
        ps.println("  -m <metamodel path (Optional)>    Metamodel directory");
    }

    public static void main(String[] args) throws Exception {
        String workingPath = null;
        String scheme = null;
        String metamodelPath = null;
        // Every option takes a value, so an option in the last position is reported as missing its
        // argument, e.g. "-s ABC -w" stops at -w; an unknown option prints usage and returns
        // without starting the node.
        for (int i = 0; i < args.length; i++) {
            if (i == args.length - 1) {
                System.err.println("Error: missing argument for " + args[i]);
                usage(System.err);
                return;
            }
            switch (args[i]) {
                case "-s":
                    scheme = args[++i];
                    break;
                case "-w":
                    workingPath = args[++i];
                    break;
                case "-m":
                    metamodelPath = args[++i];
                    break;
                default:
                    usage(System.err);
                    return;
            }
        }
        if (scheme == null) {
            usage(System.err);
            return;
        }
        // main never turns persistence on, so the caches live in memory only; without -m the node
        // is left running with just the public caches.
        MetaModelCacheService service = new MetaModelCacheService(workingPath, false);
        service.run();
        if (metamodelPath != null && !metamodelPath.isEmpty()) {
            try {
                service.createCache(scheme, metamodelPath);
            } catch (RuntimeException e) {
                // the node's threads would keep the JVM alive
                service.stop();
                throw e;
            }
        }
    }

    @Override
    public void run() {
        try {
            IgniteConfiguration cfg = MetaIgniteConfiguration
                    .createConfiguration(
                            workingPath,
                            persistenceEnabled);
            System.setProperty("IGNITE_SQL_MERGE_TABLE_MAX_SIZE", TABLE_MAX_SIZE);
            System.setProperty("IGNITE_UPDATE_NOTIFIER", UPDATE_NOTIFIER);
            System.setProperty("IGNITE_MAX_INDEX_PAYLOAD_SIZE", MAX_INDEX_PAYLOAD_SIZE);
            ignite = Ignition.start(cfg);
            // A node with persistence enabled starts inactive, so the cluster is activated before
            // any cache is touched.
            ignite.cluster().state(ClusterState.ACTIVE);
            if (initialize) {
                loadPublic();
            }
            String wp = workingPath;
            if (wp == null || wp.isEmpty()) {
                wp = ignite.configuration().getWorkDirectory();
            }
            LOGGER.info(String.format("Ignite started in working path: %s", wp));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            stop();
            throw new IgniteException(e);
        }
    }

    public void loadPublic() {
        new MetaCacheLoaderImpl<>(ignite).loadPublic();
    }

    /**
     * Reads the static field directly, so a successful run in this JVM must come first.
     */
    public boolean cacheExists() {
        return ignite.cache(MetaCacheLoaderImpl.getCallableCache()) != null;
    }

    public void createCache(String scheme) {
        new MetaCacheLoaderImpl<>(getIgnite()).initialize(scheme, initialize);
    }

    /**
     * Initializes the scheme caches first, then fills them from the database through a second
     * loader on the same node.
     */
    public void createCache(String scheme, Connection connection) {
        createCache(scheme);
        new MetaCacheLoaderImpl<>(getIgnite()).load(scheme, connection);
    }

    public void createCache(String scheme, String metamodelPath) {
        // isPersistenceEnabled is true only when persistence is on and the node already holds
        // caches restored from disk; together with initialize false this keeps the persisted
        // metamodel.
        if (isPersistenceEnabled() && !initialize) {
            return;
        }
        // Order matters: the caches are created, the base metamodel is read from the directory,
        // and only then are segments added on top.
        createCache(scheme);
        new MetaCacheSerializerImpl<>(getIgnite()).deserialize(scheme, metamodelPath);
        loadSegments(scheme);
    }

    /**
     * Segments are skipped when persistence is on, caches already exist and initialize is false.
     */
    public void loadMetaModelSegment(String scheme, InputStream is, String metamodelName) {
        if (isPersistenceEnabled() && !initialize) {
            return;
        }
        new MetaCacheSerializerImpl<>(getIgnite()).deserializeSegment(scheme, is, metamodelName);
    }

    public void destroyCache(String scheme) {
        new MetaCacheLoaderImpl<>(getIgnite()).clear(scheme);
    }

    /**
     * The files are written from the caches as loaded, before convertIDs runs its SQL against the
     * same caches.
     */
    public void exportCache(String scheme, Connection connection, String metamodelPath) {
        createCache(scheme, connection);
        new MetaCacheSerializerImpl<>(getIgnite()).serialize(scheme, metamodelPath);
        convertIDs(scheme);
    }

    public void exportCache(String scheme, String metamodelPath) {
        new MetaCacheSerializerImpl<>(getIgnite()).serialize(scheme, metamodelPath);
    }

    public void exportLocalCache(String scheme, Connection connection, String metamodelPath) {
        MetaCacheLoaderImpl loader = new MetaCacheLoaderImpl<>(getIgnite());
        // Always initializes with false and loads only the local subset, whatever the initialize
        // field holds.
        loader.initialize(scheme, false);
        loader.loadLocal(scheme, connection);
        new MetaCacheSerializerImpl<>(getIgnite()).serializeLocal(scheme, metamodelPath);
    }

    public void stop() {
        try {
            // The true flag cancels running jobs; stopAll stops every Ignite node in this JVM, not
            // only the metamodel node, and errors are only logged.
            Ignition.stopAll(true);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    private boolean isPersistenceEnabled() {
        return persistenceEnabled && !ignite.cacheNames().isEmpty();
    }


    public void setInitialize(boolean initialize) {
        this.initialize = initialize;
    }

    /**
     * The SQL resource is split on runs of 50 dashes. The text before the first separator is
     * ignored, and each later chunk runs as a separate statement. A failing statement is logged
     * and the rest still run. The JDBC port is the node's thin client port.
     */
    private void convertIDs(String scheme) {
        long startTime = System.currentTimeMillis();
        LOGGER.info("ID conversation started.");
        String script = null;
        // A missing resource throws a RuntimeException that is not caught here, while an
        // IOException during reading is logged, leaves script null and skips the SQL step.
        try (InputStream is = MetaCacheLoaderImpl.class.getClassLoader().getResourceAsStream(DBI_CONVERT_ID_SQL)) {
            if (is == null) {
                throw new RuntimeException("Error in reading file " + DBI_CONVERT_ID_SQL);
            }
            try (InputStreamReader isr = new InputStreamReader(is); BufferedReader reader = new BufferedReader(isr)) {
                script = reader.lines()
                        .collect(Collectors.joining(System.lineSeparator()));
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage());
        }
        if (script != null) {
            try (Connection igniteConn = DriverManager.getConnection("jdbc:ignite:thin://127.0.0.1:"
                    + getIgnite().configuration().getClientConnectorConfiguration().getPort() + "/" + scheme)) {
                String[] sqlStatements = script.split("[-]{50}");
                for (int i = 1; i < sqlStatements.length; i++) { // the part before the first separator is skipped
                    try (PreparedStatement prepareStatement = igniteConn.prepareStatement(sqlStatements[i])) {
                        prepareStatement.execute();
                    } catch (SQLException e) {
                        LOGGER.error("Error in executing ID converter sql #" + i);
                        LOGGER.error(e.getMessage());
                    }
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage());
            }
        }
        // Integer division of milliseconds, so 1999 ms is reported as 1 second.
        LOGGER.info(String.format("ID conversation ended, total time: %s seconds",
                (System.currentTimeMillis() - startTime) / 1000)
        );
    }

    private void loadSegments(String scheme) {
        Queue<MetaModelSegmentSupplier> suppliersQueue =
                new PriorityQueue<>((x, y) -> Integer.compare(y.getPriority(), x.getPriority()));
        ServiceLoader<MetaModelSegmentSupplier> suppliers = ServiceLoader.load(MetaModelSegmentSupplier.class);
        suppliers.forEach(suppliersQueue::add);
        MetaModelSegmentSupplier supplier;
        while ((supplier = suppliersQueue.poll()) != null) {
            try {
                MetaModelSegmentSupplier.MetaModelSegmentInformation information = supplier.get();
                // Each segment goes through loadMetaModelSegment and its guard, and doWork runs
                // only after that segment is loaded; a failing supplier is logged and the next one
                // still runs.
                loadMetaModelSegment(scheme, information.getIs(), information.getName());
                supplier.doWork();
                LOGGER.info("Loaded metamodel segment '" + information.getName() + "'");
            } catch (Exception ignore) {
                LOGGER.error(ignore.getMessage());
            }
        }
    }

}
