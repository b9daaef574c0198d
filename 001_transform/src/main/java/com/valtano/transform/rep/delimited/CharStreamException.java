/*
 * IOException subtype that the character scanner throws for unreachable positions and malformed
 * match patterns.
 */
package com.valtano.transform.rep.delimited;

import java.io.IOException;

@SuppressWarnings("serial")
public class CharStreamException extends IOException {
    public CharStreamException(String s) {
        super(s);
    }
    
    public CharStreamException() {
    }
}
