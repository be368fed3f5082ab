package dsl;

import ge.devtool.app.e2e.engine.E2eCommand;

import kotlin.reflect.KClass;

/**
 * Runs one command type; getCommandClass is the key it is registered under.
 */
public interface CommandHandler<C extends E2eCommand> {

    KClass<C> getCommandClass();

    DispatchResult execute(C command, ExecutionContext ctx);

}
