/*
 * Holds a thread-safe FIFO queue of code and message events for one EventCache key, with an expiry
 * time that the cache sweep checks through isAlive. Producers call storeEvent. Each obtainEvent
 * call pushes the expiry forward by the timeout whether or not an event is waiting, so a container
 * stays alive while someone keeps polling it.
 */
package ru.fentetec.platform.business.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.fentetec.platform.core.container.GlobalSettings;

public class EventContainer {
	
	private static final long DEFAULT_TIMEOUT = TimeUnit.HOURS.toMillis(6); //milliseconds
	
	public static final String SETTINGS_LIVE_TIME = "event-container-life-time"; //seconds
	
	public static class Event {
		
		private Integer code;
		private String message;
		
		public Event(Integer code, String message) {
			this.code = code;
			this.message = message;
		}
		
		public Integer getCode() {
			return code;
		}
		
		public String getMessage() {
			return message;
		}
		
	}
	
	private final List<Event> eventList = Collections.synchronizedList(new ArrayList<>());
	
	private final long timeout;
	/**
	 * Absolute wall-clock expiry in milliseconds; it is volatile because the sweep thread reads it
	 * while pollers update it.
	 */
	private volatile long lifeTime;
	
	public EventContainer() {
		this(getActualizationPeriod());
	}
	
	public EventContainer(long timeout) {
		this.timeout = timeout;
		lifeTime = System.currentTimeMillis() + timeout;
	}
	
	/**
	 * The setting is given in seconds and converted to milliseconds; for example, 600 gives
	 * 600000. Missing, unparsable or non-positive values keep the six-hour default.
	 */
	private static long getActualizationPeriod() {
		long period = DEFAULT_TIMEOUT;

		try {
			int setingsLifeTime = 0;
			
			if (GlobalSettings.get().getContainerSettings().getProperty(SETTINGS_LIVE_TIME) == null) {
				return period;
			}

			setingsLifeTime = Integer.parseInt(GlobalSettings.get().getContainerSettings()
					.getProperty(SETTINGS_LIVE_TIME));
			Long val = TimeUnit.SECONDS.toMillis(setingsLifeTime);
			if (val != null && val > 0) {
				period = val;
			}
		} catch(Exception ignored) {}

		return period;
	}
	
	/**
	 * Adding an event does not extend the lifetime; only obtainEvent does.
	 */
	public void storeEvent(Event event) {
		eventList.add(event);
	}
	
	public Event obtainEvent() {
		lifeTime = System.currentTimeMillis() + timeout;
		if (eventList.isEmpty()) {
			return null;
		}
		// Another thread can take the last event between isEmpty and remove, so that exception is
		// mapped to null, the same as an empty queue.
		try {
			return eventList.remove(0);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}
	
	public boolean isAlive() {
		return System.currentTimeMillis() < lifeTime;
	}
}
