/*
 * Picks the Python relevance-filter model provider for the inline completion filter service, fixed
 * once at construction from the given filter model state.
 */
package com.intellij.ml.llm.python.completion.cloud.relevance.model

import com.intellij.ml.inline.completion.impl.relevance.FilterModelService
import com.intellij.ml.inline.completion.impl.relevance.FilterModelState

class PythonJetFilterModelService(filterModelState: FilterModelState) : FilterModelService() {
  override val modelProvider: PythonRelevanceModelProvider =
    when (filterModelState) {
      // Silent uses the same provider as UseDefault; only UseVersion2 selects the second provider.
      FilterModelState.UseDefault, FilterModelState.Silent -> PythonInlineFilterModelProvider()
      FilterModelState.UseVersion2 -> PythonInlineFilterModelProviderV2()
    }
}
