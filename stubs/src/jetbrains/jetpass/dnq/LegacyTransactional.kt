// Stand-in for the host's transaction helper: runs the block in a store transaction, joining an open one.
package jetbrains.jetpass.dnq

import kotlinx.dnq.transactional

fun <T> legacyTransactional(block: () -> T): T = transactional(block)
