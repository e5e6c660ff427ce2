// Stand-in for Star Micronics' StarIO SDK (com.starmicronics.stario), which no registry serves.
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    public StarIOPortException(String message) {
        super(message);
    }
}
