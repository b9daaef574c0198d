/*
 * Mutable name and value pair; both start empty, but the constructor stores whatever it is given,
 * null included.
 */
package ru.fentetec.platform.compiler.orm.util;

public class Param {
    //CHECKSTYLE OFF
    public String name = "";
    public String value = "";
    //CHECKSTYLE ON

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
