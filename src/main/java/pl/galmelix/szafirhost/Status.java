/*
 * The two outcomes, written by name into each reply's status field.
 */
package pl.galmelix.szafirhost;

public enum Status {

    OK, ERROR;

}
