/*
 * Checked exception without a message, thrown on an ATTACK sanitizer result.
 */
package valvirel.core.servlet;

public class SanitizerException extends Exception {
}
