package io.corefactory.paper.ledger;

import io.corefactory.core.deposit.DepositStore;
import io.corefactory.core.deposit.MemoryDepositStore;
import io.corefactory.storage.Database;
import io.corefactory.storage.JdbcDepositStore;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * Opens the {@link DepositStore} a deposit goes through, and says which kind it is.
 *
 * <p>Only a database keeps deposits and their remaining amounts across a restart. Without one
 * the deposits live in memory and go when the server stops, and the log says so.</p>
 */
public final class DepositLedger {

    private DepositLedger() {}

    /**
     * The store for this server, the database's when one is open and a memory store when it
     * is not.
     *
     * @param database the database, if one is open
     * @param log where to say whether deposits will survive a restart
     * @return the store the deposit service reads and writes through
     */
    public static DepositStore open(final Optional<Database> database, final Logger log) {
        // Only the database branch returns a store that outlives a restart, so each log line must
        // stay paired with the store its branch returns.
        if (database.isPresent()) {
            log.info("Deposits are kept in the database, so their remaining amounts survive a restart.");
            return new JdbcDepositStore(database.get());
        }
        log.warning("The database is not open, so deposits and their remaining amounts"
                + " are kept in memory and last only until the server stops.");
        // Every deposit and remaining amount held here is gone once the server stops.
        return new MemoryDepositStore();
    }
}
