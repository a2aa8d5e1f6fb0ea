/*
 * Supplies the service locator's DatabaseManager on each invoke, which may be null.
 */
package com.instabug.apm.di

import com.instabug.library.internal.storage.cache.db.DatabaseManager

internal class DatabaseProvider : Provider<DatabaseManager?> {
    override fun invoke(): DatabaseManager? = ServiceLocator.getDatabaseManager()
}
