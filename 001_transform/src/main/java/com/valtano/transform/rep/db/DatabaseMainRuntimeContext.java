/*
 * Empty marker interface; DatabaseMainRuntimeContextInternal extends it with the accessors.
 */
package com.valtano.transform.rep.db;

public interface DatabaseMainRuntimeContext {

}
