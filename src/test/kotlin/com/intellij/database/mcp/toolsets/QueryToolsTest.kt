/*
 * Exercises the tools that run, preview, list and cancel SQL queries against the local MariaDB
 * test database. The paid tier is switched on before each test and off after it, and the refusal
 * test switches it off partway through to see the subscription messages. Query results arrive as
 * CSV text; the recent-query list is parsed as JSON so that entries can be found by their text and
 * their state and status read.
 */
package com.intellij.database.mcp.toolsets

import com.intellij.database.util.DbeTierUtilCore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The query tools behind the subscription check; each test sets the paid tier in its own call. */
class QueryToolsTest {
  private val project = testProject()
  private val schema = """"connectionId": "local", "databaseName": "", "schemaName": "mcp_test""""

  @BeforeEach
  fun paidTier() = DbeTierUtilCore.setPaidTierForTests(true)

  /**
   * Runs even after a failed test, so the paid tier never carries over into later tests.
   */
  @AfterEach
  fun freeTier() = DbeTierUtilCore.setPaidTierForTests(false)

  /**
   * queryText is pasted into the JSON unescaped, so a query must not contain double quotes or
   * backslashes; the result comes back without a check of its error flag, because refusals and
   * failures are read from its content too.
   */
  private fun query(text: String, connection: String = "local", on: com.intellij.openapi.project.Project = project) =
    on.call("execute_sql_query", """{"connectionId": "$connection", "databaseName": "", "schemaName": "mcp_test", "queryText": "$text"}""")

  /**
   * Through ok, this fails if listing reports an error, and returns the entries of the local
   * source's queries array.
   */
  private fun recentQueries() = Json.parseToJsonElement(project.ok("list_recent_sql_queries", """{"connectionId": "local"}"""))
    .jsonObject.getValue("queries").jsonArray.map { it.jsonObject }

  @Test
  fun `execute_sql_query returns the result as CSV`() {
    // Row 2 is filtered out; Ada's row is plain; in row 3 the name contains a comma and quotes, so
    // the field is quoted with its inner quotes doubled, and the null city becomes an empty last
    // field.
    assertEquals("id,name,city\n1,Ada,London\n3,\"Grace, \"\"Amazing\"\"\",\n",
                 query("SELECT id, name, city FROM customers WHERE id <> 2 ORDER BY id").content)
  }

  @Test
  fun `preview_table_data returns at most maxRowCount rows`() {
    // maxRowCount 2 is expected to cut the orders table to two rows, and total is expected to keep
    // two decimals, as in 10.50.
    assertEquals("id,customer_id,total\n1,1,10.50\n2,1,4.50\n",
                 project.ok("preview_table_data", """{$schema, "tableName": "orders", "maxRowCount": 2}"""))
  }

  @Test
  fun `list_recent_sql_queries lists the session's queries`() {
    query("SELECT COUNT(*) FROM orders")
    // single fails on no match or on several, so this query must be listed exactly once.
    val listed = recentQueries().single { it.getValue("queryText").jsonPrimitive.content == "SELECT COUNT(*) FROM orders" }
    assertEquals("FINISHED", listed.getValue("state").jsonPrimitive.content)
    assertEquals("SUCCESS", listed.getValue("status").jsonPrimitive.content)
  }

  @Test
  fun `cancel_sql_query cancels a running query`() {
    val started = System.currentTimeMillis()
    // The sleep runs on its own thread, because the call blocks until the query ends.
    val running = Thread { query("SELECT SLEEP(30)") }.apply { start() }
    var sessionId: String? = null
    // Polls every 50 ms, for up to 10 seconds, until the list shows a RUNNING entry, and takes
    // that entry's sessionId.
    while (sessionId == null && System.currentTimeMillis() - started < 10_000) {
      sessionId = recentQueries().find { it.getValue("state").jsonPrimitive.content == "RUNNING" }?.getValue("sessionId")?.jsonPrimitive?.content
      Thread.sleep(50)
    }
    // sessionId is inserted bare, as a JSON number; a successful cancel is expected to return
    // empty content.
    assertEquals("", project.ok("cancel_sql_query", """{"sessionId": $sessionId}"""))
    // join gives up after 20 seconds, so it is the elapsed-time check below that shows the
    // 30-second sleep was cut short.
    running.join(20_000)
    assertTrue(System.currentTimeMillis() - started < 20_000)
    assertEquals("CANCELLED", recentQueries().single { it.getValue("queryText").jsonPrimitive.content == "SELECT SLEEP(30)" }
      .getValue("status").jsonPrimitive.content)
  }

  @Test
  fun `query tools refuse or fail with their messages`() {
    // A read-only source still runs reads: the CSV has a single column labelled 1 that holds 1.
    assertEquals("1\n1\n", query("SELECT 1", connection = "readonly").content)
    assertEquals("Schema or data modification queries are not allowed on read-only data sources.",
                 query("DELETE FROM orders", connection = "readonly").content)
    // In a project whose consent answers are denied, even a plain read is refused.
    assertEquals("User rejected query.", query("SELECT 1", on = testProject(consent = "denied")).content)
    val failed = query("SELECT nothing FROM customers").content
    // An SQL error comes back as content with the tool's prefix, and the server's own message is
    // kept.
    assertTrue(failed.startsWith("Attempt to execute query has failed: ") && failed.contains("Unknown column 'nothing'"), failed)
    assertEquals("Listing queries is not supported for DDL data sources: ddl", project.fails("list_recent_sql_queries", """{"connectionId": "ddl"}"""))
    assertEquals("Table mcp_test.nothing is not found", project.fails("preview_table_data", """{$schema, "tableName": "nothing"}"""))
    assertEquals("Couldn't find database session", project.fails("cancel_sql_query", """{"sessionId": 999999}"""))
    // Drops to the free tier partway through; the AfterEach call then sets the free tier a second
    // time, with no other effect.
    freeTier()
    // Without the subscription, execute_sql_query answers in its content, while
    // list_recent_sql_queries gives an error result.
    assertEquals("Query execution is not available without Ultimate subscription", query("SELECT 1").content)
    assertEquals("Listing queries is not available without Ultimate subscription",
                 project.fails("list_recent_sql_queries", """{"connectionId": "local"}"""))
  }
}
