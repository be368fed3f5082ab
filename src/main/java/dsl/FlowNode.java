package dsl;

/**
 * Sealed, so these five node types are the only FlowNode implementations.
 */
public sealed interface FlowNode permits DsBlock, DsCall, DsLowered, DsRandomValue, DsSwitch {
}
