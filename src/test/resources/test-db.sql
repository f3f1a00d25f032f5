-- The test database: two tables and a view in mcp_test, an empty mcp_other, and the test user.
DROP DATABASE IF EXISTS mcp_test;
DROP DATABASE IF EXISTS mcp_other;
CREATE DATABASE mcp_test;
CREATE DATABASE mcp_other;
CREATE TABLE mcp_test.customers (id INT PRIMARY KEY, name VARCHAR(50) NOT NULL, city VARCHAR(50));
CREATE TABLE mcp_test.orders (id INT PRIMARY KEY, customer_id INT NOT NULL, total DECIMAL(10, 2));
CREATE VIEW mcp_test.customer_totals AS
  SELECT c.name, SUM(o.total) AS total FROM mcp_test.customers c JOIN mcp_test.orders o ON o.customer_id = c.id GROUP BY c.name;
INSERT INTO mcp_test.customers VALUES (1, 'Ada', 'London'), (2, 'Linus', 'Helsinki'), (3, 'Grace, "Amazing"', NULL);
INSERT INTO mcp_test.orders VALUES (1, 1, 10.50), (2, 1, 4.50), (3, 2, 7.00);
CREATE USER IF NOT EXISTS 'mcp'@'localhost' IDENTIFIED BY 'mcp-pass';
GRANT ALL ON mcp_test.* TO 'mcp'@'localhost';
GRANT ALL ON mcp_other.* TO 'mcp'@'localhost';
