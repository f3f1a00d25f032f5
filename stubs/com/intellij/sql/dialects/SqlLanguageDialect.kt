// Stand-in for the host's SQL dialects: the dialect of a data source's DBMS.
package com.intellij.sql.dialects

import com.intellij.database.Dbms

class SqlLanguageDialect(val dbms: Dbms)
