/*
 * Checks that analyzeSafety ignores text inside quotes and comments, classifies each statement by
 * its first word, and rates the whole query by its most dangerous statement.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.Dbms
import com.intellij.openapi.project.Project
import com.intellij.sql.dialects.SqlLanguageDialect
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SafetyAnalyzerTest {
  private val project = Project(Path.of("."))
  private val dialect = SqlLanguageDialect(Dbms.MARIADB)

  private fun type(query: String) = (analyzeSafety(project, dialect, query) as? SafetyCheckResult.Unsafe)?.type

  @Test
  fun `every statement is classified and the most dangerous one counts`() {
    assertSame(SafetyCheckResult.Safe, analyzeSafety(project, dialect, "SELECT ';DROP TABLE x' -- ; DELETE\n; /* ; */ (SELECT 1)"))
    assertSame(SafetyCheckResult.Safe, analyzeSafety(project, dialect, "SELECT 'it\\'s; DROP TABLE x'"))
    // DDL comes first in UnsafeType, so minOrNull picks it over DML and ROUTINE.
    assertEquals(UnsafeType.DDL, type("INSERT INTO t VALUES (1); CALL p(); drop table t"))
    assertEquals(UnsafeType.DML, type("WITH x AS (SELECT 1) DELETE FROM t"))
    assertEquals(UnsafeType.ROUTINE, type("SELECT 1; CALL p()"))
    assertEquals(UnsafeType.COMMON, type("SET @a = 1"))
    assertSame(SafetyCheckResult.NoAnalyzer, analyzeSafety(project, null, "SELECT 1"))
  }
}
