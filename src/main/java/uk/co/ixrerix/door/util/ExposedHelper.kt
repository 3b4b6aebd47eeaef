package uk.co.ixrerix.door.util

import kotlinx.coroutines.Dispatchers

import org.jetbrains.exposed.sql.transactions.experimental.newSuspendedTransaction

/**
 * Runs [block] within a new suspended Exposed transaction, using the IO dispatcher.
 */
suspend fun <T> suspendTransaction(block: suspend () -> T): T {
    // Running on Dispatchers.IO keeps blocking JDBC calls off the caller's dispatcher.
    return newSuspendedTransaction(Dispatchers.IO) { block() }
}
