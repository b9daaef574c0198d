/*
 * Carries the name of the savepoint concerned; the constructor is package-private and no message
 * is passed to Exception.
 */
package ru.fentetec.platform.core.dao;

public class InvalidSavepointException extends Exception {
    
    private static final long serialVersionUID = 1L;
    
    private String savepointName;

    InvalidSavepointException(String savepointName) {
        this.savepointName = savepointName;
    }
    
    public String getSavepointName() {
        return savepointName;
    }

}
