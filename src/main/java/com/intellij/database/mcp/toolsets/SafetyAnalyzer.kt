package com.intellij.database.mcp.toolsets

import com.intellij.openapi.project.Project
import com.intellij.sql.dialects.SqlLanguageDialect

/**
 * The declaration order is the danger ranking. analyzeSafety takes the smallest ordinal, so
 * reordering the entries changes which statement decides the result.
 */
enum class UnsafeType { DDL, DML, ROUTINE, COMMON }

sealed class SafetyCheckResult {
  object Safe : SafetyCheckResult()
  class Unsafe(val type: UnsafeType) : SafetyCheckResult()
  object NoAnalyzer : SafetyCheckResult()
}

private val readKeywords = setOf("SELECT", "WITH", "SHOW", "DESCRIBE", "DESC", "EXPLAIN", "VALUES", "TABLE")
private val ddlKeywords = setOf("CREATE", "ALTER", "DROP", "RENAME", "TRUNCATE", "COMMENT")
private val dmlKeywords = setOf("INSERT", "UPDATE", "DELETE", "REPLACE", "MERGE", "UPSERT", "LOAD", "COPY")
private val routineKeywords = setOf("CALL", "EXEC", "EXECUTE", "DO")
/**
 * Matches whole words only, so a name like UPDATED_AT does not count as a write.
 */
private val writeInWith = Regex("\\b(INSERT|UPDATE|DELETE|MERGE)\\b")

/**
 * Classifies every statement of the query by its leading keyword; the query is unsafe as its most
 * dangerous statement (DDL, then DML, then routine calls, then any other statement). Without a
 * dialect there is nothing to analyze the query with.
 */
fun analyzeSafety(project: Project, dialect: SqlLanguageDialect?, query: String): SafetyCheckResult {
  if (dialect == null) return SafetyCheckResult.NoAnalyzer
  val unsafe = splitStatements(query).mapNotNull { statement ->
    val keyword = statement.takeWhile { it.isLetter() }.uppercase()
    when {
      // This check must come before the readKeywords check, which also holds WITH. For example,
      // "WITH x AS (SELECT 1) DELETE FROM t" gives DML.
      keyword == "WITH" && writeInWith.containsMatchIn(statement.uppercase()) -> UnsafeType.DML
      keyword in readKeywords -> null
      keyword in ddlKeywords -> UnsafeType.DDL
      keyword in dmlKeywords -> UnsafeType.DML
      keyword in routineKeywords -> UnsafeType.ROUTINE
      else -> UnsafeType.COMMON
    }
  }
  // A query with no unsafe statement is Safe, and so is an empty query.
  return unsafe.minOrNull()?.let { SafetyCheckResult.Unsafe(it) } ?: SafetyCheckResult.Safe
}

/**
 * The statements of the query, split at semicolons outside quotes, with comments dropped and
 * leading white space and parentheses trimmed.
 */
private fun splitStatements(query: String): List<String> {
  val statements = mutableListOf<String>()
  val current = StringBuilder()
  var i = 0
  while (i < query.length) {
    val c = query[i]
    when {
      c == '\'' || c == '"' || c == '`' -> {
        var end = i + 1
        // A backslash skips the next character, so \' stays inside the literal. An unclosed quote
        // runs to the end of the query.
        while (end < query.length && query[end] != c) end += if (query[end] == '\\') 2 else 1
        current.append(query, i, minOf(end + 1, query.length))
        i = end
      }
      // This stops just before the newline, so i++ lands on it and the newline is kept. Without a
      // newline, the rest of the query is dropped.
      c == '-' && query.startsWith("--", i) || c == '#' -> i = query.indexOf('\n', i).let { if (it < 0) query.length else it - 1 }
      c == '/' && query.startsWith("/*", i) -> i = query.indexOf("*/", i + 2).let { if (it < 0) query.length else it + 1 }
      // The semicolon itself is not kept in either statement.
      c == ';' -> statements += current.toString().also { current.clear() }
      else -> current.append(c)
    }
    i++
  }
  statements += current.toString()
  // Trimming '(' lets "(SELECT 1)" classify as SELECT.
  return statements.map { it.trimStart { ch -> ch.isWhitespace() || ch == '(' } }.filter { it.isNotBlank() }
}
