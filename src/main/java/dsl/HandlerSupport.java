package dsl;

import ge.devtool.app.e2e.engine.E2eCommand;
import ge.devtool.app.e2e.engine.E2eExecutionException;
import ge.devtool.app.e2e.engine.E2eUnsupportedCommandException;

import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.reflect.KClass;

/**
 * Helpers shared by command handlers: registration, the missing app id error,
 * unsupported-command results and timeout resolution.
 */
public final class HandlerSupport {

    /**
     * The command class is the key, so a later handler for the same class replaces the earlier
     * one.
     */
    public static <C extends E2eCommand> void register(Map<KClass<? extends E2eCommand>, CommandHandler<?>> table,
                                                       CommandHandler<C> h) {
        table.put(h.getCommandClass(), h);
    }

    /**
     * Always throws; the type parameter only lets a call stand where a value is expected.
     */
    public static <T> T missingAppIdError(E2eCommand c) {
        throw new E2eExecutionException("Command '" + c.getCommandType() + "' requires an appId, androidAppId, iOSAppId, or inline app id");
    }

    /**
     * Returns the function's result, or the message of an unsupported-command exception it throws.
     */
    public static String invokeOrMessageOf(Function0<String> readMessage) {
        String message;
        // Only the unsupported-command exception becomes a message; every other exception thrown
        // by the function propagates.
        try {
            message = readMessage.invoke();
        } catch (E2eUnsupportedCommandException e) {
            message = e.getMessage();
        }
        return message;
    }

    /**
     * A failed result for an unsupported-command message; the empty result when there is none.
     */
    public static DispatchResult unsupportedResult(String message) {
        return message != null ? new DispatchResult(List.of(), List.of(), 1, FlowStepsKt.fromThrowable(new E2eUnsupportedCommandException(message))) : ResultFactory.emptyResult;
    }

    /**
     * The adjusted timeout, or the explicit one when no adjustment applies; null without an explicit timeout.
     */
    public static Long resolveTimeout(ExecutionContext ctx, Long explicitMs) {
        // Without an explicit timeout the context is never consulted, so a null stays null.
        if (explicitMs == null) {
            return null;
        }
        Long adjusted = FailureHelper.adjustTimeout(ctx, explicitMs);
        // A null from adjustTimeout means no adjustment, so the explicit value is kept unchanged.
        return adjusted != null ? adjusted : explicitMs;
    }
}
