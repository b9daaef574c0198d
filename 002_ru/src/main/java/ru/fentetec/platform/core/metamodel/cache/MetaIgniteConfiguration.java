/*
 * Builds the IgniteConfiguration for the single local metamodel node, named INSTANCE_NAME so other
 * code can find it with Ignition.ignite. Ports come from JVM system properties with string
 * defaults, and storage stays in memory unless the two-argument overload is asked for persistence.
 */
package ru.fentetec.platform.core.metamodel.cache;

import java.util.Collections;

import org.apache.ignite.calcite.CalciteQueryEngineConfiguration;
import org.apache.ignite.configuration.ClientConnectorConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.configuration.SqlConfiguration;
import org.apache.ignite.configuration.WALMode;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

public class MetaIgniteConfiguration {

    public static final String INSTANCE_NAME = "CORE-METAMODEL-NODE";

    /**
     * Pairs of system property key and default value; the defaults are strings because they pass
     * through System.getProperty before Integer.parseInt.
     */
    private static final String IGNITE_PORT_DEFAULT = "65482";
    private static final String IGNITE_PORT = "ru.fentetec.platform.ignite.port";
    private static final String DISCOVERY_PORT_DEFAULT = "47700";
    private static final String DISCOVERY_PORT = "ru.fentetec.platform.ignite.discovery.port";
    private static final String DISCOVERY_PORT_RANGE_DEFAULT = "0";
    private static final String DISCOVERY_PORT_RANGE = "ru.fentetec.platform.ignite.discovery.port.range";
    /**
     * Share of the JVM maximum heap given to the default data region, e.g. with -Xmx4g the region
     * may grow to about 2.8 GB.
     */
    private static final double DATA_REGION_FRACTION = 0.7;

    /**
     * In-memory variant, with persistence off.
     */
    public static IgniteConfiguration createConfiguration(String igniteWorkingPath) {
        return createConfiguration(igniteWorkingPath, false);
    }

    /**
     * Binds to loopback only. The thin-client port comes from the system property, falling back to
     * the default. Discovery finds only nodes on the loopback ports its properties name (port and
     * range), so the node joins no other Ignite node of the machine. SQL runs on the Calcite engine.
     * A non-numeric value throws NumberFormatException before the node starts. A null
     * or empty path keeps Ignite's default work directory.
     */
    public static IgniteConfiguration createConfiguration(String igniteWorkingPath,
                                                          boolean persistenceEnabled) {
        IgniteConfiguration cfg = new IgniteConfiguration();
        cfg.setIgniteInstanceName(INSTANCE_NAME);
        cfg.setLocalHost("127.0.0.1");
        final int PORT = Integer.parseInt(System.getProperty(IGNITE_PORT, IGNITE_PORT_DEFAULT));
        ClientConnectorConfiguration clientConnectorCfg = new ClientConnectorConfiguration();
        clientConnectorCfg.setPort(PORT);
        cfg.setClientConnectorConfiguration(clientConnectorCfg);
        int discoveryPort = Integer.parseInt(System.getProperty(DISCOVERY_PORT, DISCOVERY_PORT_DEFAULT));
        int discoveryPortRange = Integer.parseInt(System.getProperty(DISCOVERY_PORT_RANGE, DISCOVERY_PORT_RANGE_DEFAULT));
        TcpDiscoverySpi discoverySpi = new TcpDiscoverySpi();
        discoverySpi.setLocalPort(discoveryPort);
        discoverySpi.setLocalPortRange(discoveryPortRange);
        discoverySpi.setIpFinder(new TcpDiscoveryVmIpFinder().setAddresses(Collections.singleton(
                "127.0.0.1:" + discoveryPort + ".." + (discoveryPort + discoveryPortRange))));
        cfg.setDiscoverySpi(discoverySpi);
        cfg.setSqlConfiguration(new SqlConfiguration().setQueryEnginesConfiguration(
                new CalciteQueryEngineConfiguration().setDefault(true)));
        if (igniteWorkingPath != null && !igniteWorkingPath.isEmpty()) {
            cfg.setWorkDirectory(igniteWorkingPath);
        }
        DataStorageConfiguration storageCfg = new DataStorageConfiguration();

        if (persistenceEnabled) {
            // Only the default data region becomes persistent; BACKGROUND WAL mode writes log
            // records to disk asynchronously, so the latest updates can be lost on a crash in
            // exchange for faster writes.
            storageCfg.getDefaultDataRegionConfiguration().setPersistenceEnabled(persistenceEnabled);
            storageCfg.setWalMode(WALMode.BACKGROUND);
        }
        cfg.setDataStorageConfiguration(storageCfg);
        // Set after the storage configuration is attached, which still takes effect because cfg
        // holds the same object; the limit applies with or without persistence.
        storageCfg.getDefaultDataRegionConfiguration().setMaxSize((long) (DATA_REGION_FRACTION * Runtime.getRuntime().maxMemory()));
        return cfg;
    }
}
