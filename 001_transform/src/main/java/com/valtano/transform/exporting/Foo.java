/*
 * Lazy singleton: the private constructor stores itself in the static field that getInstance
 * returns.
 */
package com.valtano.transform.exporting;

public class Foo
{
    private static Foo singleton;

    private Foo()
    {
        singleton = this;
    }

    public static Foo getInstance()
    {
        if (singleton == null)
            new Foo();

        return singleton;
    }
}
