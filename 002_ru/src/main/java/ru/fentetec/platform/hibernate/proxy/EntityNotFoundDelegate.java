/*
 * Callback receiving an entity name and id; the wrapper adapts it to Hibernate's proxy not-found
 * hook.
 */
package ru.fentetec.platform.hibernate.proxy;

public interface EntityNotFoundDelegate {

	public void handleEntityNotFound(String entityName, Object id);

}
