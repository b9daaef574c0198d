package ru.fentetec.platform.hibernate.proxy;

/**
 * Враппер для делегата, вызываемого при отсутствии сущности при работе с прокси.
 */
public class EntityNotFoundDelegateWrapper implements org.hibernate.proxy.EntityNotFoundDelegate {

	/**
	 * Never null-checked here, so a null delegate fails only on the first missing-entity call.
	 */
	private EntityNotFoundDelegate delegate;

	public EntityNotFoundDelegateWrapper(EntityNotFoundDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Forwards unchanged; whatever the delegate throws reaches Hibernate's proxy code as is.
	 */
	@Override
	public void handleEntityNotFound(String entityName, Object id) {
		delegate.handleEntityNotFound(entityName, id);
	}

}
