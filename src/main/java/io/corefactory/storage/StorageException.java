package io.corefactory.storage;

/** A storage failure: the database or its driver could not be reached or used. */
public final class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
