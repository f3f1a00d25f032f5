// Stand-in for the host's record of which part of the IDE opened a connection.
package com.intellij.database.dataSource.connection

sealed class DGDepartment {
  class RunConfigurationRunner(val name: String) : DGDepartment()
}
