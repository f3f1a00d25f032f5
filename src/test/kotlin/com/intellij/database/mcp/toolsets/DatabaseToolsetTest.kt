/*
 * Calls the read-side database tools by name through the MCP host and compares their JSON text, or
 * their error messages, with fixed expectations. Most checks need the MariaDB test database at URL
 * to be reachable and to hold the mcp_test schema with the customers and orders tables and the
 * customer_totals view. Each test works on its own project from testProject, and the consent test
 * builds a second project whose answers are denied.
 */
package com.intellij.database.mcp.toolsets

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tools that read connections, schemas and objects, as the MCP host calls them. */
class DatabaseToolsetTest {
  /**
   * JUnit makes a new instance for each test, so each test gets its own temporary project folder
   * with the four data sources local, readonly, badpass and ddl.
   */
  private val project = testProject()
  /**
   * JSON fields without their braces, naming mcp_test of the local source under an empty database
   * name; tests wrap it in braces, or add a field as in {$schema, "kind": "view"}.
   */
  private val schema = """"connectionId": "local", "databaseName": "", "schemaName": "mcp_test""""

  @Test
  fun `list_database_connections lists every data source`() {
    // The expected list keeps the settings file's order; the ddl source has no URL, so it expects
    // an empty driverName and an isDDL flag.
    assertEquals("""{"connections":[""" +
                 """{"id":"local","name":"Test DB","dbms":"MariaDB","driverName":"org.mariadb.jdbc.Driver 3.5","readOnly":false},""" +
                 """{"id":"readonly","name":"Read-only DB","dbms":"MariaDB","driverName":"org.mariadb.jdbc.Driver 3.5"},""" +
                 """{"id":"badpass","name":"Wrong password","dbms":"MariaDB","driverName":"org.mariadb.jdbc.Driver 3.5","readOnly":false},""" +
                 """{"id":"ddl","name":"Scripts","dbms":"MariaDB","driverName":"","isDDL":true}]}""",
                 project.ok("list_database_connections"))
  }

  @Test
  fun `test_database_connection connects`() {
    val result = project.ok("test_database_connection", """{"id": "local"}""")
    // Only the start and the driver name are checked, because the server version follows "ver. "
    // in the same text.
    assertTrue(result.startsWith("""{"hasProblems":"NO","connectionInfo":"DBMS: MariaDB (ver. """), result)
    assertTrue(result.contains("Driver: MariaDB Connector/J"), result)
  }

  @Test
  fun `list_database_schemas lists all or the selected schemas`() {
    // With selectedOnly false, every schema of the server is expected, information_schema
    // included, not just the introspection scope.
    val all = project.ok("list_database_schemas", """{"connectionId": "local", "selectedOnly": false}""")
    assertTrue(all.contains(""""schemaName":"mcp_other"""") && all.contains(""""schemaName":"information_schema""""), all)
    // With selectedOnly true, only mcp_test is expected, the one name in the local source's
    // schemas list.
    assertEquals("""{"schemas":[{"databaseName":"","schemaName":"mcp_test"}]}""",
                 project.ok("list_database_schemas", """{"connectionId": "local", "selectedOnly": true}"""))
  }

  @Test
  fun `list_schema_object_kinds lists the kinds under a schema`() {
    // Only connectionId is given, and the kinds table and view are still expected.
    assertEquals("""{"objectKinds":[{"code":"table","name":"table"},{"code":"view","name":"view"}]}""",
                 project.ok("list_schema_object_kinds", """{"connectionId": "local"}"""))
  }

  @Test
  fun `list_schema_objects lists all objects or those of one kind`() {
    // Both tables, customers then orders, are expected ahead of the customer_totals view.
    assertEquals("""{"connections":[{"name":"customers","kind":"table"},{"name":"orders","kind":"table"},{"name":"customer_totals","kind":"view"}]}""",
                 project.ok("list_schema_objects", "{$schema}"))
    assertEquals("""{"connections":[{"name":"customer_totals","kind":"view"}]}""",
                 project.ok("list_schema_objects", """{$schema, "kind": "view"}"""))
  }

  @Test
  fun `get_database_object_description describes the objects of that name ignoring case`() {
    // CUSTOMERS is expected to match the table customers; its columns are listed in table order,
    // with NOT NULL where the column forbids nulls.
    assertEquals("""{"definitions":["table customers\n  column id INT NOT NULL\n  column name VARCHAR NOT NULL\n  column city VARCHAR"]}""",
                 project.ok("get_database_object_description", """{$schema, "kind": "table", "objectName": "CUSTOMERS"}"""))
  }

  @Test
  fun `lookups and consent fail with their messages`() {
    // An id that appears nowhere in dataSources.json.
    assertEquals("Couldn't find connection with specified id", project.fails("list_schema_object_kinds", """{"connectionId": "nope"}"""))
    // index is not among the kinds that list_schema_object_kinds reports for this schema.
    assertEquals("Unknown object kind: index", project.fails("list_schema_objects", """{$schema, "kind": "index"}"""))
    // The local source keeps mcp_test under an empty database name, so database db is not found,
    // and the message joins the two names as db.mcp_test.
    assertEquals("Schema db.mcp_test is not found",
                 project.fails("list_schema_objects", """{"connectionId": "local", "databaseName": "db", "schemaName": "mcp_test"}"""))
    // The messages name the data source by its display name, Test DB, and for object listing the
    // schema as well.
    val denied = testProject(consent = "denied")
    assertEquals("User does not allow to read database schemas in Test DB.", denied.fails("list_schema_object_kinds", """{"connectionId": "local"}"""))
    assertEquals("User does not allow to read mcp_test schema in Test DB.", denied.fails("list_schema_objects", "{$schema}"))
  }

  @Test
  fun `test_database_connection refuses a DDL data source and reports a wrong password`() {
    // The ddl source has no URL and so nothing to connect to; an error result naming its id is
    // expected.
    assertEquals("Live connection testing is not supported for DDL data sources: ddl",
                 project.fails("test_database_connection", """{"id": "ddl"}"""))
    // A wrong password is not an error result: the call succeeds and reports hasProblems YES, an
    // empty connectionInfo and the server's refusal in the summary.
    val result = project.ok("test_database_connection", """{"id": "badpass"}""")
    assertTrue(result.startsWith("""{"hasProblems":"YES","connectionInfo":"","summary":"Connection to Wrong password failed: """), result)
    assertTrue(result.contains("Access denied for user 'mcp'"), result)
  }
}
