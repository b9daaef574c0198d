package ru.fentetec.platform.logging;

/**
 * Интерфейс, представляющий уровни логирования.
 * 
 */
public interface ILevel {
}
