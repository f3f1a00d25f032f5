// Stand-in for the host's data source storage: the data sources of a project, and the answers that
// its user gives to consent prompts, read from one plain settings file, `dataSources.json`, in the
// project folder.
package com.intellij.database.dataSource

import com.intellij.database.model.RawDataSource
import com.intellij.openapi.project.Project
import com.intellij.sql.database.SqlDataSource
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** A data source: a live one has a JDBC URL, a DDL data source has DDL files in its place. */
@Serializable
class DataSourceSettings(
  val id: String,
  val name: String,
  val url: String? = null,
  val user: String? = null,
  val password: String? = null,
  val readOnly: Boolean = false,
  /** The schemas in the introspection scope; all when empty. */
  val schemas: List<String> = emptyList(),
  val ddlFiles: List<String> = emptyList(),
  val dbms: String? = null,
)

@Serializable
class ProjectDataSourceSettings(
  val dataSources: List<DataSourceSettings> = emptyList(),
  /** `denied` where the user refuses to let schemas be read. */
  val schemaReadConsent: String = "granted",
  /** `denied` where the user refuses to let queries run. */
  val operationConsent: String = "granted",
)

class ProjectDataSources(val settings: ProjectDataSourceSettings) {
  val local: List<LocalDataSource> = settings.dataSources.filter { it.url != null }.map { LocalDataSource(it) }
  val ddl: List<SqlDataSource> = settings.dataSources.filter { it.url == null }.map { SqlDataSource(it) }
  val all: List<RawDataSource> get() = local + ddl
}

object DataSourceStorage {
  private val projects = ConcurrentHashMap<Project, ProjectDataSources>()
  private val json = Json { ignoreUnknownKeys = true }

  fun of(project: Project): ProjectDataSources = projects.computeIfAbsent(project) {
    val file = project.basePath.resolve("dataSources.json")
    ProjectDataSources(if (Files.exists(file)) json.decodeFromString(Files.readString(file)) else ProjectDataSourceSettings())
  }
}
