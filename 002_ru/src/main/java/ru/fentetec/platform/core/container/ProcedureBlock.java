package ru.fentetec.platform.core.container;

/**
 * Interface for registration callback-procedure to be invoked on Tx completion.
 */
public interface ProcedureBlock
{
    /**
     * Called once the transaction completes; it takes no arguments, so it must capture any state
     * it needs.
     */
    public void invoke();
}
