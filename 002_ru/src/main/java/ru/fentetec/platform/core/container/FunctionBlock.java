package ru.fentetec.platform.core.container;

/**
 * Упрощение реализации кодового блока с единой точкой входа.
 */

public interface FunctionBlock<Result> {
    
    Result invoke();
    
}
