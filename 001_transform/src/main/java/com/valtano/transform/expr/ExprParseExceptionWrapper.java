package com.valtano.transform.expr;

/**
 * Carries an ExprParseException out of a Runnable (whose run() cannot throw checked exceptions);
 * the code that started the Runnable unwraps it and throws _exception.
 */
public class ExprParseExceptionWrapper extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ExprParseException _exception;

    public ExprParseExceptionWrapper(ExprParseException exception)
    {
        super(exception);
        // Kept as a typed field so the code catching the wrapper need not cast getCause().
        _exception = exception;
    }
}
