// Stand-in for the host's DBMS kinds: the few that a JDBC URL or a DDL data source here can name.
package com.intellij.database

class Dbms private constructor(val displayName: String, private val urlPrefix: String, val quote: Char) {
  companion object {
    val MARIADB = Dbms("MariaDB", "jdbc:mariadb:", '`')
    val MYSQL = Dbms("MySQL", "jdbc:mysql:", '`')
    val POSTGRES = Dbms("PostgreSQL", "jdbc:postgresql:", '"')
    val UNKNOWN = Dbms("Unknown", "", '"')

    /** The DBMS of a JDBC URL or a display name. */
    fun of(urlOrName: String): Dbms = listOf(MARIADB, MYSQL, POSTGRES)
      .find { urlOrName.startsWith(it.urlPrefix) || urlOrName.equals(it.displayName, ignoreCase = true) } ?: UNKNOWN
  }
}
