/*
 * Declares a pair of callbacks, one before and one after a command.
 */
package dsl;

import ge.devtool.app.e2e.engine.E2eCommand;

public interface CommandListener {

    void beforeCommand(E2eCommand command);

    void afterCommand(E2eCommand command);

}
