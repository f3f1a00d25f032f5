// Stand-in for the host's consent prompts: each answers as the project's data source settings say
// the user answered, granted unless they say denied.
package com.intellij.ml.llm.sql.consent

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.model.RawDataSource
import com.intellij.database.util.ObjectPath
import com.intellij.openapi.project.Project

class ConsentContext(val project: Project, val dataSource: RawDataSource, val objectPath: ObjectPath? = null)

enum class DbOperationType { READ_DATA, WRITE_DATA, WRITE_SCHEMA, UNKNOWN }

suspend fun askDbSchemaReadConsent(context: ConsentContext): Boolean =
  DataSourceStorage.of(context.project).settings.schemaReadConsent != "denied"

suspend fun askDbOperationConsent(context: ConsentContext, operation: DbOperationType, query: String): Boolean =
  DataSourceStorage.of(context.project).settings.operationConsent != "denied"
