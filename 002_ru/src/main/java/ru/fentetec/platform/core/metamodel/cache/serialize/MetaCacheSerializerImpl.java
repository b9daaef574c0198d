/*
 * Saves the contents of a scheme's Ignite metamodel caches to a gzip-compressed Java-serialized
 * map keyed by table name, and loads such a map back into the caches. serialize collects each
 * selected class's cache into a HashMap. The load paths read the map from a file path, from a
 * classpath resource or from a given stream. All of them then hand it to one private method that
 * submits a task per table to a work-stealing pool and waits for the tasks to finish.
 */
package ru.fentetec.platform.core.metamodel.cache.serialize;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;

import ru.fentetec.platform.core.metamodel.cache.IMetaObject;
import ru.fentetec.platform.core.metamodel.cache.MetaClasses;
import ru.fentetec.platform.core.metamodel.cache.load.MetaCacheLoaderImpl;
import ru.fentetec.platform.core.metamodel.cache.logging.LogManager;
import ru.fentetec.platform.core.metamodel.cache.logging.Logger;

public class MetaCacheSerializerImpl<K, V> implements IMetaCacheSerializer
{
    /**
     * ALL clears each target cache before filling it; SEGMENT adds to the entries already present.
     */
    private enum MetaModelType
    {
        ALL, SEGMENT
    }

    //таблицы от этого размера загружаются в кеш построчно
    private static final int WARNING_MAX_TABLE_SIZE = 300000;
    /**
     * Upper bound on waiting for all per-table load tasks together.
     */
    private static final long THREADS_TIMEOUT_MINUTES = 5;
    /**
     * Classpath resource read by deserializeLocal.
     */
    private final static String METAMODEL_LOCAL_FILENAME = "metamodel-local.gz";
    private static final Logger LOGGER = LogManager.getLogger(MetaCacheSerializerImpl.class);
    private Ignite ignite;

    public MetaCacheSerializerImpl(Ignite ignite)
    {
        this.ignite = ignite;
    }

    @Override
    public void serialize(String scheme, String metamodelPath)
    {
        // MetaClasses.toLoad decides which meta classes are written; serializeLocal uses
        // toExportLocal instead.
        serialize(scheme, metamodelPath, MetaClasses::toLoad);
    }

    @Override
    public void serializeLocal(String scheme, String metamodelPath)
    {
        serialize(scheme, metamodelPath, MetaClasses::toExportLocal);
    }

    private void serialize(String scheme, String metamodelPath, Predicate<Class<? extends IMetaObject>> predicate)
    {
        if(metamodelPath == null)
            throw new IllegalArgumentException("cache path is null");
        if(scheme == null)
            throw new IllegalArgumentException("scheme is null");
        // Caches are looked up under the upper-cased scheme.
        String mScheme = scheme.toUpperCase();
        Map<String, HashMap<K, V>> all = new HashMap<>();
        Stream<Class<? extends IMetaObject>> metaClasses = MetaClasses.getMetaClassesStream();
        metaClasses.filter(predicate).forEach((cls) ->
        {
            HashMap<K, V> element = new HashMap<>();
            // This name is built from the scheme as passed, while the cache read on the next line
            // is looked up with the upper-cased scheme.
            String cacheName = MetaClasses.getCacheName(scheme, cls);
            // Copies every entry of the cache into a plain HashMap so the whole table can be
            // written with Java serialization.
            ignite.cache(MetaClasses.getCacheName(mScheme, cls)).forEach(entry -> element.put((K)entry.getKey(), (V)entry.getValue()));
            all.put(MetaClasses.getTableName(mScheme, cacheName), element);
        });
        // Closing the stream chain finishes the gzip trailer; any failure is rethrown unchecked
        // with the path in the message.
        try (ObjectOutputStream os = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(metamodelPath))))
        {
            os.writeObject(all);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error in serializing model " + metamodelPath, e);
        }
    }

    @Override
    public void deserialize(String scheme, String metamodelPath)
    {
        deserializeFile(scheme, metamodelPath, MetaModelType.ALL);
        LOGGER.info(String.format("Metamodel has been loaded successfully from %s, scheme is %s", metamodelPath, scheme));
    }

    /**
     * Loads a partial metamodel without clearing caches, so existing entries stay and entries with
     * equal keys are overwritten.
     */
    public void deserializeSegment(String scheme, InputStream is, String metamodelName)
    {
        deserializeInputStream(scheme, is, metamodelName, MetaModelType.SEGMENT);
        LOGGER.info(String.format("Metamodel segment has been loaded successfully from %s, scheme is %s", metamodelName, scheme));
    }

    @Override
    public void deserializeLocal(String scheme)
    {
        // getResourceAsStream yields null when the resource is absent, and deserializeInputStream
        // then throws.
        InputStream is = MetaCacheLoaderImpl.class.getClassLoader().getResourceAsStream(METAMODEL_LOCAL_FILENAME);
        deserializeInputStream(scheme, is, METAMODEL_LOCAL_FILENAME, MetaModelType.ALL);
    }

    private void deserializeInputStream(String scheme, InputStream is, String metamodelName, MetaModelType metamodel)
    {
        if(scheme == null)
            throw new IllegalArgumentException("scheme is null");
        Map<String, HashMap<K, V>> all;
        // A missing stream is reported with the metamodel name and no cause.
        if (is == null)
            throw new RuntimeException("Error in deserializing " + metamodelName);
        String mScheme = scheme.toUpperCase();
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(is)))
        {
            // The cast is unchecked; a stream holding a different object type fails later, when
            // its entries are used.
            all = (Map) in.readObject();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error in deserializing " + metamodelName, e);
        }
        deserialize(mScheme, all, metamodel);
    }

    //десериализация метамодели
    //на каждой таблице считается отдельная задача загрузки строк в кеш
    private void deserializeFile(String scheme, String metamodelPath, MetaModelType metamodel)
    {
        if(metamodelPath == null)
            throw new IllegalArgumentException("cache path is null");
        if(scheme == null)
            throw new IllegalArgumentException("scheme is null");
        String mScheme = scheme.toUpperCase();
        // A missing file only logs a warning and returns, leaving all caches untouched.
        if(!Files.exists(Paths.get(metamodelPath), LinkOption.NOFOLLOW_LINKS))
        {
            LOGGER.warn(String.format("Metamodel not found in %s", metamodelPath));
            return;
        }
        Map<String, HashMap<K, V>> all;
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(metamodelPath))))
        {
            all = (Map) in.readObject();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error in deserializing model " + metamodelPath, e);
        }
        deserialize(mScheme, all, metamodel);
    }

    private void deserialize(String scheme, Map<String, HashMap<K, V>> all, MetaModelType metamodelType)
    {
        // The pool's parallelism defaults to the number of available processors.
        ExecutorService executorService = Executors.newWorkStealingPool();
        all.entrySet().stream().forEach((entry) -> {
            // The map key is the table name; tables with no matching cache are skipped without a
            // message.
            IgniteCache<K, V> cache = ignite.cache(MetaClasses.getCacheName(scheme, entry.getKey()));
            if(cache == null)
                return;
            if(metamodelType == MetaModelType.ALL)
                cache.removeAll();
            // For example, a table of 299,999 rows goes in one putAll, while one of 300,000 rows
            // is put row by row.
            if(entry.getValue().size() < WARNING_MAX_TABLE_SIZE)
                executorService.execute(() -> {cache.putAll(entry.getValue());});
            else
                executorService.execute(() -> {
                    entry.getValue().forEach((k,v) -> { cache.put(k,v); });
                });
        });
        // shutdown accepts no new tasks but lets the queued ones run to the end.
        executorService.shutdown();
        try
        {
            // On timeout the exception is thrown while tasks that are still running keep going;
            // they are not cancelled.
            if (!executorService.awaitTermination(THREADS_TIMEOUT_MINUTES, TimeUnit.MINUTES))
                throw new RuntimeException("Metamodel loading did not finish within " + THREADS_TIMEOUT_MINUTES + " minutes");
        }
        catch (InterruptedException e)
        {
            // An interrupt is only printed, and the method returns as if loading had finished.
            e.printStackTrace();
        }
    }

}
