/*
 * Keeps one process-wide map from integer keys to EventContainer queues and evicts containers that
 * have gone unused. Callers get the singleton and fetch or create one container per key. A daemon
 * scheduler thread is started during class initialization. After one second, and then every
 * configured period, it runs actualizeCache, which removes each container whose isAlive is false.
 */
package ru.fentetec.platform.business.runtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.fentetec.platform.core.container.GlobalSettings;

public class EventCache {
	
	public static final String JOB_RUN_TIME_PERIOD_PROPERTY = "actualize-event-container-cache-period"; //seconds
	
	private static final long DEFAULT_JOB_RUN_TIME_PERIOD = 300; //seconds

	private static final EventCache INSTANCE;
	
	private final ConcurrentHashMap<Integer, EventContainer> eventCache = new ConcurrentHashMap<>();
	
	/**
	 * This field must stay above the static block: static initializers run in textual order, and
	 * the block schedules work on this field.
	 */
	private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread th = new Thread(r);
		th.setDaemon(true);
		return th;
	});
	
	static {
		INSTANCE = new EventCache();
		scheduler.scheduleAtFixedRate(INSTANCE::actualizeCache, 1, getActualizationPeriod(), TimeUnit.SECONDS);
	}
	
	public static EventCache getInstance() {
		return INSTANCE;
	}
	
	private void actualizeCache() {
		eventCache.values().removeIf(v -> !v.isAlive());
	}
	
	/**
	 * A missing, unparsable or non-positive setting falls back to 300 seconds; for example, "60"
	 * gives a one-minute sweep.
	 */
	private static long getActualizationPeriod() {
		long period = DEFAULT_JOB_RUN_TIME_PERIOD;

		try {
			if (GlobalSettings.get().getContainerSettings().getProperty(JOB_RUN_TIME_PERIOD_PROPERTY) == null) {
				return period;
			}

			Long val = Long.parseLong(GlobalSettings.get().getContainerSettings().getProperty(JOB_RUN_TIME_PERIOD_PROPERTY));
			if (val != null && val > 0) {
				period = val;
			}
		} catch(Exception ignored) {}

		return period;
	}
	
	public EventContainer getEventContainer(Integer key) {
		if (key == null) {
			throw new NullPointerException("Invalid key value");
		}
		// computeIfAbsent on ConcurrentHashMap creates at most one container per key, even under
		// concurrent calls.
		return eventCache.computeIfAbsent(key, k -> new EventContainer());
	}
	
	public boolean contains(Integer key) {
		// Unlike getEventContainer, this treats a null key as absent rather than an error, and it
		// never creates a container.
		if (key == null) {
			return false;
		}
		return eventCache.containsKey(key);
	}
}
