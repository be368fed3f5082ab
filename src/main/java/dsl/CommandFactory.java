/*
 * Declares the single step that turns a ValueSpec into an E2eCommand.
 */
package dsl;

import ge.devtool.app.e2e.engine.E2eCommand;

public interface CommandFactory {

    E2eCommand parse(ValueSpec spec);

}
