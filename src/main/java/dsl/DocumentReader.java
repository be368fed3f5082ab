/*
 * Declares one method that reads a source string into a ReadResult.
 */
package dsl;

public interface DocumentReader {

    ReadResult read(String source);

}
