package dsl

import ge.devtool.app.e2e.engine.E2eCommand

/** A sub-flow a [DocumentReader] read: its commands. */
data class ReadResult(val commands: List<E2eCommand>)
