// Stand-in for the host's credentials prompt: headless, it asks nothing and the password stored in
// the data source's settings is used.
package com.intellij.database.access

class DatabaseCredentialsUi private constructor() {
  companion object {
    fun newUIInstance(): DatabaseCredentialsUi = DatabaseCredentialsUi()
  }
}
