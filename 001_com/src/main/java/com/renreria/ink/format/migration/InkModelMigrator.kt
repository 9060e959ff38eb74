/*
 * Declares one operation that migrates an InkModel and returns migration statistics.
 */
package com.renreria.ink.format.migration

import com.renreria.ink.format.InkModel

interface InkModelMigrator {

    fun migrate(model: InkModel, migrationContext: MigrationContext): MigrationStats
}
