/*
 * Checked exception reporting, with a message, that printing could not start.
 */
package ch.evvero.pm.anamorphit;

public class PrintingException extends Exception {
    public PrintingException(String s) {
      super(s);
    }
}
