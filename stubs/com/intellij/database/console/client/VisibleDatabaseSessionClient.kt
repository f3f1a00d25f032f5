// Stand-in for the host's session client: it runs its requests on a session in its search path,
// and its message bus takes their results until it is disposed.
package com.intellij.database.console.client

import com.intellij.database.console.session.DatabaseSession
import com.intellij.database.datagrid.DataMessageBus
import com.intellij.database.datagrid.DataRequest
import com.intellij.database.util.SearchPath
import com.intellij.openapi.util.Disposable

class VisibleDatabaseSessionClient(session: DatabaseSession, val searchPath: SearchPath) : DataRequest.OwnerEx, Disposable {
  override val messageBus = DataMessageBus(session)

  override fun dispose() {
    messageBus.consumers.clear()
  }
}
